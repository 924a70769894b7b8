/*
 * Records an item taken in for repair. It links the customer, an optional registered goods item
 * (otherwise described in the remarks), a deposit, a trace made at intake and an optional trace
 * made at return. saveAll removes the record together with its traces inside one savepoint. The
 * Store issues the next intake number from a counter keyed by the table name.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.Counter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;

/**
 * 修理預かり
 */
@Table2(tableName = "gs_repair_trust",
    abbr = "rpt",
    storeClass = RepairTrust.Store.class)
public class RepairTrust extends Record {

  @Column(unique = true,  comment = "お預かり番号")
  public int rpt_number;

  @Column(refersTo = Trace.class, comment = "預かり時トレースID")
  public Long rpt_trace_id;
  
  public Trace getTraceRecord() {
    return (Trace) getSession().getById(rpt_trace_id);
  }

  @Column(refersTo = Customer.class, comment = "顧客ID")
  public Long rpt_customer_id;
  public Customer getCustomer() {
    return (Customer) getSession().getById(rpt_customer_id);
  }
  
  @Column(refersTo = Goods.class, comment = "商品。登録商品でない場合は指定せず、備考に記述", optional=true)
  public Long rpt_goods_id;
  public Goods getGoods() {
    return (Goods) getSession().getById(rpt_goods_id);
  }
  
  @Column(comment = "預かり金")
  public int rpt_deposit;
  
  @Column(size=0, comment = "備考")
  public String rpt_remarks;

  @Column(refersTo = Trace.class, optional=true, comment = "返却時トレースID")
  public Long rpt_return_id;
  public Trace getReturnTrace() {
    return (Trace) getSession().getById(rpt_return_id);
  }
  
  /**
   * Deletes this record, then its intake trace, then the return trace if one is linked. If any
   * delete throws, commit is skipped and the rollback in finally still runs. rpt_trace_id is not
   * optional, so the intake trace is deleted without a null check.
   */
  public void saveAll(Object sender) {
    Transaction savept = getSession().setSavePoint();
    try {
      delete(sender);
      getTraceRecord().delete(sender);
      if (getReturnTrace() != null) {
        getReturnTrace().delete(sender);     
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * お預かり伝票Store。番号はCounterテーブルで管理。
   */
  public static class Store extends com.cm55.gs.orm.Store<RepairTrust> {

    public Store(Session session, TableMapping table) {
      super(session, table);
    }

    /**
     * Fetches the Counter from InjectorHolder on each call and uses this table's name as the
     * counter key, so numbering is kept per table.
     */
    public int nextNumber() {
      Counter counterHandler = InjectorHolder.get(Counter.class);
      return counterHandler.next(getTableName());
    }

  }
  
}
