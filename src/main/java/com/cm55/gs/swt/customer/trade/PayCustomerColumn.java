/*
 * Shows the paying customer's name for an allocation row, using findInfo from the customer join,
 * or an empty string when no info is found.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerJoin;
import com.cm55.gs.swt.customer.trade.TradePanels.PayAllocationPanel;

class PayCustomerColumn extends CustomerJoin.BaseInfoColumn {
  final PayAllocationPanel panel;

  PayCustomerColumn(PayAllocationPanel panel, CustomerJoin join, String title) {
    join.super(title);
    this.panel = panel;
  }

  @Override
  public String format(int row) {
    var info= findInfo(row);
    if (info == null) return "";
    return info.name;
  }

}
