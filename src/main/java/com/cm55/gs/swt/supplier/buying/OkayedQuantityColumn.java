/*
 * Grid column for the price-difference panel that shows a row's spd_okayed only when its process
 * type is CONFIRMED or COMPLETED.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.grid.GridControl;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;

class OkayedQuantityColumn extends GridControl.RightTextColumn {
	final BuyingPriceDiffPanel panel;
	OkayedQuantityColumn(BuyingPriceDiffPanel panel, String header, String typical) {
		super(header, typical);
		this.panel = panel;
	}
	@Override
	protected String getText(int i) {
		SupplierPriceDiffTable diff = panel.diffModel.getSlot(i).record;
		// Any other process type displays "----".
		switch(diff.getProcessType()) {
		case CONFIRMED:
		case COMPLETED:
			return ""+diff.spd_okayed;
		default:
			return "----";
		}
	}
}
