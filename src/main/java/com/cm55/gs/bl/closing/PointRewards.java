/*
 * The reward points of a customer when a trade changes customer: points are removed from the old
 * customer and added to the new one through CustomerRewardSummary.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class PointRewards extends CustomerRewardSummary {

  public PointRewards(Customer customer) {
    super(customer);
  }

  /** ポイントを加える */
  public void addPoints(GsMoney amount) {
    addRewards(amount);
  }

  /** ポイントを古いものから使う */
  public void removePoints(GsMoney amount) {
    useRewards(amount);
  }
}
