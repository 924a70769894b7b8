/*
 * The reward points of the customer registered at the register; all of it is
 * CustomerRewardSummary.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class PointRegistration extends CustomerRewardSummary {

  public PointRegistration(Customer customer) {
    super(customer);
  }
}
