/*
 * Valid stock of a set of goods, read at once: the goods inventory quantity less what is allocated
 * to customer orders and supplier returns (gs_stock_alloc). A goods without inventory row counts
 * as zero stock.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StockLookup {

  /** 商品ID→有効在庫 */
  private final Map<Long, GsQuantity> stocks = new HashMap<>();

  public StockLookup(Session session, Set<Long> goodsIds) {
    if (goodsIds.isEmpty()) return;
    GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
    stocks.putAll(invStore.getQuantityMap(goodsIds));
    session.queryAsync(null, "select sal_goods_id,sum(sal_quantity) from gs_stock_alloc where sal_goods_id in ([) group by sal_goods_id",
        new Object[] { goodsIds.toArray(new Long[0]) }, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult qr) {
            Long goodsId = (Long)qr.getObject(0);
            stocks.put(goodsId, getStock(goodsId).subtract(new GsQuantity(qr.getNumber(1))));
          }
        });
  }

  /** 商品の有効在庫。読み込んでいない商品はゼロ */
  public GsQuantity getStock(Long goodsId) {
    GsQuantity stock = stocks.get(goodsId);
    return stock != null? stock:GsQuantity.ZERO;
  }
}
