/*
 * Edits the reorder settings for a fixed list of goods: order point, adequate stock and order
 * unit. It also edits, per depot, each item's display settings: the display flag, the show
 * quantity and the minimum quantity. Each goods item has a slot that holds its policy values. The
 * per-depot values live in the fills map, keyed by goods and depot, and entries are added when
 * setDepot selects a depot. Slot accessors for the depot values therefore always reach the entry
 * for the currently selected depot. The bulk methods apply one value or rule to every slot.
 * validate is meant to run before write, which saves every slot and every fill entry for all
 * depots visited.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotFill.DepotFillStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * 補充発注セットモデル
 */
public class FillOrderModel {
  private static final Logger log = LoggerFactory.getLogger(FillOrderModel.class);

  protected Session session;
  /**
   * Keys are pairs of goods id and depot id. Entries are never removed, so edits made under one
   * depot survive switching to another and are all written together.
   */
  protected Map<Pair<Long, Long>, DepotFillEntry> fills = new HashMap<>();

  /**
   * Slots keep the same order as the goodsIds passed to the constructor, and rows index into them.
   */
  protected FillOrderSlot slots[];
  protected Depot depot;
  /** 選択できるデポ（展示デポ） */
  protected Depot[] depots;

  public FillOrderModel(Session session, Long[] goodsIds) {
    if (log.isTraceEnabled()) log.trace("OrderFillSetModel " + goodsIds);
    this.session = session;

    OrderPolicyStore policyStore = session.getRelated(OrderPolicy.class);
    // policies[i] is taken as the policy for goodsIds[i]; a null entry leaves that slot at its
    // defaults.
    OrderPolicy[] policies = policyStore.findByGoodsIds(goodsIds);
    slots = new FillOrderSlot[goodsIds.length];

    for (int i = 0; i < slots.length; i++) {
      Long goodsId = goodsIds[i];
      slots[i] = new FillOrderSlot(goodsId, policies[i]);
    }
    DepotStore depotStore = session.getRelated(Depot.class);
    depots = depotStore.findDisplayed();
    // The first displayed depot is selected. If there is none, depot stays null and the slots'
    // display, show and minimum accessors cannot be used until setDepot is called.
    if (depots.length > 0) setDepot(depots[0]);
  }

  public Depot[] getDepots() {
    return depots;
  }

  public Depot getDepot() {
    return depot;
  }

  public void setDepot(Depot depot) {
    this.depot = depot;

    DepotFillStore fillStore = session.getRelated(DepotFill.class);
    Long goodsIds[] = new Converter<FillOrderSlot, Long>(Long.class) {
      @Override
      public Long convert(FillOrderSlot slot) {
        return slot.goodsId;
      }
    }.toTypedArray(slots);
    // Goods with no stored fill record get null here, and their entry starts with default values.
    Map<Long, DepotFill> records = fillStore.getGoodsMap(depot.f_id, goodsIds);
    for (Long goodsId : goodsIds) {
      Pair<Long, Long> key = new Pair<>(goodsId, depot.f_id);
      // An entry that already exists is kept rather than reloaded, so unsaved edits for this depot
      // are not lost.
      if (fills.containsKey(key)) continue;
      fills.put(key, new DepotFillEntry(goodsId, depot, records.get(goodsId)));
    }
  }

  public int slotCount() {
    return slots.length;
  }

  public FillOrderSlot getSlot(int row) {
    return slots[row];
  }


