/*
 * Grid column for PurchaseHistoryPanel that labels each history row by its buying type. Normal
 * purchases are further split by whether the group carries an order group id.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.grid.GridControl;

class OrderStatusColumn extends GridControl.TextColumn {
  final PurchaseHistoryPanel panel;
  
  OrderStatusColumn(PurchaseHistoryPanel panel, String title, String sample) {
    super(title, sample);
    this.panel = panel;
  }
  
  @Override protected String getText(int row) {
    BuyingGroup bg = panel.slots.getSlot(row).getBuyingGroup();
    switch (bg.getBuyingType()) {
      case NORMAL:
        if (bg.sbp_order_group_id != null) return "発注有";
        return "発注無";
      case RETURN:
        return "返品申請有";
      case EACH_DEDUCTION:
        return "指定値引";
      default:
        assert (false);
    }
    // Reached only for an unhandled type when assertions are disabled.
    return "？？？？";
  }
}
