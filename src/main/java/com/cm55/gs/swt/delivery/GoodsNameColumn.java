package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.orm.model.JoinTable;
import com.cm55.gs.orm.data.TradeColumn;

class GoodsNameColumn extends TradeColumn {
    final DeliveryEditor editor;
    GoodsNameColumn(DeliveryEditor editor, String name, JoinTable column) {
        super(name, column);
        this.editor = editor;
    }
    
    @Override public String getText(int row) {
      DeliveryGoods goods = (DeliveryGoods)getRow(row);
      return goods.getGoodsName();
    }
}