  public void setAllAdequateStock(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.setAdequateStock(value);
    }
  }

  /**
   * Uses the per-board quantity when it is positive, otherwise the per-case quantity, e.g. board 0
   * and case 12 gives 12. Goods with neither are left unchanged.
   */
  public void resetAdequateToBoard() {
    for (FillOrderSlot slot : slots) {
      Goods goods = slot.getGoods();

      int value = goods.gds_qty_per_board;
      if (value <= 0) value = goods.gds_qty_per_case;
      if (value <= 0) continue;
      if (goods.gds_qty_per_board > 0) value = goods.gds_qty_per_board;

      slot.setAdequateStock(new GsQuantity(value));
    }
  }

  public void setAllOrderPoint(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.setOrderPoint(value);
    }
  }

  /**
   * The rate is a percentage of the adequate stock, rounded, then clamped between zero and the
   * adequate stock. E.g. adequate 40 at rate 25 gives 10, while rate 150 gives 60, which is
   * clamped to 40.
   */
  public void setOrderPointByRate(int rate) {
    for (FillOrderSlot slot : slots) {
      slot.setOrderPoint(new GsQuantity(Math.round(slot.getAdequateStock().getNumber().doubleValue() * rate / 100.0)));
      slot.setOrderPoint(slot.getOrderPoint().clamp(GsQuantity.ZERO, slot.getAdequateStock()));
    }
  }

  public void setAllOrderUnit(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.setOrderUnit(value);
    }
  }

  /**
   * Uses the same board-then-case choice as resetAdequateToBoard, but sets both the adequate stock
   * and the order unit to it.
   */
  public void resetAdequateAndUnit() {
    for (FillOrderSlot slot : slots) {
      Goods goods = slot.getGoods();

      int value = goods.gds_qty_per_board;
      if (value <= 0) value = goods.gds_qty_per_case;
      if (value <= 0) continue;
      if (goods.gds_qty_per_board > 0) value = goods.gds_qty_per_board;

      slot.setAdequateStock(new GsQuantity(value));
      slot.setOrderUnit(new GsQuantity(value));
    }

  }



  public void setAllDisplay(boolean value) {
    for (FillOrderSlot slot : slots) {
      slot.setDisplay(value);
    }
  }

  public void setAllShowQty(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.setShowQty(value);
    }
  }

  public void setShowQtyToAdequate() {
    for (FillOrderSlot slot : slots) {
      slot.setShowQty(slot.getAdequateStock());
    }
  }

  public void setAllMinQty(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.setMinQty(value);
    }
  }

  /**
   * Works like setOrderPointByRate but on the current depot's minimum quantity, as a percentage of
   * the show quantity and clamped to it.
   */
  public void setMinQtyByRate(int rate) {
    for (FillOrderSlot slot : slots) {
      slot.setMinQty(new GsQuantity(Math.round(slot.getShowQty().getNumber().doubleValue() * rate / 100.0)));
      slot.setMinQty(slot.getMinQty().clamp(GsQuantity.ZERO, slot.getShowQty()));
    }
  }

  /**
   * The requested fill quantity is turned into a minimum, see DepotFillEntry.adjustMin.
   */
  public void setAllFillQty(GsQuantity value) {
    for (FillOrderSlot slot : slots) {
      slot.adjustMin(value);
    }
  }

  /**
   * 状態を検証する。
   * 
   * @return nullなら問題なし。
   */
  public String validate() {

    for (FillOrderSlot slot : slots) {
      String err = slot.validate();
      if (err != null) return err;
    }

    for (DepotFillEntry fill : fills.values()) {
      String err = fill.validate();
      if (err != null) return err;
    }

    return null;
  }

  public void write() {
    // All slot and fill writes go through the session's entity cache transaction and are committed
    // together once the loops finish. The rollback in finally covers an exception thrown part way
    // through.
    Transaction savePt = session.setSavePoint();
    try {
      for (FillOrderSlot slot : slots)
        slot.write();
      for (DepotFillEntry fill : fills.values())
        fill.write();

      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  /**
   * Holds one goods item's display settings for one depot, together with its stored record if
   * there is one.
   */
  private class DepotFillEntry {
    Long goodsId;
    Depot depot;
    com.cm55.gs.db.inventory.DepotFill record;

    private boolean display = true;
    private GsQuantity showQty = GsQuantity.ZERO;
    private GsQuantity minQty = GsQuantity.ZERO;

    /**
     * With no record the defaults are display on, show quantity zero and minimum zero.
     */
    private DepotFillEntry(Long goodsId, Depot depot, com.cm55.gs.db.inventory.DepotFill record) {
      this.goodsId = goodsId;
      this.depot = depot;
      this.record = record;

      if (record != null) {
        minQty = record.dfl_min_qty;
        showQty = record.dfl_show_qty;
        display = record.dfl_display;
      }
    }

    /**
     * The fill quantity is the show quantity minus the minimum, e.g. show 10 and minimum 6 gives
     * 4.
     */
    private GsQuantity getFillQty() {
      return showQty.subtract(minQty);
    }


    /**
     * Sets the minimum so that the fill quantity equals value, with a floor at zero. E.g. show 10
     * and value 4 gives a minimum of 6, while value 15 gives minimum 0, so the fill stays at 10.
     */
    private void adjustMin(GsQuantity value) {
      minQty = showQty.subtract(value);
      if (minQty.isNegative()) minQty = GsQuantity.ZERO;
    }

    /**
     * 値を検証する。
     * 
     * @return nullなら問題なし。
     */
    private String validate() {

      if (minQty.compareTo(showQty) > 0) return "「補充点＞適正展示数」となっている商品があります";

      return null;
    }


    /**
     * 書き出す。
     */
    private void write() {


      // Display on with a zero show quantity is the default state, so no new record is created for
      // it.
      if (record == null) { // 新規レコード作成
        if (display && showQty.isZero()) return;
        DepotFillStore store = session.getRelated(com.cm55.gs.db.inventory.DepotFill.class);
        record = store.newRecord();
        record.dfl_goods_id = goodsId;
        record.dfl_depot_id = depot.f_id;
      } else {
        // An existing record that is back to the default state is deleted rather than stored.
        if (display && showQty.isZero()) {
          record.delete(null);
          record = null;
          return;
        }
        // If all three values are significantly the same as the stored ones, the write is skipped.
        if (record.dfl_display == display &&
            record.dfl_min_qty.hasSameSignificant(minQty) &&
            record.dfl_show_qty.hasSameSignificant(showQty)) return;
      }

      record.dfl_display = display;
      record.dfl_min_qty = minQty;
      record.dfl_show_qty = showQty;
      // A failed write is rethrown, so the commit does not run and the transaction is rolled back.
      try {
        record.write(null);
      } catch (DbException e) {
        // 書き込みエラーは呼び出し元へ通知
        throw new RuntimeException(e);
      }

    }
  }

  /**
   * 商品ひとつのデータを保持する。
   */
  public class FillOrderSlot {
    /**
     * Holds one goods item's reorder policy values and reaches that item's display values for the
     * selected depot.
     */
    Long goodsId;
    OrderPolicy policy;

    /** 発注点 */
    public GsQuantity orderPoint = GsQuantity.ZERO;
    /** 適正在庫数 */
    public GsQuantity adequateStock = GsQuantity.ZERO;
    /** 発注単位 */
    public GsQuantity orderUnit = GsQuantity.ONE;


    /**
     * With no policy the defaults are order point zero, adequate stock zero and order unit one.
     */
    private FillOrderSlot(Long goodsId, OrderPolicy policy) {
      this.goodsId = goodsId;
      this.policy = policy;
      if (policy != null) {
        orderPoint = policy.gop_order_point;
        adequateStock = policy.gop_adequate_stock;
        orderUnit = policy.gop_order_unit;
      }
    }

    public Goods getGoods() {
      return (Goods) session.getById(goodsId);
    }

    public OrderPolicy getPolicy() {
      return policy;
    }

    public GsQuantity getAdequateStock() {
      return adequateStock;
    }

    public void setAdequateStock(GsQuantity value) {
      this.adequateStock = value;
    }

    public GsQuantity getOrderPoint() {
      return orderPoint;
    }

    public void setOrderPoint(GsQuantity value) {
      this.orderPoint = value;
    }

    public GsQuantity getOrderUnit() {
      return orderUnit;
    }

    public void setOrderUnit(GsQuantity value) {
      this.orderUnit = value;
    }

    /**
     * The lookup uses the model's current depot, so every display accessor below follows the last
     * setDepot call.
     */
    private DepotFillEntry getDepotFill() {
      return fills.get(new Pair<Long, Long>(goodsId, depot.f_id));
    }

    public boolean isDisplay() {
      return getDepotFill().display;
    }

    public void setDisplay(boolean value) {
      getDepotFill().display = value;
    }

    public GsQuantity getShowQty() {
      return getDepotFill().showQty;
    }

    public void setShowQty(GsQuantity value) {
      getDepotFill().showQty = value;
    }

    public GsQuantity getMinQty() {
      return getDepotFill().minQty;
    }

    public void setMinQty(GsQuantity value) {
      getDepotFill().minQty = value;
    }

    public GsQuantity getFillQty() {
      return getDepotFill().getFillQty();
    }


    public void adjustMin(GsQuantity value) {
      getDepotFill().adjustMin(value);
    }

    /**
     * 値を検証する。
     * 
     * @return nullなら問題なし。
     */
    private String validate() {

      if (orderUnit.isNotPositive()) return "発注単位が０以下のものがあります";
      // An adequate stock of zero turns off the order point check, so any order point passes then.
      if (adequateStock.isPositive() && orderPoint.compareTo(adequateStock) >= 0) return "発注点が適正在庫数以上のものがあります";

      return null;
    }

    /**
     * 書き出す。
     */
    private void write() {

      if (policy == null) {
        // Adequate stock zero with order unit one is treated as having no policy, so no record is
        // created for it.
        if (adequateStock.isZero() && orderUnit.hasSameSignificant(GsQuantity.ONE)) {
          if (log.isTraceEnabled()) log.trace("record not needed");
          return;
        }
        OrderPolicyStore policyStore = session.getRelated(OrderPolicy.class);
        policy = policyStore.newRecord();
        policy.gop_goods_id = goodsId;
      } else {
        // == compares object references, so this skip applies only while all three fields still
        // hold the objects loaded from the policy.
        if (policy.gop_order_point == orderPoint && policy.gop_adequate_stock == adequateStock && policy.gop_order_unit == orderUnit) {
          if (log.isTraceEnabled()) log.trace("no value Changed");
          return;
        }
        if (adequateStock.isZero() && orderUnit.hasSameSignificant(GsQuantity.ONE)) {
          // A policy reset to the no-policy values is deleted instead of being updated.
          policy.delete(null);
          policy = null;
          return;
        }
      }

      policy.gop_order_point = orderPoint;
      policy.gop_adequate_stock = adequateStock;
      policy.gop_order_unit = orderUnit;
      try {
        policy.write(null);
      } catch (DbException e) {
        // 書き込みエラーは呼び出し元へ通知
        throw new RuntimeException(e);
      }
    }

  }

}
