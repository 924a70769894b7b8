/*
 * User column editor that labels each definition row with its goods record's code and full name,
 * looked up by row id in the editor's session. For example, code A01 and name Soap give A01：Soap.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.bl.u.DefinitionTable;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.usercolumn.UserColumnEditor;

class UserColumnText extends UserColumnEditor {

  final UserColumnAction outer;
  UserColumnText(UserColumnAction outer) {
    this.outer = outer;
  }
  @Override
  protected String formatValue(DefinitionTable.Row data) {
    Goods goods = session.getById(data.id);
    return goods.gds_code+"："+goods.getFullName();
  }

}
