/*
 * The customer an order is being edited for, as the order panel shows it: name and code.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.customer.Customer;

/**
 * 受注対象顧客の表示
 */
public class CustomerView {
  public final Customer customer;

  public CustomerView(Customer customer) {
    this.customer = customer;
  }

  @Override
  public String toString() {
    if (customer == null) return "";
    return customer.cst_code + "：" + customer.getName();
  }
}
