/*
 * The unused reward points of all customers by period, valid or expired, for the rewards count
 * screen; the sums are CustomerRewardSummary's over every customer.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerReward.Period;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

/**
 * 全顧客の未使用ポイント集計（CustomerRewardSummary）
 */
public class RewardsCounter extends CustomerRewardSummary {

  public RewardsCounter(Session session) {
    super(session);
  }

  /** 集計する */
  public void count(ProgressInfo progRoot) {
    load(progRoot);
  }

  public RewardSlot getRow(int row) {
    return getSlot(row);
  }

  /** 有効なポイントの最も古い期間 */
  public Period<?> getExpiringPeriod() {
    return getPeriod();
  }

  public GsMoney getAvailableTotal() {
    return getValidTotal();
  }

  public GsMoney getExpiredTotal() {
    return getInvalidTotal();
  }
}
