/*
 * A quantity column for the buying goods table. Its header follows the buyingData type: purchase,
 * return or deduction count. A click checks that the table is editable and that the row has no
 * modify error. It then asks for a quantity, using the goods' fractional-quantity setting, and
 * ignores both a cancel and a zero. The value is passed to buyingData.setQuantity, and the row and
 * total are redrawn even when that call returns a warning.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.RightTextColumn;

class QuantityColumn extends RightTextColumn {
  final BuyingGoodsTable table;
  QuantityColumn(BuyingGoodsTable table, String header_1, String exampleText) {
    super(header_1, exampleText);
    this.table = table;
    
  }
  
  
  @Override protected String getColumnName() {
    // NORMAL shows 仕入数, RETURN shows 返品数 and EACH_DEDUCTION shows 値引数; any other type falls back
    // to 仕入数.
    switch (table.buyingData.getType()) {
    case NORMAL:
      return "仕入数";
    case RETURN:
      return "返品数";
    case EACH_DEDUCTION:
      return "値引数";
    default:
      return "仕入数";
    }
  }

  @Override protected String getText(int row) {
    
    SupplierBuyingGoods buyingGoods = table.buyingData.getBuyingGoods(row);
    return buyingGoods.sbg_quantity.toString();    
  }

  @Override protected boolean isEditable(int row) {
    return true;
  }
   
  @Override protected void onClick(int row) {
    // 編集不可の場合は終わり
    if (!table.isEditable()) return;
        
    // 仕入データ変更可能かどうか調べる
    String error = table.buyingData.getModifyError(row);
    // This column checks getModifyError, while the price column checks getUpdateError.
    if (error != null) { MessageDialogs.showError(table.getShell(), error); return; }
    
    // 数量ダイアログを表示する
    SupplierBuyingGoods buyingGoods = table.buyingData.getBuyingGoods(row);
    String label = "数量";
    Goods goods = buyingGoods.getGoods();    
    // gds_frac_quantity is passed to the dialog, so the input follows the goods' own
    // fractional-quantity setting.
    GsQuantity quantity = new QuantityDialog(table.getShell(), label).setValue(goods.gds_frac_quantity).getValue();
    
    // キャンセルした場合は終わり
    if (quantity == null) return;
    
    // A zero quantity is dropped like a cancel, so this path never stores zero.
    if (quantity.isZero()) return;
    
    // セット
    error = table.buyingData.setQuantity(row, quantity);
    // A non-null result is only a warning: the quantity has already been handed to buyingData, so
    // the row is still redrawn and the total refreshed.
    if (error != null) {
      MessageDialogs.showWarning(table.getShell(), error);
    }
    
    getGrid().invalidateRow(row);
    table.showTotal();
  }
}
