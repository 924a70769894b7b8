/*
 * The repair trusts (goods left by customers for repair), by number, for the repair trust list:
 * optionally only those of one customer and only those not yet returned. The ids are read again
 * after reset or a change of filter; add appends a new record, remove deletes one.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 修理預かり一覧
 */
public class RepairTrustRecords {

  private final Session session;
  private Customer customer;
  private boolean unreturnedOnly = true;
  private List<Long> ids;

  public RepairTrustRecords(Session session) {
    this.session = session;
  }

  public void setCustomer(Customer value) {
    customer = value;
    reset();
  }

  public boolean isUnreturnedOnly() {
    return unreturnedOnly;
  }

  public void setUnreturnedOnly(boolean value) {
    unreturnedOnly = value;
    reset();
  }

  public void reset() {
    ids = null;
  }

  public int count() {
    return load().size();
  }

  public RepairTrust get(int row) {
    return (RepairTrust)session.getById(load().get(row));
  }

  /** 記録を末尾に加え、その行を返す */
  public int add(RepairTrust rec) {
    load().add(rec.f_id);
    return ids.size() - 1;
  }

  /** 記録を削除し、次に選択する行を返す */
  public int remove(int row) {
    get(row).delete(null);
    ids.remove(row);
    if (row >= ids.size()) row--;
    return row;
  }

  private List<Long> load() {
    if (ids != null) return ids;
    StringBuilder sql = new StringBuilder("select f_id from gs_repair_trust where 1=1");
    List<Object> params = new ArrayList<>();
    if (customer != null) {
      sql.append(" and rpt_customer_id=?");
      params.add(customer.f_id);
    }
    if (unreturnedOnly) sql.append(" and rpt_return_id is null");
    sql.append(" order by rpt_number");
    ids = new ArrayList<>(Arrays.asList(session.queryArray(Long.class, sql.toString(), params.toArray())));
    return ids;
  }
}
