package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.orm.model.JoinTable;
import com.cm55.gs.orm.data.TradeColumn;

class GoodsNameColumn extends TradeColumn {
    final DeliveryEditor editor;
    GoodsNameColumn(DeliveryEditor editor, String name, JoinTable column) {
        super(name, column);
        this.editor = editor;
    }
    
    @Override public String getText2(int row) {
      DeliveryRecord goods = (DeliveryRecord)getRow(row);
      return goods.getGoodsName();
    }
}
