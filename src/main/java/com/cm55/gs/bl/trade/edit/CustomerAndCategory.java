/*
 * The customer and sales category a new customer order is made for; the order panel takes both
 * into its OrderEditor.
 */
package com.cm55.gs.bl.trade.edit;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.SalesCategory;

/**
 * 顧客＋売上区分
 */
public class CustomerAndCategory {
  public final Customer customer;
  public final SalesCategory category;

  public CustomerAndCategory(Customer customer, SalesCategory category) {
    this.customer = customer;
    this.category = category;
  }

  @Override
  public String toString() {
    return customer.getName() + ", " + category.sct_name;
  }
}
