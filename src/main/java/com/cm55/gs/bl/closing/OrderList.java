/*
 * The customer orders, oldest first by the date and time of their trace, for the order list
 * panel. The ids are read once; each entry fetches its order record from the session.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerOrder;
import com.cm55.gs.orm.Session;

/**
 * 受注リスト
 */
public class OrderList {

  private final Session session;
  private final Long[] ids;

  public OrderList(Session session) {
    this.session = session;
    ids = session.queryArray(Long.class,
      "select O.f_id from gs_cust_order O left outer join gs_trace T on T.f_id=O.cod_trace_id" +
      " order by T.trc_date, T.trc_time, O.f_id");
  }

  public int size() {
    return ids.length;
  }

  public Entry get(int row) {
    return new Entry((CustomerOrder)session.getById(ids[row]));
  }

  /** 受注一件 */
  public static class Entry {
    public final CustomerOrder trade;

    private Entry(CustomerOrder trade) {
      this.trade = trade;
    }
  }
}
