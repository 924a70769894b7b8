/*
 * Keeps one row per goods item with its current stock quantity and moving-average unit costs
 * (body, tax, carfare), along with the store that reads, saves and rebuilds those rows. Stock
 * changes go through the model methods: addWithCosts re-averages unit costs when stock is
 * received, while appendQuantity and scaleQuantity change only the quantity. The store's save
 * replaces any existing row for the same goods. resetGoodsInventory rebuilds quantities from
 * summed depot inventory and creates missing rows priced from the goods' standard purchase and
 * carfare prices. The read helpers return zero quantity or an empty PriceSet when a goods item has
 * no row.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 商品ごとの現在庫と、入荷時単価。
 *
 */
@Table2(
    strategy=CacheMode.SECONDARY_IS_CACHE, tableName="gs_goods_inventory",
    entityType=GoodsInventory.GoodsInventoryStore.class,
    sequence="giv"
)
public class GoodsInventory extends Record {

  private static final Logger log = LoggerFactory.getLogger(GoodsInventory.class);

  /**
   * Store for the table; every lookup is keyed on giv_goods_id, which is declared unique, so each
   * goods item maps to at most one row.
   */
  public static class GoodsInventoryStore extends Store<GoodsInventory> {

    public GoodsInventoryStore(Session s, TableMapping m) {super(s, m);}

    @Override
    public boolean save(Object sender, GoodsInventory rec) {
      // Because giv_goods_id is declared unique, another existing row for the same goods is
      // deleted first so that rec takes its place.
      GoodsInventory oldRec = findByGoodsId(rec.giv_goods_id);
      // 該当なければ、あるいはそれ自身なら、単に保存
      if (oldRec == null || oldRec.f_id.equals(rec.f_id)) return super.save(sender, rec);

      // 該当があれば、削除してから保存し、コミットしておく
      Transaction transaction = session.setSavePoint();
      // The finally block runs on every exit, including the false return after a failed save and
      // any exception, so rollback is always called after the delete; commit is reached only when
      // both the delete and the save went through.
      try { // ロールバックを強制的に行うようにする
        oldRec.delete(null);
        if (!super.save(sender, rec)) return false;
        transaction.commit();
      } finally {
        transaction.rollback();
      }
      return true;
    }

    /**
     * 商品の単価を取得する
     * @param goodsId 商品ID
     * @return 単価
     */
    public PriceSet getUnitCost(Long goodsId) {
      // A goods item without a row yields an empty PriceSet rather than null, so callers can read
      // costs for goods that were never received.
      GoodsInventory goodsInv = findByGoodsId(goodsId);
      if (goodsInv == null) return new PriceSet();
      return goodsInv.getUnitCost();
    }

    /**
     * 商品の在庫数量を取得する
     * @param goodsId 商品ID
     * @return 在庫数量。レコードがなければ0
     */
    public GsQuantity getQuantity(Long goodsId) {
      GoodsInventory rec = findByGoodsId(goodsId);
      if (rec == null) return GsQuantity.ZERO;
      return rec.giv_quantity;
    }

    /**
     * goodsIdに該当するレコードを取得
     * @param goodsId
     * @return goodsIdに該当するレコード。ない場合、新規登録された状態。まだdbに登録されてはいない
     */
    public GoodsInventory getOrCreate(Long goodsId) {
      GoodsInventory rec = findByGoodsId(goodsId);
      if (rec != null) return rec;

      // The record exists only in memory; the caller must save it, and that save goes through save
      // above.
      rec = newRecord();
      rec.giv_goods_id = goodsId;
      return rec;
    }

    /**
     * 商品IDから、該当する在庫情報を得る
     * @param goodsId 商品ID
     * @return 在庫情報
     */
    public GoodsInventory findByGoodsId(Long goodsId) {
      // Callers treat a null result as "no row"; the unique goods ID column keeps the match to a
      // single row.
      return findOne("giv_goods_id="+goodsId);
    }

    /**
     * 在庫数>0の商品ＩＤを列挙する。
     * @return 在庫数が>0の商品ID集合
     */
    public Set<Long> listGoodsIds() {
      // Rows with zero or negative quantity are left out, so goods that are out of stock or
      // oversold are not listed.
      return new HashSet<>(Arrays.asList(session.queryArray(Long.class, "select giv_goods_id from gs_goods_inventory where giv_quantity>0")));
    }


