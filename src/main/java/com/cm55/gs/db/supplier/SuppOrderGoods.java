/*
 * Maps one line of a supplier order (goods, original and adjusted price and quantity, and the
 * quantity already done) to a table row, and derives money totals, progress marks and linked
 * records from it. Linked records are looked up through getSession() stores, so the record must be
 * attached to a session. The nested Store builds SQL to find lines by order, order group, goods or
 * supplier. Most of its queries keep only lines whose parent order is in PROCESSING status and
 * whose adjusted quantity still exceeds the done quantity, which is the same pending amount that
 * getPendingQuantity computes in memory.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入先発注明細
 *
 */

@Table2(
    comment = "仕入先への発注明細", 
    prefix = "sog", 
    table = "gs_supp_order_goods", 
    store = SuppOrderGoods.Store.class
  )
public class SuppOrderGoods extends Record {

  private static final Logger log = LoggerFactory.getLogger(SuppOrderGoods.class);
  
  /**
   * Parent order key; the Store queries join on it to filter lines by the parent's status,
   * supplier and return reason.
   */
  @Column(comment = "仕入先発注レコード", references = SupplierOrder.class, cascade = true)
  public Long sog_supp_order_id;

  @Column(comment = "発注グループＩＤ", references = OrderGroup.class)
  public Long sog_order_group_id;

  /** 商品ID */
  @Column(comment="商品ID", references = Goods.class)    
  public Long sog_goods_id;

  // ************************************************************************
  // 数量
  // ************************************************************************
  
  /** 単品価格 */
  @Column(comment="単品価格", type = Double.class) /* 円 */
  public GsPrice sog_unit_price = GsPrice.ZERO;

  /** 修正価格 */
  @Column(comment="修正単価", type = Double.class) /* 円 */
  public GsPrice sog_adjust_price = GsPrice.ZERO;

  /** 発注数量 */
  @Column(comment="発注数量", type = Double.class)
  public GsQuantity sog_quantity;

  /** 修正数量 */
  @Column(comment="修正数量", type = Double.class)
  public GsQuantity sog_adjust_qty = GsQuantity.ZERO;
  
  /** 
   * 進捗。入荷済、出荷済などの数量を控えている。必ず、 sog_adjust_qty >= sog_done とすること  
   */
  @Column(comment="納品・キャンセル済み数量。修正数量以下であること。", type = Double.class)
  public GsQuantity sog_done = GsQuantity.ZERO;

  /**
   * Row order used by findBySuppOrderId and findByOrderGroupId.
   */
  @Column(comment = "ソート順序")
  public int sog_sort_order;

  /**
   * Optional link; when the lookup yields no record, getGoodsExtraName returns null and the
   * display name is built from the goods alone.
   */
  @Column(nullable=true, references = GoodsExtra.class)
  public Long sog_goods_extra_id;

  @Column(comment = "0:課税、1:非課税")  
  public boolean sog_nontaxable;
  
  public GoodsExtra getGoodsExtra() {
    return (GoodsExtra) getSession().getRecord(sog_goods_extra_id);
  }
  
  public String getGoodsExtraName() {
    GoodsExtra rec = getGoodsExtra();
    if (rec != null) return rec.goe_name;
    return null;
  }
  
  public String getGoodsDisplayName() {
    // Passes the goods record and the possibly null extra name to Goods.getDisplayName, so the
    // goods lookup must succeed for this to work.
    return Goods.getDisplayName(getGoods(), getGoodsExtraName());
  }
  
  /** 発注単品合計金額 */
  public GsMoney getUnitPriceTotal() {
    // Uses the original unit price and ordered quantity, not the adjusted ones; for example 33.3 ×
    // 3 gives 99.9 before ceilToMoney converts it to money.
    return sog_unit_price.multiplyBy(sog_quantity).ceilToMoney();
  }
  
  /** 修正後の単品合計金額 */
  public GsMoney getAdjustTotal() {
    // Uses the adjusted price and adjusted quantity, so this total reflects the order after
    // corrections.
    return sog_adjust_price.multiplyBy(sog_adjust_qty).ceilToMoney();
  }
  
  /** この発注明細に関して、うまく納品されたことになっている金額 */
  public GsMoney getDoneTotal() {
    // Values only the done part at the adjusted price; with adjusted price 100 and done 4, the
    // product is 400.
    return sog_adjust_price.multiplyBy(sog_done).ceilToMoney();
  }
  
  public String toString() {
    return getGoods().getFullName()+" 発注";
  }
  
