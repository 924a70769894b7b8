/*
 * A customer's reward point balance as the customer record reads it; all of it is
 * CustomerRewardSummary.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class CustomerTotal extends CustomerRewardSummary {

  public CustomerTotal(Customer customer) {
    super(customer);
  }
}
