/*
 * Right-aligned grid column for PurchaseHistoryPanel that shows the bought quantity of each
 * history row. It reads the row's slot through the panel's slots list. Normal purchases show the
 * quantity as stored, while returns and each-deduction rows show it negated and drawn in
 * Colors.NEGATIVE.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.gs.bl.goodslist.PurchaseHistoryList;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.grid.Colors;
import com.cm55.grid.GridControl;

import org.eclipse.swt.graphics.Color;

class BuyingQuantityColumn extends GridControl.RightTextColumn {
  final PurchaseHistoryPanel panel;
  
  BuyingQuantityColumn(PurchaseHistoryPanel panel, String title, String sample) {
    super(title, sample);
    this.panel = panel;
  }
  
  @Override protected String getText(int row) {
    
    PurchaseHistoryList.Slot slot = panel.slots.getSlot(row);
    SupplierBuyingGoods sbg = slot.getBuyingGoods();
    BuyingGroup bg = sbg.getBuyingGroup();
    switch (bg.getBuyingType()) {
      case NORMAL:
        // The goods' gds_frac_quantity is passed to toString so the quantity is formatted
        // according to that goods.
        return sbg.sbg_quantity.toString(sbg.getGoods().gds_frac_quantity);
      case RETURN:
      case EACH_DEDUCTION:
        return sbg.sbg_quantity.negate().toString(sbg.getGoods().gds_frac_quantity);
      default:
        assert(false);
    }
    // Reached only for a buying type not handled above when assertions are disabled.
    return "???";
  }
  
  @Override protected Color getForeground(int row) {
    BuyingGroup bg = panel.slots.getSlot(row).getBuyingGroup();
    switch (bg.getBuyingType()) {
    
    case RETURN:
    case EACH_DEDUCTION:
      return Colors.NEGATIVE;
      
    case NORMAL:
    default:
      // Null is returned for normal rows and any other type.
      return null;
    }
    
  }
}
