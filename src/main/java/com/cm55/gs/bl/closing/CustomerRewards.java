/*
 * The reward points of one customer by period, valid or expired, for the register's rewards tab;
 * all of it is CustomerRewardSummary.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class CustomerRewards extends CustomerRewardSummary {

  public CustomerRewards(Customer customer) {
    super(customer);
  }
}
