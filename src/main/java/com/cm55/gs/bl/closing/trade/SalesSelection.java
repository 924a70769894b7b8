/*
 * The customer and sales category chosen in the customer sales dialog, handed to the new order
 * panel as its input.
 */
package com.cm55.gs.bl.closing.trade;

import com.cm55.gs.bl.trade.edit.CustomerAndCategory;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.SalesCategory;

/**
 * 選択された顧客と売上区分
 */
public class SalesSelection extends CustomerAndCategory {

  public SalesSelection(Customer customer, SalesCategory category) {
    super(customer, category);
  }
}
