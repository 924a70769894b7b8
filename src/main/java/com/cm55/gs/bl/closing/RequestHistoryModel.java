/*
 * The debit notes (bills) made for one customer, oldest first by the time of their closing, for
 * the request history panel. setCustomer reads the ids again; each item fetches its note.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.orm.Session;

/**
 * 顧客の請求履歴
 */
public class RequestHistoryModel {

  private final Session session;
  private Long[] ids = new Long[0];

  public RequestHistoryModel(Session session) {
    this.session = session;
  }

  /** 顧客を設定し、その計算書を読む。nullなら空 */
  public void setCustomer(Customer customer) {
    if (customer == null) {
      ids = new Long[0];
      return;
    }
    ids = session.queryArray(Long.class,
      "select CDN.f_id from gs_cust_debit_note CDN left outer join gs_trace TRC on TRC.f_id=CDN.cdn_trace_id" +
      " where CDN.cdn_customer_id=? order by TRC.trc_date, TRC.trc_time, CDN.f_id", customer.f_id);
  }

  public int count() {
    return ids.length;
  }

  public Item getItem(int row) {
    return new Item((CustomerDebitNote)session.getById(ids[row]));
  }

  /** 計算書一件 */
  public static class Item {
    public final CustomerDebitNote entry;

    private Item(CustomerDebitNote entry) {
      this.entry = entry;
    }
  }
}
