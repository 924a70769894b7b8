/*
 * Rebuilds a stocktake's stored inventory from its summary: the depot inventory rows, the overall
 * goods inventory and the goods-location records. The constructor captures the session, the
 * optional target-goods data and one summary, and every later step reads that same state. execute
 * runs six steps in a fixed order inside one transaction: it deletes the depot rows in scope and
 * seeds a map from the summary counts. It then corrects the map by moves logged after the
 * stocktake, inserts the map as new depot rows, and resets the goods totals and goods locations. A
 * non-null stt_depot_id narrows the work to one depot, and a non-null partData narrows it to
 * partData.targetGoods.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove.InventoryMoveStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationStore;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.PartData;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.DepotGoodsSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.DepotSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.LocGoodsSummary;
import com.cm55.gs.db.stocktake.StocktakeSummary.LocSummary;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResetInventory {

  private static final Log log = LogFactory.getLog(ResetInventory.class);

  protected Session session;

  final Stocktake stockTake;
  final PartData partData;
  final StocktakeSummary stockTakeSummary;


  public ResetInventory(Stocktake stocktake) {
    if (log.isTraceEnabled()) {
      log.trace("ResetInventory");
    }
    this.session = stocktake.getSession();
    this.stockTake = stocktake;
    this.partData = stocktake.getPartData();
    // The summary is built once here, and every step reuses this one object for its counts,
    // timestamps and location lists.
    this.stockTakeSummary = stocktake.summarize(null);
  }

  public void execute(ProgressInfo progRoot) {
    if (log.isTraceEnabled()) {
      log.trace("doit");
    }
    if (progRoot == null)
      progRoot = new ProgressInfo();
    // There are six child units, one per step, so each step advances the overall progress by one
    // sixth.
    ProgressInfo progArray = progRoot.addChild(null, 6);
    // The commit is reached only if all six steps return. Any exception skips it, and the finally
    // block's rollback runs without a commit. Deletion comes first so that no old row for a
    // depot/goods pair remains next to the row inserted later.
    Transaction savept = session.setSavePoint();
    try {
      // 在庫削除
      deleteLocInventory(progArray.addChild("デポ在庫削除", 1));
      // デポ商品マップの作成
      Map<DepotGoodsSummary, GsQuantity> map = buildQuantityMap(progArray.addChild("デポ商品マップ作成", 1));
      // 在庫移動し、マップの商品残数を変更
      adjustByMoves(progArray.addChild("在庫移動による補正", 1), map);
      // デポ在庫レコードを作成する
      createDepotInventory(progArray.addChild("デポ在庫レコード作成", 1), map);
      // 全体在庫数をリセット
      resetGoodsInventory(progArray.addChild("全体在庫数リセット", 1));
      // 商品ロケーションレコードを更新
      resetGoodsLocRecords(progArray.addChild("商品ロケリセット", 1));

      savept.commit();
      progRoot.done();
      return;
    } finally {
      savept.rollback();
    }

  }

  private void deleteLocInventory(ProgressInfo progRoot) {
    if (progRoot == null)
      progRoot = new ProgressInfo();

    if (log.isTraceEnabled()) {
      log.trace("deleteLocInventory");
    }

    // 該当デポ/商品のデポ在庫を総て削除する
    DepotInventoryStore invStore = session.getRelated(DepotInventory.class);

    // Without target goods, one bulk delete is used. A null where clause removes every depot
    // inventory row, and a depot id limits the delete to that depot.
    if (partData == null) {
      // 商品指定が無い場合は、デポ指定があればそのデポ分、無ければ全部を削除する
      String where = null;
      if (stockTake.stt_depot_id != null) {
        where = "div_depot_id=" + stockTake.stt_depot_id;
      }
      invStore.deleteWhere(null, where);
      progRoot.done();
      return;
    }

    StringBuilder sql = new StringBuilder();
    sql.append("select f_id from gs_depot_inventory");
    // The "([)" marker pairs with the Long[] of target goods passed below as the single query
    // parameter.
    sql.append(" where div_goods_id in ([)");

    if (stockTake.stt_depot_id != null) {
      sql.append(" and div_depot_id=" + stockTake.stt_depot_id);
    }

    // Each matching id is loaded as a record and deleted through it, one row at a time.
    session.queryAsync(progRoot, sql.toString(), new Object[] { partData.targetGoods.toArray(new Long[0]) }, new RowCallback() {
      @Override
      public void onRow(QueryResult qr) {
        Long id = (Long) qr.getObject(0);
        DepotInventory rec = invStore.findById(id);
        rec.delete(null);
      }
    });

    progRoot.done();
  }

  private Map<DepotGoodsSummary, GsQuantity> buildQuantityMap(ProgressInfo progRoot) {
    if (progRoot == null)
      progRoot = new ProgressInfo();

    // The map holds only the depot/goods pairs present in the summary, starting at their counted
    // quantity. A pair absent from the summary gets no key, so it gets no new row later.
    Map<DepotGoodsSummary, GsQuantity> map = new HashMap<>();
    for (DepotSummary ds : stockTakeSummary.getDepotSummaries()) {
      for (DepotGoodsSummary dgs : ds.getGoodsArray()) {
        map.put(dgs, dgs.getQuantity());
      }
    }
    progRoot.done();
    return map;
  }

  // マップの繰り上げ/繰り下げを実行
  private void adjustByMoves(ProgressInfo progRoot, Map<DepotGoodsSummary, GsQuantity> quantityMap) {
    if (progRoot == null)
      progRoot = new ProgressInfo();

    InventoryMoveStore moveStore = session.getRelated(InventoryMove.class);

    // 移動先デポのレコードの数量を加える
    for (Long id : findMoveIds("ivm_dst_depot_id")) {
      InventoryMove move = moveStore.findById(id);

      // 当該デポ/商品のサマリからレコードを取り出す
      Depot dstDepot = move.getDstDepot();
      DepotGoodsSummary depotGoods = stockTakeSummary.getDepotGoods(dstDepot.dpt_number, move.ivm_goods_id);
      if (depotGoods == null) {
        continue;
      }

      // マップ上のレコードを取り出して移動数量を加える
      if (move.ivm_timestamp.compareTo(depotGoods.getTimestamp()) >= 0) {
        // The key comes from the same summary that filled the map in buildQuantityMap.
        quantityMap.put(depotGoods, quantityMap.get(depotGoods).add(move.ivm_quantity));
      }
    }

    // 移動元デポのレコードの数量を減らす
    for (Long id : findMoveIds("ivm_src_depot_id")) {
      InventoryMove move = moveStore.findById(id);

      // 当該デポ/商品のサマリからレコードを取り出す
      Depot srcDepot = move.getSrcDepot();
      DepotGoodsSummary depotGoods = stockTakeSummary.getDepotGoods(srcDepot.dpt_number, move.ivm_goods_id);
      if (depotGoods == null) {
        continue;
      }

      // マップ上のレコードを取り出して移動元数量を減らす
      if (move.ivm_timestamp.compareTo(depotGoods.getTimestamp()) >= 0) {
        quantityMap.put(depotGoods, quantityMap.get(depotGoods).subtract(move.ivm_quantity));
      }
    }

    progRoot.done();
  }

  // デポがセットされていれば、そのデポのロケーションを対象とする移動に限定している。
  private Long[] findMoveIds(String targetLoc) {

    // ターゲット値と在庫整理のタイムスタンプにより移動レコードを検索
    if (log.isTraceEnabled()) {
      log.trace("getMoveIds " + targetLoc);
    }
    InventoryMoveStore moveStore = session.getRelated(InventoryMove.class);

    Where where = new Where();
    ArrayList<Object> params = new ArrayList<>();

    // 在庫整理よりも後の移動であることを指定
    where.andWhere("?<ivm_timestamp");
    params.add(stockTakeSummary.getTimestamp());
    if (log.isTraceEnabled()) {
      log.trace("minTimestamp " + stockTakeSummary.getTimestamp());
    }
    // 在庫整理にデポが指定されている場合は、デポ指定を追加
    if (stockTake.stt_depot_id != null) {
      DepotLocationStore locStore = session.getRelated(DepotLocation.class);
      Long[] locIds = locStore.findIdsByDepot(stockTake.stt_depot_id).toArray(new Long[0]);
      // For location ids {7, 9}, this adds "ivm_dst_depot_id in (7,9)". If the depot has no
      // locations, no depot condition is added at all.
      if (locIds.length > 0) {
        StringBuilder s = null;
        for (Long locId: locIds) {
          if (s == null) {
            s = new StringBuilder();
            s.append(locId+"");
          } else {
            s.append(","+locId);
          }
        }
        where.andWhere(targetLoc + " in (" + s.toString() + ")");
      }
    }

    // 対象商品が指定されている場合は、それらの商品に限定
    if (partData != null) {
      where.andWhere("ivm_goods_id in ([)");
      Long[] goodsIds = partData.targetGoods.toArray(new Long[0]);
      // The params list must follow the placeholder order in the where clause: the timestamp for
      // "?" first, then the goods array for "([)".
      params.add(goodsIds);
      if (log.isTraceEnabled()) {
        log.trace("goodsIds ");
        for (Long id : goodsIds) {
          log.trace("  " + id);
        }
      }
    }

    ArrayList<Long> idList = new ArrayList<Long>();
    if (log.isTraceEnabled()) {
      log.trace( "sql-where:" + where.toString());
    }
    session.queryAsync(null, "select f_id from gs_inventory_move " + where.toString(), params.toArray(), new RowCallback() {
      @Override
      public void onRow(QueryResult qr) {
        Long id = (Long) qr.getObject(0);
        idList.add(id);
      }
    });
    if (log.isTraceEnabled()) {
      log.trace(" target moves " + idList.size());
    }
    return idList.toArray(new Long[0]);
  }

  @SuppressWarnings("deprecation")
  private void createDepotInventory(ProgressInfo progRoot, Map<DepotGoodsSummary, GsQuantity> quantityMap) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    if (log.isTraceEnabled()) {
      log.trace("createDepotInventory");
    }

    DepotInventoryStore invStore = session.getRelated(DepotInventory.class);
    DepotStore depotStore = session.getRelated(Depot.class);

    // デポ在庫レコードを追加
    ProgressInfo counter = progRoot.addChild(null, quantityMap.size());
    // Every map entry becomes one row, whatever its quantity. Zero or negative results from the
    // move adjustment are inserted as they stand.
    for (DepotGoodsSummary depotGoods : quantityMap.keySet()) {
      counter.inc();
      GsQuantity quantity = quantityMap.get(depotGoods);
      // A depot number that has no depot yet gets one created with an empty name.
      Depot depot = depotStore.getOrCreate(depotGoods.getDepotNo(), "", false);
      DepotInventory depotInv = invStore.newRecord();
      depotInv.div_depot_id = depot.f_id;
      depotInv.div_goods_id = depotGoods.getGoodsId();
      depotInv.div_quantity = quantity;
      // insert is called directly rather than the store's save, so save's replace-existing logic
      // is bypassed. This relies on deleteLocInventory having cleared the pairs in scope.
      depotInv.insert(null);
      if (log.isTraceEnabled()) {
        log.trace("depot:" + depotInv.getDepot().dpt_number + ", goods:" + depotInv.getGoods().getFullName()
            + ", quantity:" + depotInv.div_quantity);
      }
    }
    progRoot.done();
  }

  // 全体の商品在庫数をリセットする。商品指定があればその商品に限定する。
  private void resetGoodsInventory(ProgressInfo progRoot) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    GoodsInventoryStore goodsInvStore = session.getRelated(GoodsInventory.class);
    // A null goods set asks the store to reset every goods.
    if (partData != null) {
      goodsInvStore.resetGoodsInventory(progRoot, partData.targetGoods);
    } else {
      goodsInvStore.resetGoodsInventory(progRoot, null);
    }
    progRoot.done();
  }

  // 商品ロケのリセット
  private void resetGoodsLocRecords(ProgressInfo progRoot) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    ProgressInfo progArray = progRoot.addChild(null, 2);

    if (log.isTraceEnabled()) {
      log.trace("resetGoodsLocRecords");
    }

    com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore goodsLocStore = session.getRelated(com.cm55.gs.db.inventory.GoodsLocation.class);

    // 該当商品・デポのロケ在庫をすべて削除
    Where where = new Where();
    Long[] targetGoods = null;

    // デポ未指定・商品未指定であれば全件を一括削除し、クエリを省略する
    if (stockTake.stt_depot_id == null && partData == null) {
      session.queryInt("delete from gs_goods_loc");
      where = null;
    } else {

      // デポ指定がある場合
      if (stockTake.stt_depot_id != null) {
        where.andWhere("L.dpl_depot_id=" + stockTake.stt_depot_id);
      }

      // 対象商品指定がある場合
      if (partData != null) {
        where.andWhere("G.glc_goods_id in ([)");
        targetGoods = partData.targetGoods.toArray(new Long[0]);
      }
    }

    if (where != null) {
      // The outer join brings in the depot of each goods location so the dpl_depot_id filter can
      // apply. A goods location with no matching depot location has a null depot and never passes
      // that filter.
      String sql = "select G.f_id from gs_goods_loc G left outer join gs_depot_loc L on L.f_id=G.glc_depot_loc_id" + where;
      // targetGoods stays null when only a depot is given, and it is still passed as the
      // parameter.
      session.queryAsync(progArray.addChild("旧ロケ削除", 1), sql, new Object[] { targetGoods }, new RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long id = (Long) qr.getObject(0);
          com.cm55.gs.db.inventory.GoodsLocation gl = goodsLocStore.findById(id);
          gl.delete(null);
        }
      });
    } else {
      progArray.inc();
    }

    ProgressInfo summaryCounter = progArray.addChild("ロケ作成", stockTakeSummary.getLocCount());
    DepotStore depotStore = session.getRelated(Depot.class);
    for (LocSummary locSummary : stockTakeSummary.iterateLocSummaries()) {
      summaryCounter.inc();
      Depot depot = depotStore.getOrCreate(locSummary.getDepotNo(), "", false);
      // One depot location is obtained per location summary, and the depot is created first if its
      // number is unknown.
      DepotLocation depotLoc = depot.createLocation(locSummary.getLocNo(), "");
      for (LocGoodsSummary locGoods : locSummary.getGoodsSummaries()) {
        // 商品ロケを新規作成、ただし既存のレコードがあればスルー
        try {
          // A DbException for one pair is swallowed, so the loop goes on to the remaining goods
          // and locations.
          goodsLocStore.getOrCreate(depotLoc.f_id, locGoods.getGoodsId());
        } catch (DbException ex) {
          // ignore
        }
      }
    }
    summaryCounter.done();
    progRoot.done();
  }
}
