/*
 * The reward point operations of one customer over all months, as the customer rewards panel
 * lists them: each with its trace (time, terminal, staff) and its record (kind, amount). Adding
 * and deleting go through RewardOpeList.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;

/**
 * 顧客のポイント操作履歴（RewardOpeList）
 */
public class OperationHistory extends RewardOpeList {

  public OperationHistory(Customer customer) {
    super(customer);
    setMonth(null);
  }

  public RewardOpeEntry get(int row) {
    return getEntry(row);
  }

  /** 操作を加え、その行を返す */
  public int add(Staff staff, CustomerRewardsOpeKind kind, GsMoney amount) {
    return addReward(staff, kind, amount);
  }

  public void delete(int row) {
    removeReward(row);
  }
}
