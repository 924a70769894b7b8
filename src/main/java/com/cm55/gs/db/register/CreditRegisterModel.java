/*
 * The receipts on account (売掛入金, CustomerReceiving rows with crc_receivable set) taken at the
 * register on one counting day, of one terminal or of all terminals when none is set, in the order
 * they were entered, with their sum per payment method. The rows are read again whenever the date
 * or the terminal changes.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 売掛入金モデル
 */
public class CreditRegisterModel {

  private final Session session;
  private EDate date;
  private Terminal terminal;
  private List<ReceivableItem> items;
  private PaymentMethod.AmountMap receiveMap;

  public CreditRegisterModel(Session session) {
    this.session = session;
  }

  public void setDate(EDate date) {
    this.date = date;
    items = null;
  }

  public EDate getDate() {
    return date;
  }

  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    items = null;
  }

  public Terminal getTerminal() {
    return terminal;
  }

  public int size() {
    return load().size();
  }

  public ReceivableItem get(int index) {
    return load().get(index);
  }

  /** 金種毎の入金額 */
  public PaymentMethod.AmountMap getReceiveMap() {
    load();
    return receiveMap;
  }

  /** 金種毎の入金額と合計の表示文字列 */
  public String getAmountText() {
    return getReceiveMap().toDisplayString(session, null);
  }

  private List<ReceivableItem> load() {
    if (items != null) return items;
    CountingDay countingDay = DbUtil.getInstance(session, CountingDay.class, true);
    List<Object> params = new ArrayList<>();
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));
    if (terminal != null) where.andWhere("trc_terminal_id=" + terminal.f_id);
    where.andWhere("crc_receivable=1");
    where.andWhere("CRC.f_id is not null");
    CustomerReceiving.CustomerReceivingStore store = session.getRelated(CustomerReceiving.class);
    CustomerReceiving[] recs = store.getRecordsByQuery(null,
        "select CRC.f_id from gs_trace TRC left outer join gs_cust_receiving CRC on TRC.f_id=CRC.crc_trace_id" + where
            + " order by CRC.f_id", params.toArray());
    List<ReceivableItem> list = new ArrayList<>();
    receiveMap = new PaymentMethod.AmountMap();
    for (CustomerReceiving rec : recs) {
      list.add(new ReceivableItem(rec));
      receiveMap.add(rec.crc_method_id, rec.crc_amount);
    }
    items = list;
    return items;
  }

  /** 売掛入金一件 */
  public static class ReceivableItem {
    private final CustomerReceiving record;

    ReceivableItem(CustomerReceiving record) {
      this.record = record;
    }

    public CustomerReceiving getCustomerRecord() {
      return record;
    }
  }
}
