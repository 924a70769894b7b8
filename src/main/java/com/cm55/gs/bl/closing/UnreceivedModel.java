/*
 * The valid trades of one customer, oldest first by trace date and time, for the unreceived
 * history panel: all of them, or only those with money still receivable, and the total
 * receivable over the rows listed.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;

/**
 * 顧客の未収履歴
 */
public class UnreceivedModel {

  private final Session session;
  private Customer customer;
  private boolean unreceivedOnly = true;
  private Long[] ids;

  public UnreceivedModel(Session session) {
    this.session = session;
  }

  public void setInput(Customer value) {
    customer = value;
    ids = null;
  }

  public boolean isUnreceivedOnly() {
    return unreceivedOnly;
  }

  public void setUnreceivedOnly(boolean value) {
    unreceivedOnly = value;
    ids = null;
  }

  public int getCount() {
    return load().length;
  }

  public Record getRecord(int row) {
    return new Record((CustomerTrade)session.getById(load()[row]));
  }

  /** 一覧の取引の売掛残額の合計 */
  public GsMoney getTotalReceivable() {
    GsMoney total = GsMoney.ZERO;
    for (int i = 0; i < getCount(); i++) total = total.add(getRecord(i).getCustomerTrade().getReceivableMoney());
    return total;
  }

  private Long[] load() {
    if (ids != null) return ids;
    if (customer == null) return ids = new Long[0];
    ids = session.queryArray(Long.class,
      "select CTD.f_id from gs_cust_trade CTD left outer join gs_trace TRC on TRC.f_id=CTD.ctd_trace_id" +
      " where CTD.ctd_customer_id=? and CTD.ctd_valid=1" +
      (unreceivedOnly ? " and CTD.ctd_receivable_money<>0" : "") +
      " order by TRC.trc_date, TRC.trc_time, CTD.f_id", customer.f_id);
    return ids;
  }

  /** 取引一件 */
  public static class Record {
    private final CustomerTrade trade;

    private Record(CustomerTrade trade) {
      this.trade = trade;
    }

    public CustomerTrade getCustomerTrade() {
      return trade;
    }
  }
}
