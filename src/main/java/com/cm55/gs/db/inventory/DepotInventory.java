/*
 * Stores how much of one goods is held in one depot, keyed by the depot id and goods id pair. The
 * nested store adds lookups and changes by that pair. setQuantity treats zero as "no row", and it
 * recalculates the goods' overall inventory after every change. save replaces any existing row for
 * the same pair within a transaction. loadQuantities reads one depot's quantities in bulk into a
 * map keyed by goods id.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * デポ内商品在庫です。
 */
@Table2(strategy=CacheMode.SECONDARY_IS_CACHE,tableName="gs_depot_inventory", sequence="div", primaryKey="0:div_depot_id,div_goods_id",  entityType=DepotInventory.DepotInventoryStore.class)
public class DepotInventory extends Record {

  @Column(schema="デポ", refClass=Depot.class)
  public Long div_depot_id;

  @Column(schema="商品", refClass=Goods.class)
  public Long div_goods_id;

  /**
   * The column type is Double, which is why loadQuantities reads it with getDouble and wraps the
   * value.
   */
  @Column(schema="在庫数量", type=Double.class)
  public GsQuantity div_quantity;

  public Depot getDepot() {
    DepotStore depotStore = getSession().getRelated(Depot.class);
    return depotStore.findById(div_depot_id);
  }

  public Goods getGoods() {
    GoodsStore store = getSession().getRelated(Goods.class);
    return store.findById(div_goods_id);
  }

  @Override
  public String toString() {
    return "depot_id:"+div_depot_id+", goods_id:"+div_goods_id+", quantity:"+div_quantity;
  }

  public static class DepotInventoryStore extends Store<DepotInventory> {

    public DepotInventoryStore(Session session, TableMapping tm) {
      super(session, tm);
    }

    /**
     * レコードを保存する。
     * キーが一致する別の既存レコードがあれば、それを削除してから新規レコードを保存する
     */
    @Override
    public boolean save(Object sender, DepotInventory rec) {
      // The old row is deleted before the new one is saved. If super.save returns false, the
      // method returns before the commit, and the finally rollback runs without a commit.
      DepotInventory oldRec = find(rec.div_depot_id, rec.div_goods_id);
      if (oldRec == null || oldRec.f_id.equals(rec.f_id)) return super.save(sender, rec);
      Transaction savept = session.setSavePoint();
      try {
        oldRec.delete(null);
        if (!super.save(sender, rec)) return false;
        savept.commit();
      } finally {
        savept.rollback();
      }
      return true;
    }

    // 在庫数設定。該当レコードがなければ新規作成し、あればそのレコードを更新。数量ゼロの場合はレコード自体を削除。
    public void setQuantity(Long depotId, Long goodsId, GsQuantity quantity) {
      // A negative quantity throws before anything changes. Zero deletes the row if one exists,
      // and a positive quantity creates the row or updates it.
      if (quantity.isNegative()) throw new IllegalArgumentException();
      if (quantity.isZero()) {
        DepotInventory depotInv = find(depotId, goodsId);
        if (depotInv != null) {
          depotInv.delete(null);
        }
      } else {
        DepotInventory depotInv = getOrCreate(depotId, goodsId);
        depotInv.div_quantity = quantity;
        depotInv.write(null);
      }
      GoodsInventoryStore goodsInvStore = session.getRelated(GoodsInventory.class);
      // This runs on every call, including a zero quantity for a pair that had no row.
      goodsInvStore.resetGoods(goodsId);
    }

    // 在庫数取得。該当レコードがなければ0を返す。
    public GsQuantity getQuantity(Long depotId, Long goodsId) {
      DepotInventory inv = find(depotId, goodsId);
      // An absent row reads as zero, which matches setQuantity storing zero as no row.
      if (inv == null) return GsQuantity.ZERO;
      return inv.div_quantity;
    }

    /**
     * A newly made record is not written here. It starts at zero, and the caller must write it.
     */
    public DepotInventory getOrCreate(Long depotId, Long goodsId) {
      DepotInventory rec = find(depotId, goodsId);
      if (rec != null) return rec;
      rec = newRecord();
      rec.div_depot_id = depotId;
      rec.div_goods_id = goodsId;
      rec.div_quantity = GsQuantity.ZERO;
      return rec;
    }

    /**
     * デポ、商品の組がユニークであるという気持ち
     */
    public DepotInventory find(Long depotId, Long goodsId) {
      // findOne returns the single row for the pair. Uniqueness rests on the depot/goods primary
      // key declared in @Table2.
      return findOne(
          "div_depot_id="+depotId+" and "+
          "div_goods_id="+goodsId
          );
    }

    /**
     * 指定商品のデポ在庫レコードを削除する
     */
    public void deleteByGoods(Object sender, Long goodsId) {
      // Each row is deleted through its record, and the goods total is not reset here, unlike in
      // setQuantity.
      for (DepotInventory rec: getWhere(null, "div_goods_id="+goodsId)) {
        rec.delete(null);
      }
    }

    /**
     * デポ内商品数量をロードする
     * @param progRoot 進捗報告
     * @param depotId 対象デポID
     * @param goodsSet 対象商品IDの集合。nullであれば全部
     * @return 商品IDから数量へのマップ
     */
    public Map<Long,GsQuantity> loadQuantities(ProgressInfo progRoot,Long depotId,Set<Long>goodsSet) {
      if (progRoot==null) progRoot = new ProgressInfo();
      Map<Long,GsQuantity>map = new HashMap<>();

      String sql = "select div_goods_id,div_quantity from gs_depot_inventory";
      Long[] goodsArray = null;
      Where where = new Where();
      where.andWhere("div_depot_id="+depotId);
      if (goodsSet!=null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        where.andWhere("div_goods_id in ([)");
      }
      session.queryAsync(progRoot, sql + where, new Object[] {goodsArray}, new RowCallback() {
        public void onRow(QueryResult qr) {
          Long goodsId = (Long) qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          // If the same goods id appears on more than one row, the later row's quantity overwrites
          // the earlier one in the map.
          map.put(goodsId,quantity);
        }
      });
      progRoot.done();
      return map;
    }

  }

}
