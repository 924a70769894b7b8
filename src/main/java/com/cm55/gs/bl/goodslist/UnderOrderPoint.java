/*
 * Condition item whose load() fills ids from the under-order-point goods computed by
 * UnderOrderPointCheck. The set is kept as is when condition is false. When condition is true, it
 * is replaced by its complement against all goods ids from the GoodsStore.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.bl.condition.ConditionItemList.BooleanItem;
import com.cm55.gs.bl.supplier.UnderOrderPointCheck;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;

import java.util.Set;

class UnderOrderPoint extends BooleanItem {

  final GoodsConditionList editor;

  UnderOrderPoint(
      GoodsConditionList editor,
      ConditionItemList conditionItemList,
      String key, String label, String hint) {
    conditionItemList.super(key, label, hint);
    this.editor = editor;
  }

  @Override
  protected void load() {
    ids = new UnderOrderPointCheck(editor.session, null).getUnderOrderGoods();
    // A true value gives the goods that are not in the under-order-point set, and a false value
    // gives the goods that are.
    if (condition) {
      // 全商品から発注点を下回る商品を除く
      GoodsStore goodsStore = (GoodsStore) editor.session.getRelated(Goods.class);
      Set<Long> allIds = goodsStore.allIds();
      allIds.removeAll(ids);
      ids = allIds;
    }
  }
  
}
