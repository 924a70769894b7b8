/*
 * Builds a replenishment plan for one display depot by finding goods whose stock there has fallen
 * to their fill minimum, sizing the top-up that restores the show quantity, and drawing that
 * amount from stock held in non-display depots. fillShortages loads the fill definitions and the
 * destination inventory into ShortSlot records keyed by goods id. makeFillSlots then uses up each
 * slot's fillQty row by row to produce FillSlot transfers. Afterwards fillSlots holds the
 * transfers sorted for picking, and shortSlots holds goods whose need was not fully met. Both
 * inner classes read the outer session, setting and destDepot, so they only make sense after
 * fillShortages has set them.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FillUpPlan {

  private static final Logger log = LoggerFactory.getLogger(FillUpPlan.class);

  protected Session session;

  /**
   * Loaded once in fillShortages; computeFillQty reads its underAction flag, so it must be set
   * before any slot computes.
   */
  protected GsInventorySetting setting;

  /**
   * The display depot being replenished; every FillSlot reports it as its destination through
   * getDstDepot and getDstName.
   */
  protected Depot destDepot;

  /**
   * Shortage record for one goods in the destination. minQty and showQty come from the fill
   * definition and quantity from the destination inventory. fillQty starts as the top-up need and
   * is later reduced as source stock is allocated.
   */
  public class ShortSlot {

    Long goodsId;

    protected int minQty;

    protected int showQty;

    protected int quantity;

    protected int fillQty;

    private ShortSlot(Long goodsId) {
      this.goodsId = goodsId;
    }

    /**
     * Sets fillQty only when stock is at or below the minimum and the minimum does not exceed the
     * show quantity; otherwise fillQty keeps its prior value, zero for a fresh slot. With
     * underAction a fill needs quantity strictly below minQty; without it quantity equal to minQty
     * also counts. Example: minQty 3, showQty 10, quantity 3 gives no fill with underAction and
     * fillQty 7 without it, while quantity 2 gives 8 either way.
     */
    void computeFillQty() {

      if (setting.underAction) {
        if (minQty <= quantity)
          return;
      } else {
        if (minQty < quantity)
          return;
      }

      // A definition whose minimum exceeds its show quantity never produces a fill.
      if (minQty > showQty)
        return;

      // The top-up brings stock back to showQty, so a negative quantity yields a fill larger than
      // showQty.
      fillQty = showQty - quantity;

    }

    public Goods getGoods() {
      return session.getById(goodsId);
    }

    /**
     * After makeFillSlots this is the unmet remainder, not the original need.
     */
    public int getFillQty() {
      return fillQty;
    }

    @Override
    public String toString() {
      return "ShortDepotSlot min_qty:" + minQty + ", show_qty:" + showQty + ", quantity:" + quantity + ", fill_qty:" + fillQty;
    }

  }

  /**
   * One planned transfer of quantity units of a goods from srcDepot into the shared destDepot;
   * compareTo gives the picking order.
   */
  public class FillSlot implements Comparable<FillSlot> {

    public Depot srcDepot;

    public Long goodsId;

    public int quantity;

    FillSlot(Depot depot, Long goodsId, int quantity) {
      this.srcDepot = depot;
      this.goodsId = goodsId;
      this.quantity = quantity;
    }

    public Depot getSrcDepot() {
      return srcDepot;
    }

    public Depot getDstDepot() {
      return destDepot;
    }

    public Goods getGoods() {
      GoodsStore goodsStore = session.getRelated(Goods.class);
      return goodsStore.findById(goodsId);
    }

    public String getSrcName() {
      return srcDepot.describeLocations(goodsId);
    }

    public String getDstName() {
      return destDepot.describeLocations(goodsId);
    }

    @Override
    public int compareTo(FillSlot that) {
      // Orders by source depot number, then by the number of the first location holding the goods
      // in that depot, and a slot with no location sorts before one that has one. Example: both in
      // depot 2, this at location 5 and that at location 9 gives a negative result.
      int r = this.srcDepot.dpt_number - that.srcDepot.dpt_number;
      if (r != 0)
        return r;
      DepotLocation[] thisLocs = srcDepot.findLocationDepots(this.goodsId);
      DepotLocation[] thatLocs = that.srcDepot.findLocationDepots(that.goodsId);
      if (thisLocs.length == 0 && thatLocs.length == 0)
        return 0;
      if (thisLocs.length > 0 && thatLocs.length > 0)
        return thisLocs[0].dpl_number - thatLocs[0].dpl_number;
      if (thisLocs.length > 0)
        return 1;
      return -1;
    }

  }

  /**
   * Created, filled and sorted by makeFillSlots; null until it runs.
   */
  protected ArrayList<FillSlot> fillSlots;

  public int getFillCount() {
    return fillSlots.size();
  }

  public FillSlot fillSlot(int row) {
    return fillSlots.get(row);
  }

  /**
   * Goods ids in fillSlots order; one id repeats when the same goods is drawn from several source
   * depots.
   */
  public Long[] getFillIds() {
    return new Converter<FillSlot, Long>(Long.class) {
      @Override
      public Long convert(FillSlot slot) {
        return slot.goodsId;
      }
    }.convertArray(fillSlots);
  }

  /**
   * Slots still short after allocation, in shortMap's iteration order.
   */
  protected ArrayList<ShortSlot> shortSlots;

  public int getShortCount() {
    return shortSlots.size();
  }

  public ShortSlot shortSlot(int row) {
    return shortSlots.get(row);
  }

  /**
   * One id per goods here, since shortMap is keyed by goods id.
   */
  public Long[] getShortIds() {
    return new Converter<ShortSlot, Long>(Long.class) {
      @Override
      public Long convert(ShortSlot slot) {
        return slot.goodsId;
      }
    }.convertArray(shortSlots);
  }

  /**
   * 移動元と移動先が（バックルームと）店舗フロアの場合の売り場補充リスト作成
   */
  private FillUpPlan(Session s, Set<Long> dstLocSet) {
    session = s;

    if (log.isTraceEnabled()) {
      log.trace("FillUpCounting... " + dstLocSet.size());
    }

    // 売場ロケから商品リストを作る。
    GoodsLocationStore goodsLocStore = session.getRelated(GoodsLocation.class);
    // Gathers every goods placed at any of the given locations; a goods found at several locations
    // appears once in the id set.
    GoodsLocation goodsLocs[] = goodsLocStore.findByLocationIds(dstLocSet);

    Set<Long> goodsIds = new HashSet<>(goodsLocs.length);
    // 対応する全商品ID

    // 複数の店舗フロアが含まれる可能性があるのだが、
    // イマのところは一つだけ入っているものとする。
    Long depotId = null;

    // The depot comes from the first location and later ones are only checked by assertion, so the
    // location set is expected to be non-empty and to lie in a single depot.
    for (GoodsLocation goodsLoc : goodsLocs) {
      if (log.isTraceEnabled()) {
        log.trace("goodsLoc:" + goodsLoc);
      }
      goodsIds.add(goodsLoc.glc_goods_id);

      // このロケがそのデポに属しているものとする。
      if (depotId == null) {
        depotId = goodsLoc.getDepotLocation().dpl_depot_id;
      } else {
        assert (goodsLoc.getDepotLocation().dpl_depot_id.equals(depotId));
      }
    }

    // No progress reporter is passed, so fillShortages creates its own.
    fillShortages(null, depotId, goodsIds);

  }

  /**
   * The whole computation runs inside the constructor, so the slot getters are ready once it
   * returns.
   */
  public FillUpPlan(ProgressInfo progRoot, Session session, Long depotId, Set<Long> goodsIds) {
    if (progRoot == null)
      progRoot = new ProgressInfo();

    // SQLセッション
    this.session = session;

    // 足りない量を計算する
    fillShortages(progRoot, depotId, goodsIds);
  }

  /**
   * Runs three stages, each weighted one unit of the progress array: fill definitions, destination
   * stock, then source allocation. Later stages work only on shortMap entries made by the first,
   * so only goods in goodsIds that have a displayed fill definition are ever planned.
   */
  private void fillShortages(ProgressInfo progRoot, Long dstDepotId, Set<Long> goodsIds) {
    if (progRoot == null)
      progRoot = new ProgressInfo();

    // 補充先のデポを取得する
    DepotStore depotStore = session.getRelated(Depot.class);
    destDepot = depotStore.findById(dstDepotId);
    assert (destDepot != null);

    // GsInventorySettingを読み込み
    setting = GsInventorySetting.load(session);

    ProgressInfo progArray = progRoot.addChild(null, 3);

    // 店舗ロケーションのフィルミニマムを集計する
    Map<Long, ShortSlot> shortMap = new HashMap<>();

    // フィルミニマム（と現在フィルミニマム）を集計する

    ProgressInfo progDepotFill = progArray.addChild("補充定義取得", 1);
    // The goods id array is passed as the single parameter for the in-list marker, and only
    // definitions flagged for display are read.
    session
        .queryAsync(progDepotFill,
            "select dfl_goods_id,dfl_min_qty,dfl_show_qty from gs_depot_fill DFL"
                + " where dfl_depot_id=" + destDepot.f_id + " and dfl_display=1 and dfl_goods_id in ([)",
            new Object[] { goodsIds.toArray(new Long[0]) }, new QueryResult.RowCallback() {
              @Override
              public void onRow(QueryResult qr) {
                Long goodsId = (Long) qr.getObject(0);
                int minQty = qr.getInt(1);
                int showQty = qr.getInt(2);

                // Each goods is expected once per depot, so the += below acts as plain assignment
                // on a fresh slot.
                assert (!shortMap.containsKey(goodsId));

                ShortSlot goodsSlot = new ShortSlot(goodsId);
                shortMap.put(goodsId, goodsSlot);

                goodsSlot.minQty += minQty;
                goodsSlot.showQty += showQty;
              }
            });
    progDepotFill.done();

    // 対象店舗フロアのデポ在庫数を反映

    Depot depot = session.getById(dstDepotId);

    ProgressInfo progInv = progArray.addChild(depot.dpt_name + "デポ在庫数取得", 1);

    // Starts with every defined goods and drops each one seen in the destination inventory,
    // leaving those that have no inventory row at all.
    Set<Long> zeroGoodsIds = new HashSet<>(shortMap.keySet());

    // Reads the whole destination inventory rather than just the target goods; rows without a slot
    // are skipped below.
    QueryResult qr = session.queryResult("select div_goods_id, div_quantity from gs_depot_inventory"
        + " where div_depot_id=" + dstDepotId);
    try {

      while (qr.next()) {
        progInv.activity();

        Long goodsId = (Long) qr.getObject(0);
        int quantity = qr.getInt(1);

        if (log.isTraceEnabled()) {
          Goods goods = session.getById(goodsId);
          if (goods.gds_code == 71405) {
            log.trace("quantity:" + quantity + "," + shortMap.get(goodsId));
          }
        }

        // Removed before the slot lookup, so the leftover set reflects only goods absent from the
        // inventory.
        zeroGoodsIds.remove(goodsId);

        ShortSlot goodsSlot = shortMap.get(goodsId);
        if (goodsSlot == null)
          continue;
        goodsSlot.quantity = quantity;
        goodsSlot.computeFillQty();
        if (log.isTraceEnabled()) {
          Goods checkGoods = session.getById(goodsId);
          log.trace("goods_id:" + checkGoods.getFullName() + ", " + goodsSlot);
        }
      }

    } finally {
      qr.close();
    }

    // 送り先データすら無いものは０扱い
    for (Long goodsId : zeroGoodsIds) {
      // Goods missing from the destination inventory count as zero stock and so fill to their full
      // showQty when the minimum allows.
      ShortSlot goodsSlot = shortMap.get(goodsId);
      goodsSlot.quantity = 0;
      goodsSlot.computeFillQty();
    }

    progInv.done();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 非表示（＝バックルーム）デポの在庫数を取得する
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ProgressInfo progBr = progArray.addChild("非展示デポ在庫数取得", 1);

    // 店舗インベントリから補充可能数を取得する
    makeFillSlots(progBr, session, shortMap);

    // 補充数計算終わったよ
    progRoot.done();
  }

  /**
   * 商品ごとの補充数を計算する
   */
  private void makeFillSlots(ProgressInfo progRoot, Session session, final Map<Long, ShortSlot> shortMap) {

    // 進捗
    if (progRoot == null)
      progRoot = new ProgressInfo();

    if (log.isTraceEnabled())
      log.trace("makeFillSlots");

    // ここで充当計算
    fillSlots = new ArrayList<>();

    DepotStore depotStore = session.getRelated(Depot.class);

    // Live key view of shortMap, limiting the query to goods that have a slot.
    Set<Long> goodsIds = shortMap.keySet();

    // Reads positive stock of those goods held in non-display depots; rows are applied greedily in
    // arrival order, so depots read earlier supply first.
    session.queryAsync(progRoot,
        "select I.div_depot_id,I.div_goods_id,I.div_quantity" + " from gs_depot_inventory I"
            + " left outer join gs_depot D on D.f_id=I.div_depot_id"
            + " where D.dpt_display=0 and I.div_quantity > 0 and I.div_goods_id in ([)",
        new Object[] { goodsIds.toArray(new Long[0]) }, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult qr) {
            Long depotId = (Long) qr.getObject(0);
            Long goodsId = (Long) qr.getObject(1);
            int quantity = qr.getInt(2);

            final ShortSlot goodsSlot = shortMap.get(goodsId);
            if (goodsSlot == null) {
              // 補充対象でない商品
              return;
            }

            // Covers both slots that were never short and slots already fully supplied by earlier
            // rows.
            if (goodsSlot.fillQty <= 0) {
              // もう数量に達しているようだよ
              return;
            }

            // 満たす必要のある数量との小さい方
            int fillQty = Math.min(goodsSlot.fillQty, quantity);
            // Allocation takes the smaller of the remaining need and this depot's stock. Example:
            // need 7, depot A holds 4 and depot B holds 5, so A gives 4 leaving 3, B gives 3
            // leaving 0, and any later rows are skipped.
            if (fillQty <= 0)
              return;

            // 充当した分だけ不足数を減らす
            goodsSlot.fillQty -= fillQty;

            FillSlot fillSlot = new FillSlot(depotStore.findById(depotId), goodsId, fillQty);
            fillSlots.add(fillSlot);
          }
        });
    // Sorting after all rows are in replaces arrival order with the compareTo picking order.
    Collections.sort(fillSlots);

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 残りの商品在庫情報を残りものリストへ
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    // 残りもののリスト
    shortSlots = new ArrayList<>();

    // 残りものリストを作る
    for (ShortSlot slot : shortMap.values()) {
      // Slots never short stay at 0 and fully supplied ones reach 0, so only unmet shortages are
      // kept.
      if (slot.fillQty <= 0)
        continue;

      // 残りリストに登録
      shortSlots.add(slot);
    }

    if (log.isTraceEnabled())
      log.trace("shortList " + shortSlots.size());

    progRoot.done();
  }

}
