/*
 * A goods grid column that renders each row's DeliveryRecord as its goods name.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.orm.data.Table2;
import com.cm55.gs.orm.data.TradeColumn;

class GoodsNameColumn extends TradeColumn {
    final DeliveryEditor editor;
    GoodsNameColumn(DeliveryEditor editor, String name, Table2<?> column) {
        super(name, column);
        this.editor = editor;
    }
    
    @Override public String format(int row) {
      DeliveryRecord goods = getRecord(row);
      return goods.getGoodsName();
    }
}
