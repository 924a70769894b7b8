/*
 * Record linking a goods item to a location in the server's DepotLocation table, through which its
 * depot is reached. The store finds, creates, copies and deletes these links, and can return them
 * ordered by depot number and location number.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * 商品ごと、デポごとロケーション。
 */
@Table2(tableName = "gs_goods_loc", entityType = GoodsLocation.GoodsLocationStore.class, primaryKey = "0:glc_depot_loc_id,glc_goods_id", sequence = "glc")
public class GoodsLocation extends Record {

  /** ロケーションID */
  @Column(refClass = com.cm55.gs.db.server.DepotLocation.class, description = "デポロケ")
  public Long glc_depot_loc_id;

  /** 商品ID */
  @Column(refClass = Goods.class, description = "商品")
  public Long glc_goods_id;

  /** ロケを取得 */
  public com.cm55.gs.db.server.DepotLocation getDepotLocation() {
    // Resolves glc_depot_loc_id through getRelated; getDepot goes one step further, through that
    // location.
    return (com.cm55.gs.db.server.DepotLocation) findById(glc_depot_loc_id);
  }

  public Depot getDepot() {
    return getDepotLocation().getDepot();
  }

  /** 商品を取得 */
  public Goods getGoods() {
    return (Goods) findById(glc_goods_id);
  }

  public static class GoodsLocationStore extends Store<GoodsLocation> {
    public GoodsLocationStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public void copyForGoods(Long srcId, Long dstId) {
      // Links of the target id are deleted first, then each link of the source id is copied to
      // dstId with the same location; the source links stay, so afterwards both ids have the same
      // locations.
      for (GoodsLocation dstRec:getWhere(null, "glc_goods_id=" + dstId)) {
        dstRec.delete(null);
      }
      for (GoodsLocation srcRec:getWhere(null, "glc_goods_id=" + srcId)) {
        GoodsLocation dstRec = newRecord();
        dstRec.glc_depot_loc_id = srcRec.glc_depot_loc_id;
        dstRec.glc_goods_id = dstId;
        dstRec.write(null);
      }
    }

    public GoodsLocation[] findByLocationIds(Set<Long> locSet) {
      ArrayList<Long> ids = new ArrayList<>();
      // The id set is passed as one array parameter for the in-list; ids are collected in the
      // callback and then loaded as full records with getRecordsByIds.
      session.queryAsync(null, "select f_id from gs_goods_loc where glc_depot_loc_id in ([)", new Object[] {locSet.toArray(new Long[0])}, new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long id = (Long) qr.getObject(0);
          ids.add(id);
        }
      });
      return getRecordsByIds((ProgressInfo) null, ids);
    }

    public GoodsLocation[] findByGoodsSorted(Long goodsId) {
      GoodsLocation[] locs = getWhere(null, "glc_goods_id=" + goodsId);
      // Orders by the depot's dpt_number, then by the location's dpl_number within a depot, so
      // depot 1 location 5 comes before depot 2 location 1.
      Arrays.sort(locs, new Comparator<GoodsLocation>() {
        @Override
        public int compare(GoodsLocation a, GoodsLocation b) {
          com.cm55.gs.db.server.DepotLocation aLoc = a.getDepotLocation();
          com.cm55.gs.db.server.DepotLocation bLoc = b.getDepotLocation();
          Depot aDepot = aLoc.getDepot();
          Depot bDepot = bLoc.getDepot();
          int r = aDepot.dpt_number - bDepot.dpt_number;
          if (r != 0) return r;
          return aLoc.dpl_number - bLoc.dpl_number;
        }
      });
      return locs;
    }

    public GoodsLocation getOrCreate(Long locId, Long goodsId) {
      GoodsLocation rec = findByLocAndGoods(locId, goodsId);
      // Inserts at once when no link exists, so the record returned has been inserted.
      if (rec == null) {
        rec = newRecord();
        rec.glc_depot_loc_id = locId;
        rec.glc_goods_id = goodsId;
        rec.insert(null);
      }
      return rec;
    }

    public GoodsLocation findByLocAndGoods(Long locId, Long goodsId) {
      return findOne("glc_depot_loc_id=" + locId + " and glc_goods_id=" + goodsId);
    }

    public GoodsLocation[] findByDepotAndGoods(Long depotId, Long goodsId) {
      // The join to gs_depot_loc limits results to locations of the given depot, which are then
      // ordered by dpl_number only.
      GoodsLocation[] recs = getRecordsBySql((ProgressInfo) null,
      "select L.f_id from gs_goods_loc L left outer join gs_depot_loc D on D.f_id=L.glc_depot_loc_id where D.dpl_depot_id="+ depotId + " and L.glc_goods_id=" + goodsId);
      Arrays.sort(recs, new Comparator<GoodsLocation>() {
        @Override
        public int compare(GoodsLocation a, GoodsLocation b) {
          return a.getDepotLocation().dpl_number - b.getDepotLocation().dpl_number;
        }
      });
      return recs;
    }

    /**
     * 指定商品のロケーションをすべて削除する。
     */
    public void removeGoods(Object sender, Long goodsId) {
      // sender is passed on to each delete.
      for (GoodsLocation rec:getWhere(null, "glc_goods_id=" + goodsId)) {
        rec.delete(sender);
      }
    }


  }
}
