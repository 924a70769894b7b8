/*
 * Condition item that fills ids for an image filter. load() first reads every goods id found
 * in gs_goods_image. When condition is false, it replaces that set with its complement: all goods
 * ids from the GoodsStore minus those ids. The result is the goods that have no image row.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.bl.condition.ConditionItemList.BooleanItem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;

import java.util.Set;

class GoodsImage extends BooleanItem {

  final GoodsConditionList editor;

  GoodsImage(
      GoodsConditionList editor,
      ConditionItemList conditionItemList, 
      String key, String label, String hint) {
    conditionItemList.super(key, label, hint);
    this.editor = editor;
  }

  @Override
  protected void load() {
    ids = editor.session.querySet("select goi_goods_id from gs_goods_image");
    if (!condition) {
      // 画像の無い商品は、全商品から画像のある商品を除いたもの
      GoodsStore goodsStore = (GoodsStore) editor.session.getRelated(Goods.class);
      Set<Long> allGoods = goodsStore.allIds(); 
      allGoods.removeAll(ids);
      ids = allGoods;
    }
  }
  
}
