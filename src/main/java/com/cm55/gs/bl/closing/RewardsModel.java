/*
 * The reward points of one customer for the customer rewards panel and the receipt dialogs: the
 * periods with their points, the expiring period and the expired and available totals, over
 * CustomerRewardSummary.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward.Period;
import com.cm55.gs.db.value.GsMoney;

/**
 * 顧客のポイント残高（CustomerRewardSummary）
 */
public class RewardsModel extends CustomerRewardSummary {

  public RewardsModel(Customer customer) {
    super(customer);
  }

  public RewardSlot get(int index) {
    return getSlot(index);
  }

  /** 有効なポイントの最も古い期間 */
  public Period<?> getExpiring() {
    return getPeriod();
  }

  public GsMoney getExpiredTotal() {
    return getInvalidTotal();
  }

  public GsMoney getAvailableTotal() {
    return getValidTotal();
  }
}
