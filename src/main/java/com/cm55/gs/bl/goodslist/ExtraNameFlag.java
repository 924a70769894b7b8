/*
 * Condition item whose load() fills ids with the f_id of every gs_goods row whose
 * gds_has_extra_name equals 1 when condition is true, or 0 when false.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.bl.condition.ConditionItemList.BooleanItem;

class ExtraNameFlag extends BooleanItem {

  final GoodsConditionList editor;

  ExtraNameFlag(
      GoodsConditionList editor, 
      ConditionItemList conditionItemList, 
      String key, String label, String hint) {
    conditionItemList.super(key, label, hint);
    this.editor = editor;
  }

  @Override
  protected void load() {
    ids = editor.session.querySet("select f_id from gs_goods where gds_has_extra_name="+ (condition ? 1 : 0));
  }
  
}
