/*
 * Stores one customer bill. It links a trace, a binder and a customer, and keeps the figures
 * carried over from the previous bill separate from those since it. Extra data, the set of target
 * trade ids and a rendered report, is serialized into a single byte column. Totals for received,
 * returned and refunded amounts are formed by adding the old and new parts. Related records are
 * looked up through the session's stores on every call, so a note must be attached to a session
 * before getTrace, getCustomer, getBinder or toString are used.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.Set;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(tableName="gs_cust_debit_note", entityType=CustomerDebitNote.Store.class, sequence="cdn")
public class CustomerDebitNote extends Record {

  static private final Log log = LogFactory.getLog(CustomerDebitNote.class);

  @Column (references=Trace.class, description="トレースＩＤ")
  public Long cdn_trace_id;

  @Column(references=DeliveryNoteBinder.class, description="請求書バインダID")
  public Long cdn_binder_id;

  @Column(references=Customer.class, description="対象顧客ID")
  public Long cdn_customer_id;

  /**
   * Every money column starts at GsMoney.ZERO, so the sums on a freshly created note start from
   * zero rather than null.
   */
  @Column(description="前回請求書請求額。この顧客の前回請求書があればその「今回請求額」のコピー", type=Integer.class)
  public GsMoney cdn_old_charge = GsMoney.ZERO;

  @Column(description="前回請求書以前御買上分入金額。前回請求書で請求された分に対する入金額", type=Integer.class)
  public GsMoney cdn_old_received = GsMoney.ZERO;

  @Column(description="前回請求書以前御買上分返品額", type=Integer.class)
  public GsMoney cdn_old_return = GsMoney.ZERO;

  @Column(description="前回請求書以前御買上分返金額", type=Integer.class)
  public GsMoney cdn_old_refund = GsMoney.ZERO;

  @Column(description="前回請求以降御買上金額", type=Integer.class)
  public GsMoney cdn_new_purchase = GsMoney.ZERO;

  @Column(description="前回以降御買上分返品額", type=Integer.class)
  public GsMoney cdn_new_return = GsMoney.ZERO;

  @Column(description="前回以降御買上分返金額", type=Integer.class)
  public GsMoney cdn_new_refund = GsMoney.ZERO;

  @Column(description="前回以降御買上分入金額", type=Integer.class)
  public GsMoney cdn_new_received = GsMoney.ZERO;

  @Column(description="今回請求額", type=Integer.class)
  public GsMoney cdn_new_charge = GsMoney.ZERO;

  /**
   * Holds a serialized Data object; null means setData has never been called.
   */
  @Column(description="データ", nullable=true)
  public byte[] cdn_data;
  @Persistent
  public static class Data implements Serializable {
    private static final long serialVersionUID = 1L;
    public Set<Long>targetTrades;
    public JasperPrint reportPrint;
  }
  /**
   * Serializes through MapCodec while getData reads through ByteCodec, so the two byte formats
   * must stay compatible or stored notes become unreadable.
   */
  public void setData(Data data) {
    cdn_data = MapCodec.serializeToBytes(data);
  }
  public Data getData() {
    // A note with no stored data yields a new Data whose fields are null, not null itself.
    if (cdn_data == null) return new Data();
    return (Data)ByteCodec.deserialize(cdn_data);
  }

  public Customer getCustomer() {
    Customer.CustomerStore customerStore = (Customer.CustomerStore)getSession().getRelated(Customer.class);
    return customerStore.getRecord(cdn_customer_id);
  }

  /**
   * 現在の（original）請求残高;
   */
  public GsMoney getBalance() {
    // Purchases, returns and refunds are left out; for example an old charge of 10000 with 3000
    // received before and 2000 received since gives a balance of 5000.
    return cdn_old_charge.subtract(cdn_old_received).subtract(cdn_new_received);
  }

  /**
   * 入金合計（旧＋新）を返す。
   */
  public GsMoney getReceived() {
    return cdn_old_received.add(cdn_new_received);
  }

  /**
   * 返品合計を返す
   */
  public GsMoney getReturned() {
    return cdn_old_return.add(cdn_new_return);
  }

  /**
   * ダイレクト返金合計を返す
   */
  public GsMoney getRefunded() {
    return cdn_old_refund.add(cdn_new_refund);
  }

  public Trace getTrace() {
    Trace.TraceStore traceStore = (Trace.TraceStore)getSession().getRelated(Trace.class);
    return traceStore.getRecord(cdn_trace_id);
  }

  public DeliveryNoteBinder getBinder() {
    DeliveryNoteBinder.DeliveryNoteBinderStore binderStore = (DeliveryNoteBinder.DeliveryNoteBinderStore)getSession().getRelated(DeliveryNoteBinder.class);
    return binderStore.getRecord(cdn_binder_id);
  }

  /**
   * Each call queries the trace and the customer, so both ids must point at existing records. The
   * correction label has no value appended after it.
   */
  public String toString() {
    return new StringBuilder()
    .append(getTrace().toDateTimeString())
    .append("　顧客：").append(getCustomer().getName())
    .append("　前回請求：").append(cdn_old_charge)
    .append("　訂正：")
    .append("　入金：").append(getReceived())
    .append("　繰越：").append(getBalance())
    .append("　購入：").append(cdn_new_purchase)
    .append("　返品：").append(getReturned())
    .append("　返金：").append(getRefunded())
    .append("　今回請求：").append(cdn_new_charge)
    .toString()
    ;
  }

  // ======================================================================

  static public class Store extends com.cm55.gs.orm.Store<CustomerDebitNote> {
    public Store(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * The binder id is appended directly into the where clause text, and every note of that binder
     * is returned.
     */
    public CustomerDebitNote[] findByBinderId(Long binderId) {
      return getWhere(null, "cdn_binder_id=" + binderId);
    }

    /**
     * Removes all notes of the binder with one where clause instead of deleting records one at a
     * time.
     */
    public void deleteByBinderId(Long binderId) {
      deleteWhere(null, "cdn_binder_id=" + binderId);
    }
  }

}
