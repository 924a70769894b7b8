/*
 * Keeps stock allocations: each row reserves a quantity of one goods item at a depot, and
 * optionally a depot location, for either a customer trade goods line or a supplier return line.
 * The record resolves its related rows through the session. The nested store creates allocations,
 * totals them per goods item and draws them down. extractStockAlloc and cancelAllocation lower row
 * quantities and delete a row once it reaches zero, so the rows they leave behind hold nonzero
 * amounts.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 在庫引き当て。
 *
 */
@Table2(tableName="gs_stock_alloc", entityType=InventoryAllocation.InventoryAllocationStore.class, schema="顧客取引商品あるいは仕入先返品商品についての在庫引き当て。", sequence="sal")
public class InventoryAllocation extends Record {

  private static final Logger log = LoggerFactory.getLogger(InventoryAllocation.class);

  /**
   * Declared unique when set, so a customer trade goods line has at most one allocation row
   * through this column; findOne in cancelAllocation relies on that.
   */
  @Column(references=CustomerTradeGoods.class, comment="顧客取引によって引当された場合の顧客取引商品ID", nullable=true, unique=true)
  public Long sal_cust_trade_goods_id;

  /**
   * Also unique when set; the shown creation methods fill only the customer trade goods link and
   * leave this one null.
   */
  @Column(references=SuppOrderGoods.class, comment="返品申請によって引当された場合の発注（返品）伝票商品ID", nullable=true, unique=true)
  public Long sal_supp_order_goods_id;

  @Column(references=Depot.class, comment="引当を行うデポのID")
  public Long sal_depot_id;

  /** 在庫の保管場所番号、未指定でもよい */
  @Column(references=DepotLocation.class, comment="引当を行うデポロケーションのID、未指定でもよい", nullable=true)
  public Long sal_depot_loc_id;

  @Column(references=Goods.class, comment="引当商品ID")
  public Long sal_goods_id;

  @Column(comment="引当商品商品数量", type=Double.class)
  public GsQuantity sal_quantity;

  @Override
  public String toString() {
    // Reads the depot and goods parents through tParent (goods twice) on every call, then joins
    // their name, code and full name with the quantity.
    return
      getDepot().dpt_name + "," + getGoods().gds_code + ":" + getGoods().getFullName()
      + "," + sal_quantity;
  }

  public Goods getGoods() {
    return findById(sal_goods_id);
  }

  public Depot getDepot() {
    return findById(sal_depot_id);
  }

  public DepotLocation getDepotLoc() {
    return findById(sal_depot_loc_id);
  }

  public CustomerTradeGoods getCustTradeGoods() {
    // Returns null without touching the session when no trade goods line is linked; otherwise it
    // looks the line up through the store the session relates to CustomerTradeGoods.
    if (sal_cust_trade_goods_id == null) return null;
    CustomerTradeGoods.CustomerTradeGoodsStore tradeGoods = (CustomerTradeGoods.CustomerTradeGoodsStore) getSession().getRelated(CustomerTradeGoods.class);
    return tradeGoods.findById(sal_cust_trade_goods_id);
  }

  public SuppOrderGoods getSuppOrderGoods() {
    // Same pattern as getCustTradeGoods: null link gives null, otherwise it does a lookup through
    // the related SuppOrderGoods store.
    if (sal_supp_order_goods_id == null) return null;
    SuppOrderGoods.Store suppOrderGoodsStore = (SuppOrderGoods.Store)getSession().getRelated(SuppOrderGoods.class);
    return suppOrderGoodsStore.findById(sal_supp_order_goods_id);
  }

  public String getDepotLabel() {
    DepotLocation depotLocation = getDepotLoc();
    // The location's full number wins; a row with a depot but a null sal_depot_loc_id is labelled
    // with the depot's own text.
    if (depotLocation != null) return depotLocation.getFullNumber();
    else return getDepot().toString();
  }