  public Goods getGoods() {
    
    Goods.GoodsStore store = (Goods.GoodsStore) getSession().getStore(Goods.class);
    return store.findById(sog_goods_id);

  }
  
  public OrderGroup getOrderGroup() {
    OrderGroup.OrderGroupStore groupStore = (OrderGroup.OrderGroupStore) getSession().getStore(OrderGroup.class);
    return groupStore.findById(sog_order_group_id);
    
  }
  
  public SupplierOrder getSuppOrder() {
    
    SupplierOrder.SupplierOrderStore store = (SupplierOrder.SupplierOrderStore) getSession().getStore(SupplierOrder.class);
    return store.findById(sog_supp_order_id);

  }
  
  /** 未処理数量。修正数量-完了数量。卸への注文で、まだ倉庫でほとんど処理(入荷、出荷など)されていない数量。 */
  public GsQuantity getPendingQuantity() {
    // Relies on the rule sog_adjust_qty >= sog_done to stay non-negative; adjusted 10 and done 4
    // give 6.
    return sog_adjust_qty.subtract(sog_done);
  }

  /** 入荷状況。 */
  public CompletionMark getReceiptStatus() {
    // Checked before the zero test, so a line with adjusted 0 and done 0 counts as FULL, and done
    // above adjusted also counts as FULL.
    if (sog_done.compareTo(sog_adjust_qty) >= 0) return CompletionMark.FULL;
    if (sog_done.isZero()) return CompletionMark.NONE;
    return CompletionMark.HALF;
  }

  /** 仕入先仕入明細。入荷したが、どこにも買要求が来ていない在庫が存在することがある。 */
  public SupplierBuyingGoods [] getBalances() {
    SupplierBuyingGoods.BuyingGoodsStore store = (SupplierBuyingGoods.BuyingGoodsStore)getSession().getStore(SupplierBuyingGoods.class);
    // Finds buying lines by this record's f_id, so the record must already be stored.
    return store.findByOrderGoods(f_id);
  }
  
  /** 紐づいている買要求数量の合計。 */
  public GsQuantity getBalanceQuantity() {
    // Starts at ZERO so that a line with no buying lines sums to zero.
    GsQuantity count = GsQuantity.ZERO;
    for (SupplierBuyingGoods bg:getBalances()) {
      count = count.add(bg.sbg_quantity);
    }
    return count;
  }

  /** メモ。紐づいている仕入れの紐づき状況。完了してしまっている場合は、売が予定されている。 */
  public CompletionMark getBalanceStatus() {
    GsQuantity count = getBalanceQuantity();
    // Same three-way rule as getReceiptStatus, but compares the summed buying quantity against the
    // adjusted quantity; 3 of 10 gives HALF.
    if (count.compareTo(sog_adjust_qty) >= 0) return CompletionMark.FULL;
    if (count.isZero()) return CompletionMark.NONE;
    return CompletionMark.HALF;
  }

  /**
   * 発注前明細に紐付いている、InventoryAllocationを返す。
   */
  public InventoryAllocation getSalesLinks() {
    InventoryAllocation.InventoryAllocationStore store = (InventoryAllocation.InventoryAllocationStore)getSession().getStore(InventoryAllocation.class);
    // Builds the condition from this record's f_id and asks findOne for a single allocation linked
    // to this line.
    return store.findOne("sal_supp_order_goods_id="+f_id);
  }
  
  public void refreshOrderGroup() {
    // Calls recalcStatus on the group found by sog_order_group_id; this needs a group to exist for
    // that id.
    getOrderGroup().recalcStatus();
  }
  
  /**
   * 紐づけられたOrderChainをすべて返す。
   */
  public OrderChain[] getChains() {
    OrderChain.OrderChainFinder store = (OrderChain.OrderChainFinder) getSession().getStore(OrderChain.class);
    // Selects chains by this line's f_id through getWhere with a null first argument.
    return store.getWhere(null, "coc_supp_order_goods_id="+f_id);
  }
  
  /**
   * 紐づけられたQuantityの合計
   */
  public GsQuantity getChainQuantity() {
    // Sums coc_quantity over every linked chain; no chains gives ZERO.
    GsQuantity qty = GsQuantity.ZERO;
    for (OrderChain chain:getChains()) {
      qty = qty.add(chain.coc_quantity);
    }
    return qty;
  }
  
