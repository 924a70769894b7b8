/*
 * Shows how much of each row's goods is already done: received (入荷済) for NORMAL and shipped (発送済)
 * for RETURN. Any other type gets a "----" header and blank cells.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.grid.GridControl.RightTextColumn;

/**
 * 入荷列もしくは発送列
 */
class StatusColumn extends RightTextColumn {

  final BuyingGoodsTable table;
  
  StatusColumn(BuyingGoodsTable table, String header_1, String exampleText) {
    super(header_1, exampleText);
    this.table = table;
  }
  
  @Override public String getColumnName() {
    switch (table.buyingData.getType()) {
    case NORMAL:
      return "入荷済";
    case RETURN:
      return "発送済";
    default:
      return "----";
    }
  }

  @Override public String getText(int row) {
    switch (table.buyingData.getType()) {
    case NORMAL:
    case RETURN:
      SupplierBuyingGoods buyingGoods = table.buyingData.getBuyingGoods(row);
      // sbg_done is formatted with the goods' fractional-quantity setting, so it matches how
      // quantities are entered in QuantityColumn.
      return buyingGoods.sbg_done.toString(buyingGoods.getGoods().gds_frac_quantity);
    default:
      break;
    }
    return "";
  }  
}
