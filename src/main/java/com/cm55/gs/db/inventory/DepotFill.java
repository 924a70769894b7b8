/*
 * Stores per-depot restocking settings for goods, one record per depot and goods pair, and
 * computes how much to restock. getReplenishQuantity compares a displayed stock count with the
 * restock point and the target display count. The nested DepotFillStore deletes and copies
 * settings by goods ID, builds a goods-keyed map for one depot, and lists a goods' settings in
 * depot-number order. The related Depot and Goods are looked up through the session's related
 * stores.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デポへの商品の補充設定。
 */
@Table2(tableName = "gs_depot_fill", entityType = DepotFill.DepotFillStore.class, sequence = "dfl")
public class DepotFill extends Record {

  private static final Log log = LogFactory.getLog(DepotFill.class);

  @Column(description = "デポＩＤ", refClass = Depot.class)
  public Long dfl_depot_id;

  @Column(description = "商品ＩＤ", refClass = Goods.class, required = true)
  public Long dfl_goods_id;

  @Column(description = "陳列する")
  public boolean dfl_display = true;

  @Column(description = "補充点。この数量を切ったら補充を行う", type = Integer.class)
  public GsQuantity dfl_min_qty = GsQuantity.ZERO;

  @Column(description = "適正展示数。この数量まで補充を行う", type = Integer.class)
  public GsQuantity dfl_show_qty = GsQuantity.ZERO;

  public Goods getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore) getSession().getRelated(Goods.class);
    return store.getRecord(dfl_goods_id);
  }

  /**
   * 補充すべき数量を計算する。陳列無しの場合は常に０である。
   * 
   * @param quantity 陳列点の在庫数量
   * @param orderPending trueの場合は在庫数量が補充点を下回ったときのみ、falseの場合は補充点以下のときに補充する
   * @return 補充数量（適正展示数−在庫数量）、補充不要の場合は０
   */
  public GsQuantity getReplenishQuantity(GsQuantity quantity, boolean orderPending) {
    // Goods that are not displayed at the depot never need restocking, whatever the stock count.
    if (!dfl_display) return GsQuantity.ZERO;
    // orderPending only moves the boundary. With dfl_min_qty 5, a count of 5 restocks when it is
    // false but not when it is true, and counts below 5 restock in both cases.
    if (orderPending) {
      if (quantity.compareTo(dfl_min_qty) >= 0) return GsQuantity.ZERO;
    } else {
      if (quantity.compareTo(dfl_min_qty) > 0) return GsQuantity.ZERO;
    }
    // Restocks up to dfl_show_qty: a show quantity of 12 and a count of 5 give 7. The result is
    // zero or negative when dfl_show_qty is not above the count.
    return dfl_show_qty.subtract(quantity);
  }

  public Depot getDepot() {
    Depot.DepotStore store = (Depot.DepotStore) getSession().getRelated(Depot.class);
    return store.getRecord(dfl_depot_id);
  }

  public static class DepotFillStore extends Store<DepotFill> {

    public DepotFillStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    public void deleteForGoods(Object listenerHolder, Long goodsId) {
      if (log.isTraceEnabled()) log.trace("deleteForGoods " + goodsId);
      for (DepotFill rec : getWhere(null, "dfl_goods_id=" + goodsId)) {
        if (log.isTraceEnabled()) log.trace("f_id:" + rec.f_id);
        rec.delete(listenerHolder);
      }
    }

    public void copyForGoods(Long srcId, Long dstId) {
      // The destination's existing settings are deleted first, so afterwards it holds exactly one
      // row per source row.
      for (DepotFill dstRec : getWhere(null, "dfl_goods_id=" + dstId)) dstRec.delete(null);
      for (DepotFill srcRec : getWhere(null, "dfl_goods_id=" + srcId)) {
        DepotFill dstRec = newRecord();
        // Each source row becomes a new record for dstId that carries the depot and both
        // quantities. Other columns keep the new record's defaults.
        dstRec.dfl_depot_id = srcRec.dfl_depot_id;
        dstRec.dfl_goods_id = dstId;
        dstRec.dfl_min_qty = srcRec.dfl_min_qty;
        dstRec.dfl_show_qty = srcRec.dfl_show_qty;
        dstRec.write(null);
      }
    }

    public Map<Long, DepotFill> getGoodsMap(Long depotId, Long[] goodsIds) {

      ArrayList<Long> ids = new ArrayList<Long>(goodsIds.length);
      // Only record IDs are collected here, with goodsIds passed as the query argument for the
      // in-list. The full records are then loaded in a single call below.
      session.queryAsync(null, "select f_id from gs_depot_fill where dfl_depot_id=" + depotId + " and dfl_goods_id in ([)", new Object[] {goodsIds},
          new QueryResult.RowCallback() {

            @Override
            public void onRow(QueryResult qr) {
              Long id = (Long) qr.getObject(0);
              ids.add(id);
            }

          });
      DepotFill[] recs = getRecordsByIds((ProgressInfo) null, ids);

      if (log.isTraceEnabled()) log.trace("getGoodsMap " + depotId + ", recs:" + recs.length);

      Map<Long, DepotFill> map = new HashMap<Long, DepotFill>(recs.length);
      // Goods with no setting at this depot are absent from the map, so get returns null for them.
      // If one goods has several rows, the last one loaded wins.
      for (DepotFill rec : recs) map.put(rec.dfl_goods_id, rec);
      return map;
    }

    /**
     * デポと商品をキーとして補充設定を取得する。
     */
    public DepotFill findByDepotAndGoods(Long depotId, Long goodsId) {
      return findOne("dfl_depot_id=" + depotId + " and dfl_goods_id=" + goodsId);
    }

    /**
     * 商品の補充設定をデポ番号順に取得する。
     */
    public DepotFill[] findForGoods(Long goodsId) {
      // The outer join keeps settings whose depot row is missing, and they are still returned,
      // placed wherever the database sorts null depot numbers.
      return getRecordsBySql((ProgressInfo) null, "select F.f_id from gs_depot_fill F "
          + " left outer join gs_depot D on D.f_id=F.dfl_depot_id"
          + " where F.dfl_goods_id=" + goodsId + " order by D.dpt_number");
    }
  }
}