  /**
   * この発注に対する買要求をすべて返す。
   */
  public SupplierIncoming[] getAllocations() {
    
    SupplierIncoming.SupplierIncomingFinder store = (SupplierIncoming.SupplierIncomingFinder)getSession().getStore(SupplierIncoming.class);
    // Hands this record itself to the finder instead of its id.
    return store.findByOrderGoods(this);
  }
  
  public static class Store extends com.cm55.gs.orm.Store<SuppOrderGoods> {
    public Store(Session manager, TableMapping mapping) {
      super(manager, mapping);
    }

    public SuppOrderGoods[] findBySuppOrderId(Long supp_order_id) {
      // Sorted by sog_sort_order so lines come back in their display order.
      return getRecordsBySql((ProgressInfo) null, "select f_id from gs_supp_order_goods "
          + " where sog_supp_order_id=" + supp_order_id + " order by sog_sort_order");
    }
    
    public SuppOrderGoods[] findByOrderGroupId(Long order_group_id) {
      return getRecordsBySql((ProgressInfo) null, "select f_id from gs_supp_order_goods "
          + " where sog_order_group_id=" + order_group_id + " order by sog_sort_order");
    }
    
    /**
     * 特定の商品に対して、修正数量-完了数量の合計を取得する
     * @param goodsId 商品ID
     */
    public GsQuantity getPendingQuantityByGoods(Long goodsId) {
      // Wraps the single id in a set so the SQL summing in sumPendingByGoods can be reused.
      Set<Long>goodsSet = new HashSet<Long>();
      goodsSet.add(goodsId);
      Map<Long, GsQuantity> map = sumPendingByGoods(goodsSet);
      // The query skips goods with nothing pending, so an empty map means zero pending rather than
      // a missing entry.
      if (map.size() == 0) return GsQuantity.ZERO;
      return map.get(goodsId);
    }

