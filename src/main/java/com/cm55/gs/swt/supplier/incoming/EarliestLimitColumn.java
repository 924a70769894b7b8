/*
 * Grid column that shows each row's earliest limit, formatted according to the limit type of that
 * row's goods.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.util.YearMonth;

class EarliestLimitColumn extends RightTextColumn {
  
  final IncomingListPanel2 panel;

  EarliestLimitColumn(IncomingListPanel2 panel, String title, String sampleText) {
    super(title, sampleText);
    this.panel = panel;
  }

  @Override
  protected String getText(int row) {
    SupplierIncoming rec = panel.slots.getSlot(row).incoming;
    Goods goods = rec.getGoods();
    // Days shows the full limit value and months shows a YearMonth built from it; a missing limit
    // shows as not set in either case, and goods with no limit get a dash placeholder.
    switch (goods.getLimitType()) {
    case DAYS:
      if (rec.sin_earliest_limit == null) {
        return "(未設定)";
      } else {
        return rec.sin_earliest_limit.toString();
      }
    case MONTHS:
      if (rec.sin_earliest_limit == null) {
        return "(未設定)";
      } else {
        return new YearMonth(rec.sin_earliest_limit).toString();
      }
    case NONE:
      return "----";
    }
    // Reached only if the limit type matches none of the three cases above; the column then gets
    // null as its text.
    return null;    
  }
  
}
