/*
 * Builds manual order rows for every goods that the given UnderOrderPointCheck reports as under
 * its order point. Each row uses the check's suggested quantity and the goods' main supplier. Rows
 * are added through addRow while a child progress counter advances once per goods, and getRow
 * narrows the inherited result to ManualRow.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Set;

/**
 * 発注点以下の品目リスト。手動発注となる。
 */
public class UnderOrderPointList extends OrderBuilder {

  private static final Logger logger = LoggerFactory.getLogger(UnderOrderPointList.class);

  public UnderOrderPointList(ProgressInfo progRoot, Session session, UnderOrderPointCheck underOrderPoint, boolean defaultValid) {
    super(session);

    // A missing progress root is replaced with a local one, so the counter calls below need no
    // null checks.
    if (progRoot == null) progRoot = new ProgressInfo();

    Set<Long>goodsIds = underOrderPoint.getUnderOrderGoods();
    GoodsStore goodsStore = (GoodsStore)session.getRelated(Goods.class);

    // 発注点以下の品目を取得
    ProgressInfo counter = progRoot.addChild(null, goodsIds.size());
    for (Long goodsId:goodsIds) {
      counter.inc();
      if (logger.isTraceEnabled()) logger.trace("goodsId");
      GsQuantity suggested = underOrderPoint.getUnderOrderQuantity(goodsId);
      Goods goods = goodsStore.getRecord(goodsId);
      // Every row gets the same defaultValid flag and leaves two arguments null.
      ManualRow row = new ManualRow(goods.getMainSupplier(), //仕入れ元
        goods,
        null,
        suggested,
        null, defaultValid);
      addRow(row);
    }
    progRoot.done();
  }

  @Override
  public ManualRow getRow(int row) {
    // The cast holds for the rows added by this constructor, because every one of them is a
    // ManualRow.
    return (ManualRow)super.getRow(row);
  }
}