    /**
     * 特定の商品マップに対して、修正数量-完了数量の合計を取得する。計算はＳＱＬで行うので高速
     * @param goodsSet  商品Idセット。null:すべて
     * @return 商品ＩＤ->Pending
     */
    public Map<Long, GsQuantity> sumPendingByGoods(Set<Long>goodsSet) {

      Map<Long, GsQuantity> resultMap = new HashMap<Long, GsQuantity>();
      
      String sql; {
        // Sums adjusted minus done per goods, but only over PROCESSING orders that are not returns
        // and only over lines with positive pending; lines of 10/4 and 5/5 for one goods sum to 6.
        sql = "select sog_goods_id, sum(sog_adjust_qty - sog_done)"  
          +" from gs_supp_order SOR left outer join gs_supp_order_goods SOG"
          +" on SOR.f_id=sog_supp_order_id"
          +" where sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal()
          +" and sor_return_reason_id is null" // 返品注文以外
          +" and sog_adjust_qty > sog_done"
          +" group by sog_goods_id";
      }
      
      QueryResult qr = session.queryResult(sql);
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          // The goods filter is applied in Java after the grouped query returns every goods; a
          // null set keeps all rows.
          if (goodsSet != null && !goodsSet.contains(goodsId)) continue;
          resultMap.put(goodsId, new GsQuantity(qr.getDouble(1)));
        }
        return resultMap;
      } finally {
        // Closed in finally so the result is released even if reading a row throws.
        qr.close();
      }
    }
    
    
    /**
     * 特定の商品に対する、発注前明細(SuppOrderGoods)を取得。
     * @param goods_id 商品ID
     */
    public SuppOrderGoods[] findByGoodsId(Long goods_id) {
      Set<Long> goodsSet = new HashSet<Long>();
      goodsSet.add(goods_id);
      Map<Long, SuppOrderGoods[]> result = findByGoodsIds(goodsSet);
      // An empty map means no pending lines for this goods, so an empty array is returned.
      if (result.size() == 0) return new SuppOrderGoods[0];
      return result.get(goods_id);
    }
    
    /**
     * 特定の商品に対する、発注前明細(SuppOrderGoods)のマップを取得。
     * @param goodsSet 商品Idセット。null:すべて
     */
    public Map<Long, SuppOrderGoods[]> findByGoodsIds(Set<Long>goodsSet) {
      final Map<Long, ArrayList<SuppOrderGoods>> listMap = new HashMap<Long, ArrayList<SuppOrderGoods>>();
      // Loads full rows of lines that still have pending quantity on PROCESSING orders; the WHERE
      // test on O drops lines with no matching parent.
      String sql = "select G.* from gs_supp_order_goods G "
        +" left outer join gs_supp_order O "
        +" on G.sog_supp_order_id=O.f_id"
        +" where G.sog_adjust_qty > G.sog_done"
        +" and O.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal();
              
      Long[] goodsArray = null;
      if (goodsSet != null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        // The "([)" marker is paired with goodsArray as the single query parameter; with a null
        // set the parameter stays null and no goods condition is appended.
        sql += "  and G.sog_goods_id in ([)";
      }
      
      // Each row is read into a record and appended to the list for its goods id, creating the
      // list on first sight of that goods.
      session.queryAsync(null, sql, new Object[]{goodsArray}, new QueryResult.RowCallback() {
        public void onRow(QueryResult qr) {
          SuppOrderGoods rec = Store.this.readRecord(qr);
          ArrayList<SuppOrderGoods> list = listMap.get(rec.sog_goods_id);
          if (list == null) {
            list = new ArrayList<SuppOrderGoods>();
            listMap.put(rec.sog_goods_id, list);
          }
          list.add(rec);
        }
      });
      
      // 商品ごとに、PEND数量が小さい順にソートする。
      Map<Long, SuppOrderGoods[]> map = new HashMap<Long, SuppOrderGoods[]>(listMap.size());
      for (Long goods_id:listMap.keySet()) {
        ArrayList<SuppOrderGoods> list = listMap.get(goods_id);
        SuppOrderGoods[] array = list.toArray(new SuppOrderGoods[0]);
        // Sorts ascending by pending quantity computed in memory; pendings 2, 5 and 1 end up
        // ordered 1, 2, 5.
        Arrays.sort(array, new Comparator<SuppOrderGoods>() {
          public int compare(SuppOrderGoods a, SuppOrderGoods b) {
            return a.getPendingQuantity().compareTo(b.getPendingQuantity());
          }
        });
        map.put(goods_id, array);
      }
      return map;
    }
    
    
    /**
     * 特定の仕入れ先＋特定の商品について、受け付け中の発注明細(SuppOrderGoods)群を取得
     */
    public SuppOrderGoods [] findBySupplierAndGoods(Long supplier_id, Long goods_id) {
      String sql;
      // The PROCESSING test sits in the join condition, while supplier and goods are tested in
      // WHERE; results are ordered by parent order id.
      sql = "select A.* "
        +" from gs_supp_order_goods A "
        +" left outer join gs_supp_order B "
        +" on A.sog_supp_order_id=B.f_id"
        +" and B.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal()
        +" where B.sor_supplier_id="+supplier_id
        +" and A.sog_goods_id="+goods_id
        +" order by B.f_id";
      
      QueryResult qr = session.queryResult(sql);
      ArrayList<SuppOrderGoods> list = new ArrayList<SuppOrderGoods>();
      try {
        while (qr.next()) list.add(readRecord(qr));
      } finally {
        qr.close();
      }
      return list.toArray(new SuppOrderGoods[0]);
    }
    
    /**
     * 特定の仕入れ先＋特定の商品について、進行中の発注明細(SuppOrderGoods)群を取得。
     * @param returnOrder true:返品注文のみ、false:返品注文以外
     */
    public SuppOrderGoods [] findIds(Long supplier_id, Long goods_id, boolean returnOrder) {
      String sql;
      // Selects only ids here; the full records are loaded afterwards by getRecords.
      sql = "select G.f_id from gs_supp_order_goods G "
        +" left outer join gs_supp_order O "
        +" on G.sog_supp_order_id=O.f_id"
        +" where G.sog_adjust_qty > G.sog_done"
        +" and O.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal();
      
      // A null supplier or goods id leaves that filter out, widening the search.
      if (supplier_id != null) sql+= " and O.sor_supplier_id="+supplier_id;
      if (goods_id != null) sql+=" and G.sog_goods_id="+goods_id;
      // returnOrder picks either orders with no return reason or only those with one.
      if (!returnOrder) sql += " and O.sor_return_reason_id is null";
      else sql += " and O.sor_return_reason_id is not null";
      
      // Ordering by line id keeps the result in creation-id order regardless of parent order.
      sql += " order by G.f_id";
    
      ArrayList<Long> list = new ArrayList<Long>();
      QueryResult qr = session.queryResult(sql);
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          list.add(id);
        }
      } finally {
        qr.close();
      }
      // Loads the collected ids in one call; an empty id list is passed as an empty array.
      return getRecords((ProgressInfo) null, list.toArray(new Long[0]));
    }
    
  
  }
  
}
