package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.bl.usercolumn.slot.ColumnSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;

class UserColumnText extends UserColumnPanel {

  final UserColumnAction outer;
  UserColumnText(UserColumnAction outer) {
    this.outer = outer;
  }
  @Override
  protected String describe(ColumnSlot data) {
    Goods goods = session.get(data.id);
    return goods.gds_code+"："+goods.getFullName();
  }

}
