/*
 * Editor window for Goods records that passes Goods.class and the given editor to its base, and
 * labels each record as its code, a full-width colon, then its full name.
 */
package com.cm55.gs.swt.goods.common;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.AbstractEditor;

import org.eclipse.swt.widgets.Control;

public class GoodsPanel extends AbstractEditor.PickerDialog<Goods> {

	protected GoodsPanel(Control parentControl, String title, AbstractEditor<Goods> recordPanel) {
		super(parentControl, title, Goods.class, recordPanel);
	}

	@Override
	protected String formatLabel(Goods goods) {
		return goods.gds_code + "：" + goods.getFullName();
	}
}
