/*
 * Condition item whose load() fills ids with the f_id of gs_goods rows whose gds_staple_id is
 * set when condition is true, or null when false. Every row therefore falls in exactly one of the
 * two sets.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.bl.condition.ConditionItemList.BooleanItem;

class StapleFlag extends BooleanItem {

  final GoodsConditionList editor;

  StapleFlag(
      GoodsConditionList editor, 
      ConditionItemList conditionItemList, 
      String key, String label, String hint) {
    conditionItemList.super(key, label, hint);
    this.editor = editor;
  }

  @Override
  protected void load() {
    ids = editor.session.querySet("select f_id from gs_goods where gds_staple_id "+ (condition ? "is not null" : "is null"));
  }
  
}
