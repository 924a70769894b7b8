/*
 * A unit-price column for the buying goods table. Its header and cells depend on the table's
 * buyingData type and on the COST permission. A click runs a chain of checks: permission, table
 * editability, then the row's update error. After that it asks for a price, rejects negative
 * values, stores the price and records any difference from the matched order's adjusted price.
 * Finally it redraws the row and the table total.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.swt.dialog2.ValueInputDialog;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.RightTextColumn;

/**
 * 単価列。
 *
 */
class PriceColumn extends RightTextColumn {
  /**
   * The owning table, which supplies buyingData, the shell, the editability flag and showTotal.
   */
  final BuyingGoodsTable table;
  
  
  PriceColumn(BuyingGoodsTable table, String header_1, String exampleText) {
    super(header_1, exampleText);
    this.table = table;
  }

  @Override
  protected String getColumnName() {
    // EACH_DEDUCTION rows hold a deduction amount, so the header becomes 値引額; every other type
    // shows 単価.
    switch (table.buyingData.getType()) {
    case NORMAL:
    case RETURN:
      return "単価";
    case EACH_DEDUCTION:
      return "値引額";
    default:
      return "単価";
    }    
  }

  @Override
  protected String getText(int row) {
    // 権限チェック
    if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
    // 文字列取得
    SupplierBuyingGoods buyingGoods = table.buyingData.getBuyingGoods(row);
    // Reached only with the COST permission; without it the cell shows a mask.
    return buyingGoods.sbg_unit_price.toString();
  }

  @Override
  protected boolean isEditable(int row) {
    // Always reports editable; the real gate is the series of checks in onClick.
    return true;
  }

  @Override
  protected void onClick(int row) {
    // 権限チェック
    if (!AccessControl.hasPermission(AccessControl.COST)) return;
    
    // 編集不可の場合は終わり
    if (!table.isEditable()) return;
    // 仕入データ変更可能かどうか調べる
    String error = table.buyingData.getUpdateError(row);
    // A non-null update error means this row may not change, so the error is shown and nothing is
    // stored.
    if (error != null) { MessageDialogs.showError(table.getShell(), error); return; }
    
    // 当該仕入をセット
    SupplierBuyingGoods buyingGoods = table.buyingData.getBuyingGoods(row);
    // 注文データとの対応をとる
    AbstractBuyingGroup.OrderSlot orderSlot = table.buyingData.getOrderSlot(row);
    
    // 単価編集ダイアログを表示する
    ValueInputDialog<GsPrice> dialog = new ValueInputDialog<GsPrice>(table.getShell(), "単価", GsPrice.class).setValue(true);
    GsPrice price = dialog.getValue();
    // キャンセルした場合は終わり
    if (price == null) return;
    
    // マイナスは不可
    if (price.isNegative()) return;
    
    // 単価をセットして
    buyingGoods.sbg_unit_price = price;
    // The difference is reset first, so a row with no order slot, or a price equal to the order
    // price, carries no old difference.
    buyingGoods.sbg_price_diff = GsPrice.ZERO;
    // 注文に単価があれば調査
    if (orderSlot != null) {
      GsPrice orderPrice = orderSlot.getOrderGoods().sog_adjust_price;
      if (!price.equals(orderPrice)) {
        if (BuyingGoodsTable.LOG.isTraceEnabled()) BuyingGoodsTable.LOG.trace("price conflict " + orderPrice + "," + price);
        // The difference is entered minus ordered: an order price of 100 with 120 entered stores
        // 20, and 90 entered stores -10.
        buyingGoods.sbg_price_diff = price.subtract(orderPrice);
      }
    }    
    // 単価等が変更された
    getGrid().invalidateRow(row);
    // The row is redrawn and the total recomputed, because the price feeds both.
    table.showTotal();
  }

}