    /**
     * 商品のId => 在庫情報のMapを得る。
     * @param ids 取得する商品・在庫のId集合。レコードのないものは在庫が0
     * @return Id -> 在庫のMap
     */
    public Map<Long, GsQuantity> getQuantityMap(Set<Long> ids) {
      // A copy of ids tracks which goods got no row, leaving the caller's set unchanged; e.g. ids
      // {1,2,3} with rows only for 1 and 3 ends with goodsIds {2}, which is then mapped to ZERO.
      Set<Long> goodsIds = new HashSet<>(ids);
      Map<Long, GsQuantity> result = new HashMap<>(goodsIds.size());
      session.queryAsync(null, "select giv_goods_id,giv_quantity from gs_goods_inventory where giv_goods_id in ([)", new Object[]{ids.toArray(new Long[0])},
          new QueryResult.RowCallback() {
            @Override
            public void onRow(QueryResult qr) {
              Long goodsId = (Long)qr.getObject(0);
              GsQuantity quantity = new GsQuantity(qr.getNumber(1));
              result.put(goodsId, quantity);
              goodsIds.remove(goodsId); // 取得できたものは除外する
            }
          });
      // 取得できなかった商品IDは0をセットしておく
      for (Long goodsId: goodsIds) {
        result.put(goodsId, GsQuantity.ZERO);
      }
      return result;
    }

    /**
     * 指定商品の商品在庫をリセットする
     */
    public void resetGoods(Long goodsId) {
      Set<Long> set = new HashSet<>(1);
      set.add(goodsId);
      resetGoodsInventory(null, set);
    }

    /**
     * Rebuilds quantities from the depot inventory table: quantities are summed per goods,
     * existing rows are overwritten with that sum (or zero), and goods that have depot stock but
     * no row get a new row. A null goodsIds covers every goods item; otherwise only the listed
     * ones are processed. Progress is split into three child steps.
     */
    public void resetGoodsInventory(ProgressInfo progRoot, Set<Long> goodsIds) {
      // A throwaway ProgressInfo lets the rest of the method report progress unconditionally when
      // the caller passes none.
      if (progRoot == null) progRoot = new ProgressInfo();
      ProgressInfo progArray = progRoot.addChild(null, 3);

      if (log.isTraceEnabled()) log.trace("resetGoodsInventory");
      Map<Long, GsQuantity> depotQtyMap = new HashMap<>();

      ProgressInfo counter = progArray.addChild("商品/数量マップ作成", 1);

      // 拠点ごとの数量マップを作成する

      DepotInventory.DepotInventoryStore depotStore = (DepotInventory.DepotInventoryStore)session.getRelated(DepotInventory.class);

      // The sum is taken over all depots for every goods item; the goodsIds filter is applied in
      // the loop, so counter.activity still runs for every row.
      QueryResult qr = session.queryResult("select div_goods_id,sum(div_quantity) from gs_depot_inventory group by div_goods_id");
      try {

        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          counter.activity();
          // 商品が指定されていればそれ以外は除外
          if (goodsIds != null && !goodsIds.contains(goodsId)) continue;

          GsQuantity quantity = new GsQuantity(qr.getNumber(1));
          depotQtyMap.put(goodsId, quantity);
        }
      } finally {qr.close();}

      counter.done();

      if (log.isTraceEnabled()) log.trace(" depotQtyMap " + depotQtyMap.size());


      // 商品在庫レコードのIDを取得する。商品を指定された場合は、その商品のレコードのみを取得する。
      Long[] ids;
      // 商品が未指定の場合は、商品在庫レーコードを全て取得
      if (goodsIds == null)
        ids = session.queryArray(Long.class, "select f_id from gs_goods_inventory");
      // 商品が指定された場合は、商品在庫レーコードを該当商品に限定して取得
      else  {
        // Only record IDs whose goods are in goodsIds are collected, one per returned row.
        ArrayList<Long> idList = new ArrayList<>();

        session.queryAsync(null, "select f_id from gs_goods_inventory where giv_goods_id in ([)", new Object[]{goodsIds.toArray(new Long[0])},
            new QueryResult.RowCallback() {
              @Override
              public void onRow(QueryResult qr) {
                Long id = (Long)qr.getObject(0);
                idList.add(id);
              }
            });
          ids = idList.toArray(new Long[0]);
      }

