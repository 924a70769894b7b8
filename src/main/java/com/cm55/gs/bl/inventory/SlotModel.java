/*
 * Edits, for one depot and a given list of goods, the refill point, target display quantity and
 * display flag stored in DepotFill records, alongside each goods' order policy. The constructor
 * loads existing records and policies into one row per goods, in the order of the ids given. Bulk
 * setters and per-row fields change only memory, and write saves all rows in one transaction. Rows
 * left at the default state, shown with a zero display quantity, keep no record.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Map;

public class SlotModel {
  private static final Logger log = LoggerFactory.getLogger(SlotModel.class);

  protected Session session;
  
  /** 該当倉庫 */
  protected Depot depot;
  /** 商品群 */
  protected Slot[] rows;

  /** コンストラクタ. */
  public SlotModel(Session session, Depot depot, Long[] goodsIds) {
    if (log.isTraceEnabled()) log.trace("FillUpSetModel "+depot.dpt_number+", "+goodsIds);
    this.session = session;
    this.depot = depot;
    // 各商品の補充点関連情報を取得
    var fillStore = (DepotFill.DepotFillStore)session.getRelated(DepotFill.class);
    // Goods without a record get null from the map, so their row starts shown with zero
    // quantities.
    Map<Long, DepotFill> fillUpMap = fillStore.getGoodsMap(depot.f_id, goodsIds);
    // 各商品の発注点情報を取得
    var policyStore = (OrderPolicy.OrderPolicyStore)session.getRelated(OrderPolicy.class);
    // Policies are matched to goods by index, so this array must have the same length and order as
    // goodsIds. A null entry gives zero for all policy-based values.
    OrderPolicy [] policies = policyStore.findByGoodsIds(goodsIds);
    if (log.isTraceEnabled()) log.trace("fillUpMap "+depot+","+fillUpMap.size());

    this.rows = new Slot[goodsIds.length];
    for (int i = 0; i < rows.length; i++) {
      Long goodsId = goodsIds[i];
      rows[i] = new Slot(goodsId, fillUpMap.get(goodsId), policies[i]);
    }
  }
  
  public int getRowCount() {
    return rows.length;
  }
  
  public Slot getSlot(int row) {
    return rows[row];
  }
  
  public void setAllDisplay(boolean value) {
    for (Slot slot: rows) slot.display = value;
  }
  
  public void setAllDisplayQuantity(GsQuantity value) {
    for (Slot slot: rows) slot.displayQuantity = value;
  }
  
  /** 適正展示数を適正在庫数と同じにする */
  public void useAdequateStock() {
    for (Slot slot: rows) slot.displayQuantity = slot.getAdequateStock();
  }
  
  public void setAllMinQuantity(GsQuantity value) {
    for (Slot slot: rows) slot.minQuantity = value;
  }
  
  /** 補充点を適正展示数の指定パーセントにする */
  public void setAllMinRate(int rate) {
    for (Slot slot: rows) {
      // Rounds the percentage to whole units. A display quantity of 10 at 30 gives 3; at 150 it
      // gives 15, which is clamped to 10. Negative results are clamped to zero.
      slot.minQuantity = new GsQuantity(Math.round(slot.displayQuantity.getNumber().doubleValue()*rate/100.0));
      slot.minQuantity = slot.minQuantity.clamp(GsQuantity.ZERO, slot.displayQuantity);
    }
  }
  
  public void setAllFillQuantity(GsQuantity maxQty) {
    for (Slot slot: rows) slot.setFillQuantity(maxQty);
  }

  /** まだ不適切な部分があれば、その旨のメッセージを返す */
  public String validate() {
    for (Slot row: rows) {
      // Rows whose refill point is at or below the display quantity pass. The first row above its
      // display quantity produces the message; null means every row passes.
      if (row.minQuantity.compareTo(row.displayQuantity) <= 0) continue;
      return "「補充点＞適正展示数」となっている商品があります";
    }
    return null;
  }
  
  // 変更結果を書き込む
  public void write() {
    // Changes from all rows go through this transaction and are committed together once every row
    // has written.
    Transaction savePt = session.setSavePoint();
    try {
      for (var row: rows) row.write();
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }
  
  public class Slot {
    
    /** 商品*/
    Long goodsId;
    /** 既存補充点レコード */
    DepotFill depotFill;
    /** 発注点ポリシー */
    OrderPolicy policy;
    
    /** 補充点. */
    public GsQuantity minQuantity = GsQuantity.ZERO;
    /** 適正展示数. */
    public GsQuantity displayQuantity = GsQuantity.ZERO;
    /** 補充画面表示. */
    public boolean display = true;
    
    private Slot(Long goodsId, DepotFill record, OrderPolicy policy) {
      this.goodsId = goodsId;
      this.depotFill = record;
      this.policy = policy;
      if (record != null) {
        minQuantity = record.dfl_min_qty;
        displayQuantity = record.dfl_show_qty;
        display = record.dfl_display;
      }
    }
    
    public Goods getGoods() { return session.getById(goodsId); }

    public OrderPolicy getPolicy() {
      return policy;
    }
    
    /** 適正在庫数を取得する。発注点ポリシーがない場合は0を返す */
    public GsQuantity getAdequateStock() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_adequate_stock;
    }
    
    public GsQuantity getOrderPoint() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_order_point;
    }
    
    public GsQuantity getOrderUnit() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_order_unit;
    }
    
    /** 現在の設定値から、いま補充すべき数を求める */
    public GsQuantity getFillQuantity() {
      // For example, a display quantity of 10 with a refill point of 3 gives 7.
      return displayQuantity.subtract(minQuantity);
    }
    
    /** 最大補充数から補充点を求める。負になる場合はゼロとする */
    public void setFillQuantity(GsQuantity maxQty) {
      // For example, a display quantity of 10 with a maximum of 4 gives a refill point of 6. A
      // maximum of 12 gives -2, which is raised to zero.
      minQuantity = displayQuantity.subtract(maxQty);
      if (minQuantity.isNegative()) minQuantity = GsQuantity.ZERO;
    }
    
    /** 個別行の変更状態を書き込む */
    private void write() {
      // A missing record with default settings stays missing. Otherwise a record is created for
      // this goods and the model's depot, and its fields are filled below.
      if (depotFill == null) {
        // レコードがなく、既定の状態(表示・展示数ゼロ)なら何もしない
        if (display && displayQuantity.isZero()) return;
        // レコードを新規作成
        var store = (DepotFill.DepotFillStore)session.getRelated(DepotFill.class);
        depotFill = store.newRecord();
        depotFill.dfl_goods_id = goodsId;
        depotFill.dfl_depot_id = depot.f_id;
      } else {
        // 既定の状態に戻ったのでレコードを削除
        if (display && displayQuantity.isZero()) { 
          // Back at the default state, the record is deleted and dropped, so a later write creates
          // a new one if the settings change again.
          depotFill.delete(null); 
          depotFill = null; 
          return; 
        }
        // レコードに変更がなければ何もしない
        if (   depotFill.dfl_display == display
            && depotFill.dfl_min_qty.hasSameSignificant(minQuantity)
            && depotFill.dfl_show_qty.hasSameSignificant(displayQuantity)
          ) return;
      }
      // Reached for both new and changed records; all three fields are copied before the write.
      depotFill.dfl_display = display;
      depotFill.dfl_min_qty = minQuantity;
      depotFill.dfl_show_qty = displayQuantity;
      try { depotFill.write(null); } catch (DbException e) { throw new RuntimeException(e); }
    }    
  }
}
