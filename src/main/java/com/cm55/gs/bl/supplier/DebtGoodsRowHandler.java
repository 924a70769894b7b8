/*
 * Query row callback that reads a debt goods id from column 0 and loads that record from the
 * store. It then adds the record to the buying goods slot found under its buying goods id in the
 * shared map, ticking progress once per row.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.debt.DebtGoods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.util.ProgressInfo;

import java.util.Map;

class DebtGoodsRowHandler implements QueryResult.RowCallback {
  
  /**
   * 指定された引数によりコンストラクタ
   */
  DebtGoodsRowHandler(DebtModel builder, ProgressInfo progress, DebtGoods.DebtGoodsStore store, Map map) {
    this.builder = builder;
    this.goodsProgress = progress;
    this.debtGoodsStore = store;
    this.goodsSlotMap = map;
  }

  private final ProgressInfo goodsProgress;
  private final DebtGoods.DebtGoodsStore debtGoodsStore;
  private final Map goodsSlotMap;

  
  /** 負債商品を、対応する仕入商品スロットに加える */
  public void onRow(QueryResult qr) {
    goodsProgress.activity();
    Long debtGoodsId = (Long)qr.getObject(0);
    DebtGoods debtGoods = debtGoodsStore.findById(debtGoodsId);
    // The map must already hold a slot for every buying goods id the query can yield; otherwise
    // the lookup gives null and the next call throws NullPointerException.
    DebtModel.GoodsSlot buyingGoodsSlot = (DebtModel.GoodsSlot)goodsSlotMap.get(debtGoods.sdg_buying_goods_id);
    buyingGoodsSlot.addDebtGoods(debtGoods);
  }

  final DebtModel builder;
  
}