      if (log.isTraceEnabled()) log.trace(" goodsInventory ids " + ids.length);

      ProgressInfo counter1 = progArray.addChild("レコード数量修正", ids.length);

      // 商品在庫レコードごとの数量を修正
      for (Long id: ids) {
        if (log.isTraceEnabled()) log.trace("Modifying " + id);
        counter1.inc();
        // Each record's depot sum is removed from the map, so after this loop the map holds only
        // goods that have depot stock but no goods inventory row.
        GoodsInventory goodsInventory = getRecord(id);
        GsQuantity locQty = depotQtyMap.remove(goodsInventory.giv_goods_id);
        // A record whose goods has no depot inventory rows at all is set to zero stock.
        if (locQty == null) locQty = GsQuantity.ZERO;

        if (goodsInventory.giv_quantity == locQty) continue;

        // Only the quantity is overwritten; the averaged unit costs stay as they were.
        goodsInventory.giv_quantity = locQty;
        goodsInventory.write(null);
      }

      counter1.done();

      // Leftover entries need new rows; e.g. depot sums {10:5, 11:2} with an existing row only for
      // goods 10 leave {11:2}, so one row for goods 11 with quantity 2 is inserted.
      if (depotQtyMap.size() > 0) {
        if (log.isTraceEnabled()) log.trace(" unprocessed locQtyMap " + depotQtyMap.size());

        EDate today = new EDate();
        // Consumption tax data is loaded from the session before the price lookups below.
        GsConsumptionTax.loadFromSession(session);
        PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao)session.getRelated(PriceSlot.class);

        ProgressInfo counter2 = progArray.addChild("新規数量レコード", depotQtyMap.size());

        for (Long goodsId: depotQtyMap.keySet()) {
          counter2.inc();
          Goods goods = session.getById(goodsId);
          GsQuantity locQty = depotQtyMap.get(goodsId);
          // Costs for new rows come from the goods' standard purchase price as of today, split
          // into body and tax, plus the total of its carfare price.
          Price bodyPrice = priceStore.valueOfKind(goods, PriceKind.StdPurchase, today);
          GsPrice carfare = priceStore.valueOfKind(goods, PriceKind.Carfare, today).getTotal();
          GoodsInventory goodsInv = newRecord();
          goodsInv.giv_goods_id = goodsId;
          goodsInv.giv_quantity = locQty;
          goodsInv.giv_body_price = bodyPrice.getBody();
          goodsInv.giv_tax_price = bodyPrice.getTax();
          goodsInv.giv_carfare = carfare;
          goodsInv.insert(null);
        }
        counter2.done();
      }

