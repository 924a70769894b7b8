/*
 * Plain holder from the extraction dialog: the chosen goods IDs, the default-order flag and the
 * order kind.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.SupplierOrderKind;

import java.util.Set;

/**
 * 発注対象商品抽出の出力情報.
 *
 */
public class OrderSpec {
  
  /** 発注対象商品ID。商品抽出パネルで選択された商品IDが入る */
  public Set<Long> goodsIds;
  
  /** 発注対象とするかどうか */
  public boolean defaultOrder;
  
  /** 発注書種類 */
  public SupplierOrderKind orderKind;
  
  @Override
  public String toString() {
    return new StringBuilder()
        .append("商品数：").append(goodsIds.size()).append("件　")
        .append("デフォルト：").append(defaultOrder? "する" : "しない").append("　")
        .append("発注書種類：").append(orderKind.sok_name)
        .toString();
  }
}
