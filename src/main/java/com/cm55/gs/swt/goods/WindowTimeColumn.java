/*
 * Grid column that shows and edits each row's grace period in an ExpiryTypePanel, reading the row
 * from the panel's shared slots. The text depends on the row's limit type, and a click opens a
 * number dialog only for rows that have a type.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.GoodsWindowEditor.GoodsWindowSlot;
import com.cm55.gs.db.goods.Goods.LimitType;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.grid.GridControl.RightTextColumn;

/** 猶予期間列 */
class WindowTimeColumn extends RightTextColumn {

   final ExpiryTypePanel panel;

   WindowTimeColumn(ExpiryTypePanel panel, String header, String sample) {
      super(header, sample);
      this.panel = panel;
   }

   @Override
   protected String getText(int row) {
      GoodsWindowSlot slot = panel.slots.get(row);
      int windowTime = slot.getWindowTime();
      // For example DAYS with 7 shows "7 日間", MONTHS with 3 shows "3 月間", and NONE hides the
      // number.
      switch (slot.getType()) {
         case NONE: return "----";
         case DAYS: return windowTime + " 日間";
         case MONTHS: return windowTime + " 月間";
      }
      assert(false);
      return null;
   }

   @Override
   protected void onClick(int row) {
      GoodsWindowSlot slot = panel.slots.get(row);
      // A NONE row has no period, so clicks on it are ignored even though isEditable returns true.
      if (slot.getType() == LimitType.NONE) return;
      Integer newWindowTime = new PriceInputDialog(panel.grid.getShell(), "猶予日・月数").getNumber();
      // A null number means the dialog was cancelled, and the stored value is kept.
      if (newWindowTime == null) return;
      slot.setWindowTime(newWindowTime);
      invalidateRow(row);
   }

   @Override
   protected boolean isEditable(int row) {
      return true;
   }
}