      progRoot.done();
    }

    /**
     * 商品IDから、その商品の商品在庫レコードがあれば削除
     */
    public void deleteByGoodsId(Object sender, Long goodsId) {
      String condition = "giv_goods_id="+goodsId;
      // getWhere returns every matching row and each is deleted on its own; when no row matches,
      // nothing happens.
      for (GoodsInventory rec: getWhere(null, condition)) rec.delete(null);
    }

    /**
     * 商品在庫に関するMapを作成する。
     * @param progRoot 進行状況表示
     * @param goodsSet 商品のId集合。null可。nullの場合は登録されている全部
     * @return 商品-> 在庫数のMap
     */
    public Map<Long, GsQuantity> loadQuantityMap(ProgressInfo progRoot, Set<Long> goodsSet) {

      if (progRoot == null) progRoot = new ProgressInfo();

      Map<Long, GsQuantity> map = new HashMap<>();

      // With goodsSet null the where clause is omitted and every row is returned. Unlike
      // getQuantityMap, goods without a row are absent from the map rather than mapped to zero.
      String sql = "select giv_goods_id,giv_quantity from gs_goods_inventory";
      Long[] goodsArray = null;
      if (goodsSet != null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        sql = sql + " where giv_goods_id in ([)";
      }
      session.queryAsync(progRoot, sql, new Object[] {goodsArray}, new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long goodsId = (Long)qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getNumber(1));
          map.put(goodsId, quantity);
        }
      });
      progRoot.done();

      return map;
    }
  }

  /**
   * Declared unique: save and every store lookup assume at most one row per goods item.
   */
  @Column(references=Goods.class, label="商品ID", unique=true)
  public Long giv_goods_id;

  /**
   * May go negative, because scaleQuantity subtracts without a floor; addWithCosts handles
   * negative stock separately.
   */
  @Column(label="在庫数量", type=Double.class)
  public GsQuantity giv_quantity = GsQuantity.ZERO;

  /**
   * Per-unit averages, not totals; addWithCosts recomputes all three and getUnitCost returns them
   * together.
   */
  @Column(label="本体仕入平均額", type=Double.class)
  public GsPrice giv_body_price = GsPrice.ZERO;

  @Column(label="本体分平均税額", type=Double.class)
  public GsPrice giv_tax_price = GsPrice.ZERO;

  @Column(label="税込運賃平均額", type=Double.class)
  public GsPrice giv_carfare = GsPrice.ZERO;

  ////////////////////////////////////////////////////////////////////////////////
  //
  // モデルメソッド
  //
  ////////////////////////////////////////////////////////////////////////////////

  public Goods getGoods() {return (Goods)findById(giv_goods_id);}

  public PriceSet getUnitCost() {
    return new PriceSet(giv_body_price, giv_tax_price, giv_carfare);
  }

  /**
   * 在庫数を加算する。単価変更なし。
   */
  public void appendQuantity(GsQuantity quantity) {
    // Checked only when assertions are enabled; unit costs are left unchanged, so the added units
    // take on the current average.
    assert(quantity.isPositive());
    if (log.isTraceEnabled()) log.trace("append "+quantity);
    giv_quantity = giv_quantity.add(quantity);
  }

  /**
   * 在庫補充をする。単価も計算し直す。
   * @param quantity 与えられた数量
   * @param unitCost 与えられた単価
   */
  public void addWithUnitCost(GsQuantity quantity, PriceSet unitCost) {
    addWithCosts(quantity, unitCost.bodyPrice, unitCost.taxPrice, unitCost.carfare);
  }

  /**
   * Receives stock and updates the unit costs as averages weighted by quantity.
   */
  public void addWithCosts(GsQuantity quantity, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
    assert(quantity.compareTo(GsQuantity.ZERO) > 0);

    // ひとまず金額算出
    if (giv_quantity.isNegative()) {

      // When stock was negative, the old averages are dropped and the incoming costs become the
      // new unit costs; e.g. quantity -3 plus 5 gives 2 at the incoming prices.
      giv_quantity = giv_quantity.add(quantity);
      giv_body_price = bodyPrice;
      giv_tax_price = taxPrice;
      giv_carfare = carfare;
    } else {
      // Each total is the old average times the old quantity plus the new cost times the added
      // quantity; e.g. 10 units at 100 plus 5 at 130 gives a body total of 1650, which is then
      // divided by the new quantity 15 for an average of 110. Zero stock also lands here and
      // simply yields the incoming costs.
      GsPrice totalBody = giv_body_price.multiplyBy(giv_quantity).add(bodyPrice.multiplyBy(quantity));
      GsPrice totalTax = giv_tax_price.multiplyBy(giv_quantity).add(taxPrice.multiplyBy(quantity));
      GsPrice totalCarfare = giv_carfare.multiplyBy(giv_quantity).add(carfare.multiplyBy(quantity));

      // 数量を加算し、平均単価を求める
      giv_quantity = giv_quantity.add(quantity);

      // The divisor is the updated quantity, which is positive whenever the asserted precondition
      // holds, because the old quantity was at least zero in this branch.
      giv_body_price = totalBody.divideBy(giv_quantity);
      giv_tax_price = totalTax.divideBy(giv_quantity);
      giv_carfare = totalCarfare.divideBy(giv_quantity);
    }

  }

  /**
   * 在庫数から与えられた数量を減じる。
   * @param num 減じる数量
   */
  public void scaleQuantity(int num) {
    // Subtracts with no lower bound, so the quantity can drop below zero.
    giv_quantity = giv_quantity.subtract(num);
  }


}
