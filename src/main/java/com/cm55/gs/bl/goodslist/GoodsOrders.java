/*
 * Goods orders that have no comparison of their own. create gives a comparator that finds every
 * pair of goods equal, so a stable sort keeps the listed order; a screen offers it as a choice
 * and recognises it by identity (the bargain editor's flyer-number order).
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.ChainedComparator;

public class GoodsOrders {

  /** 並び順を変えない比較 */
  public static ChainedComparator<Goods> create() {
    return new ChainedComparator<Goods>() {
      @Override
      protected int doCompare(Goods a, Goods b) {
        return 0;
      }
    };
  }
}
