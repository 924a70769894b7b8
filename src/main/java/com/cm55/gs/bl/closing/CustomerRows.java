/*
 * Builds the rows for one customer: the customer first, then each customer whose id the
 * related-customer store returns for it, and sums the rows' counts into a total. Rows start empty,
 * and setCustomer fills them. size, rowAt and getTotal read the result of the last setCustomer
 * call.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

/**
 * 顧客とその関連顧客を行として保持するクラス
 */
public class CustomerRows {

  private static final Logger log = LoggerFactory.getLogger(CustomerRows.class);
  
  
  protected Session session;
  
  protected Customer customer;
  protected CustomerRow[] rows;
  protected int total;
  
  public CustomerRows(Session session) {
    this.session = session;
    rows = new CustomerRow[0];
  }
  
  /**
   * 顧客を設定する。
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    // A null customer leaves no rows, so size() returns 0 and rowAt fails for any index.
    if (customer == null) {
      rows = new CustomerRow[0]; // 空行列
      total = 0;
      return;
    }
    
    ArrayList<CustomerRow> list = new ArrayList<>();
    // The selected customer is always row 0, and related customers follow in the order
    // getRelatedIds returns them.
    list.add(new CustomerRow(customer));
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    for (Long id: customerStore.getRelatedIds(customer.f_id)) {
      list.add(new CustomerRow(customerStore.findById(id)));
    }
    rows = list.toArray(new CustomerRow[0]);
    // The total is the sum of every row's count: for example, counts 3, 2 and 5 give 10.
    total = 0;
    for (CustomerRow r: rows) total += r.count;
  }
  
  public Customer getCustomer() {
    return customer;
  }
  
  public int size() {
    return rows.length;
  }
  
  /**
   * 指定の行の内容を返す。
   */
  public CustomerRow rowAt(int row) {
    return rows[row];
  }
  
  public int getTotal() {
    return total;
  }
  
  public class CustomerRow {
    public final Customer customer;
    public final int count;
    
    private CustomerRow(Customer customer) {
      this.customer = customer;
      // The count is read once when the row is built, so later changes to the customer do not
      // reach the row or the total.
      count = customer.getTotalCount();
    }
  }
}
