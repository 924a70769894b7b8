/*
 * The reward points of the customer chosen at the register: balance, use and award, as
 * CustomerRewardSummary does them.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class CustomerPoints extends CustomerRewardSummary {

  public CustomerPoints(Customer customer) {
    super(customer);
  }
}