  /**
   * 抜き取り情報。
   * この情報により、同じ商品でもデポが違う、あるいは保管場所が違う場合、倉庫移動ができることを意味している。
   *
   */
  public static class Extraction {
    /**
     * Amount taken from one allocation row, paired with that row's depot and location so the
     * caller knows where the goods came from.
     */
    public GsQuantity quantity;
    public Long depotId;
    public Long depotLocId;
  }

  /**
   * Store bound to gs_stock_alloc by the Table2 annotation; its lookups build where clauses by
   * joining the id straight into the text.
   */
  public static class InventoryAllocationStore extends Store<InventoryAllocation>{

    public InventoryAllocationStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * 商品のもつ引き当てを全て得る
     * @param goodsId 商品ID
     * @return すべての引き当てのリスト
     */
    public InventoryAllocation[] findByGoods(Long goodsId) {
      return this.getWhere(null, "sal_goods_id=" + goodsId);
    }

    /**
     * ある商品集合のもつ引当を得る。
     */
    public Map<Long, GsQuantity> queryQuantityByGoods(ProgressInfo _progRoot, final Set<Long>_goodsSet) {

      // A missing progress object is replaced so the done call at the end always has a target.
      ProgressInfo progRoot = _progRoot == null ? new ProgressInfo() : _progRoot;

      Set<Long> goodsSet = _goodsSet == null ? null : new HashSet<Long>(_goodsSet);
      if (goodsSet != null) {
        Set<Long>availIds = session.querySet("select sal_goods_id from gs_stock_alloc group by sal_goods_id");
        goodsSet.retainAll(availIds);
        if (goodsSet.size() == availIds.size()) goodsSet = null; // もし全て一致しているのであれば指定なしと判定してもよい
      }

      // Each result row gives one goods id and the sum of its allocated quantities, stored as a
      // GsQuantity; a goods id with no allocation rows gets no entry.
      final Map<Long, GsQuantity>map = new HashMap<>();
      String sql = "select sal_goods_id,sum(sal_quantity) from gs_stock_alloc";
      Long [] goodsArray = null;
      if (goodsSet != null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        sql += " where sal_goods_id in ([)";
      }
      sql += " group by sal_goods_id";
      // The callback fills the map as rows arrive, which is why map is final.
      session.queryAsync(progRoot, sql, new Object[] {goodsArray},new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long goodsId = (Long)qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          map.put(goodsId, quantity);
        }
      });
      progRoot.done();
      return map;
    }

    /**
     * ある取引商品のもつ引当を得る
     */
    public InventoryAllocation [] findByCustTradeGoods(Long custTradeGoodsId) {
      return this.getWhere(null, "sal_cust_trade_goods_id=" + custTradeGoodsId);
    }

    /**
     * ある仕入先返品商品のもつ引当を得る
     */
    public InventoryAllocation [] findBySuppOrderGoods(Long suppOrderGoodsId) {
      return this.getWhere(null, "sal_supp_order_goods_id=" + suppOrderGoodsId);
    }

    /** 取引商品にもとづいて、取引商品に対し引き当てをする */
    public InventoryAllocation createFromTradeGoods(CustomerTradeGoods tradeGoods, Long depot_id) {

      // 取引商品に残っている未出荷商品数量と数量が同じになるように引き当てする
      InventoryAllocation rec = newRecord();
      // Allocates the trade line's full ctg_quantity at the given depot, with no location and no
      // supplier link, and inserts it at once.
      rec.sal_cust_trade_goods_id = tradeGoods.f_id;
      rec.sal_depot_id = depot_id;
      rec.sal_goods_id = tradeGoods.ctg_goods_id;
      rec.sal_quantity = tradeGoods.ctg_quantity;
      rec.insert(null);

      return rec;
    }

    /**
     * 商品の引き当て在庫の中から指定された数量を抜き取ることを試みる。
     *
     * 在庫が不足しているからと言って例外を発することはなく、抜き取れただけを返す。
     *
     * @param tradeGoodsId 取引商品ID
     * @param quantity 数量
     * @return 抜き取り情報の配列
     */
    public Extraction [] extractStockAlloc(Long trace_id, Long tradeGoodsId, GsQuantity quantity) {
      if (log.isTraceEnabled()) log.trace("extractStockAlloc " + quantity);

      // 商品の在庫をすべて取得する
      InventoryAllocation[]stocks = getWhere(null, "sal_cust_trade_goods_id=" + tradeGoodsId);

      // ３．商品の在庫の１つから指定数量Ｍを引き当てることにして、残りＭをここで算出する
      ArrayList<Extraction>extList = new ArrayList<Extraction>();
      // Walks every allocation of the trade line and takes min(remaining, row quantity) from each.
      // Example: asking 5 against rows of 3 and 4 takes 3 (first row deleted, 2 left), then 2
      // (second row written back as 2), giving extractions of 3 and 2.
      for (InventoryAllocation alloc: stocks) {

        if (log.isTraceEnabled()) log.trace(" alloc " + alloc);

        // 在庫から差し引く数量を算出する。（指定されたMが在庫よりも低いかもしれないのと、Mそのもの）
        GsQuantity subQuantity = quantity.min(alloc.sal_quantity);

        // Ｍを在庫に当たって差し引く
        alloc.sal_quantity = alloc.sal_quantity.subtract(subQuantity);
        // A row brought to zero is deleted rather than kept, so later lookups never see an empty
        // allocation left by this method.
        if (alloc.sal_quantity.isZero()) alloc.delete(null);
        else alloc.write(null);

        // 残り数の計算
        quantity = quantity.subtract(subQuantity);

        // 抜き取り情報
        Extraction exatraction = new Extraction();
        // Depot and location come from the row the amount was taken from, so each extraction tells
        // the caller its source.
        exatraction.depotId = alloc.sal_depot_id;
        exatraction.depotLocId = alloc.sal_depot_loc_id;
        exatraction.quantity = subQuantity;
        extList.add(exatraction);

      }

      // この時点ではＭはゼロになっているはず。なっていなければおかしい
      if (log.isTraceEnabled()) log.trace("quantity? " + quantity);
      assert quantity.isZero();

      return extList.toArray(new Extraction[0]);
    }

    /** 取引商品に対し、指定デポ・ロケーションで指定数量を引き当てる */
    public void allocate(
        long trace_id, Long tradeGoodsId, GsQuantity quantity, Long depotId, Long depotLocId)
    {
      // A zero request creates no row, which keeps stored allocations nonzero.
      if (quantity.isZero()) return;
      CustomerTradeGoods tradeGoods = session.getById(tradeGoodsId);
      assert(quantity.isNonZero());
      // The amount may not exceed the trade line's ctg_quantity. For example, allocating 3 of a
      // 5-unit line passes, while 6 fails when assertions are enabled.
      assert(quantity.compareTo(tradeGoods.ctg_quantity) <= 0);
      // Unlike createFromTradeGoods, this records a depot location and an amount chosen by the
      // caller.
      InventoryAllocation rec = newRecord();
      rec.sal_cust_trade_goods_id = tradeGoods.f_id;
      rec.sal_depot_id = depotId;
      rec.sal_depot_loc_id = depotLocId;
      rec.sal_goods_id = tradeGoods.ctg_goods_id;
      rec.sal_quantity = quantity;
      rec.insert(null);
    }

    public void cancelAllocation(Long tradeGoodsId, GsQuantity cancel) {
      // Looks up the single allocation of the trade line; the asserts require 0 < cancel <= its
      // quantity. Example: cancelling 2 of 5 writes 3 back, and cancelling 5 deletes the row.
      InventoryAllocation rec = findOne("sal_cust_trade_goods_id=" + tradeGoodsId);
      assert(rec != null);
      assert(GsQuantity.ZERO.compareTo(cancel) < 0);
      assert(cancel.compareTo(rec.sal_quantity) <= 0);

      rec.sal_quantity = rec.sal_quantity.subtract(cancel);
      if (rec.sal_quantity.isZero()) rec.delete(null);
      else rec.write(null);
    }
  }
}
