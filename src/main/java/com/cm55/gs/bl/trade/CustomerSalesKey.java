/*
 * Pairs a customer with a sales category; toString joins the customer's name and the category
 * name, so both fields must be non-null.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.SalesCategory;

/**
 * 顧客＋売上区分
 */
public class CustomerSalesKey {
  public final Customer customer;
  public final SalesCategory salesCategory;

  public CustomerSalesKey(Customer customer, SalesCategory salesCategory) {
    this.customer = customer;
    this.salesCategory = salesCategory;
  }

  @Override
  public String toString() {
    return customer.getName() + ", " + salesCategory.sct_name;
  }
}
