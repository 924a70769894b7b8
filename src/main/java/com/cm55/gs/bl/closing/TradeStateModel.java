/*
 * The goods states of one customer trade, one slot per trade goods row: the row's quantity, what
 * of it has not been returned yet, and the state records (assumed order, order, reserved,
 * allocated, delivering) that still hold part of it. A row with no state record has been handed
 * over. RefundCalculator and TradeMethodManager read the slots to decide what a return or a change
 * of delivery method may do.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateStore;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 顧客取引の商品ごとの状態
 */
public class TradeStateModel {

  /** 取引商品IDからスロットへのマップ。取引商品の並び順 */
  private final Map<Long, TradeGoodsSlot> slots = new LinkedHashMap<>();

  /**
   * Builds the slots in three passes over one trade: the goods rows in sort order, then the state
   * records, then the summed returned quantities. The passes must run in this order because the
   * last two look their rows up in the map that the first one fills. A state or return whose goods
   * id is not among this trade's goods is dropped.
   */
  public TradeStateModel(Session session, Long tradeId) {
    // With a null trade id no query runs and the model has no slots, so getSlots returns an empty
    // array.
    if (tradeId == null) return;
    CustomerTradeGoodsStore goodsStore = (CustomerTradeGoodsStore)session.getStore(CustomerTradeGoods.class);
    for (CustomerTradeGoods tradeGoods: goodsStore.getRecordsByQuery(null,
        "select f_id from gs_cust_trade_goods where ctg_cust_trade_id=? order by ctg_sort_order", new Object[] { tradeId })) {
      slots.put(tradeGoods.f_id, createSlot(tradeGoods));
    }

    // 状態レコード
    CustomerGoodsStateStore stateStore = (CustomerGoodsStateStore)session.getStore(CustomerGoodsState.class);
    for (CustomerGoodsState state: stateStore.queryRecords(null, "cgs_cust_trade_id=?", new Object[] { tradeId })) {
      TradeGoodsSlot slot = slots.get(state.cgs_cust_trade_goods_id);
      if (slot != null) slot.states.add(state);
    }

    // 返品済数量
    QueryResult qr = session.queryResult(
      "select crg_cust_trade_goods_id, sum(crg_quantity) from gs_cust_return_goods" +
      " where crg_cust_trade_goods_id in (select f_id from gs_cust_trade_goods where ctg_cust_trade_id=?)" +
      " group by crg_cust_trade_goods_id", tradeId);
    try {
      while (qr.next()) {
        // A goods row that has no return rows keeps returned at ZERO.
        TradeGoodsSlot slot = slots.get((Long)qr.getObject(0));
        if (slot != null) slot.returned = new GsQuantity(qr.getNumber(1));
      }
    } finally {
      // The result is closed in finally, so it is released even if reading a row throws.
      qr.close();
    }
  }

  /** スロットを作成する */
  protected TradeGoodsSlot createSlot(CustomerTradeGoods tradeGoods) {
    // This is called from the constructor, so an overriding subclass runs it before its own field
    // initializers have run.
    return new TradeGoodsSlot(tradeGoods);
  }

  /** 取引商品IDのスロットを取得する。無ければnull */
  public TradeGoodsSlot getSlot(Long tradeGoodsId) {
    return slots.get(tradeGoodsId);
  }

  public TradeGoodsSlot[] getSlots() {
    // The array is new on each call and follows the trade goods sort order.
    return slots.values().toArray(new TradeGoodsSlot[0]);
  }

  /**
   * 一つの取引商品の状態
   */
  public static class TradeGoodsSlot {

    public final CustomerTradeGoods tradeGoods;

    /** 返品済数量 */
    private GsQuantity returned = GsQuantity.ZERO;

    /** 状態レコード */
    private final List<CustomerGoodsState> states = new ArrayList<>();

    protected TradeGoodsSlot(CustomerTradeGoods tradeGoods) {
      this.tradeGoods = tradeGoods;
    }

    /** 取引数量 */
    public GsQuantity getTotalQuantity() {
      return tradeGoods.ctg_quantity;
    }

    /** 返品済数量 */
    public GsQuantity getReturnedQuantity() {
      return returned;
    }

    /** 未返品数量 */
    public GsQuantity getOutstandingQuantity() {
      // For example, a quantity of 5 with 2 returned gives 3.
      return tradeGoods.ctg_quantity.subtract(returned);
    }

    public CustomerGoodsState[] getStates() {
      return states.toArray(new CustomerGoodsState[0]);
    }

    /** 状態にある（引渡されていない）数量の合計 */
    public GsQuantity getStateQuantity() {
      GsQuantity total = GsQuantity.ZERO;
      // Quantities of every kind are summed together.
      for (CustomerGoodsState state: states) total = total.add(state.cgs_quantity);
      return total;
    }

    /** 状態の種類が一つ以下であるか。状態が無いもの（引渡済）も一つとする */
    public boolean isSingleState() {
      // An empty map means the whole row has been handed over, which counts as one kind.
      Map<GoodsStatus, GsQuantity> map = stateQuantities();
      if (map.isEmpty()) return true;
      // One kind is not enough: its quantity must also cover all that is outstanding. For example,
      // with 3 outstanding and 2 ordered, 1 has been handed over, which counts as a second kind,
      // so the result is false.
      return map.size() == 1 && getStateQuantity().equals(getOutstandingQuantity());
    }

    /** 状態が一種類であればその状態、状態の無い場合や複数の場合はnull */
    public GoodsStatus getSingleStateKind() {
      Map<GoodsStatus, GsQuantity> map = stateQuantities();
      // Unlike isSingleState, this does not compare against the outstanding quantity, so it still
      // returns the kind when part of the row has been handed over.
      if (map.size() != 1) return null;
      return map.keySet().iterator().next();
    }

    /** 状態ごとの数量 */
    private Map<GoodsStatus, GsQuantity> stateQuantities() {
      Map<GoodsStatus, GsQuantity> map = new HashMap<>();
      for (CustomerGoodsState state: states) {
        // Quantities are grouped by getState(). The map's order does not matter because callers
        // use only its size or its single key.
        GsQuantity qty = map.get(state.getState());
        map.put(state.getState(), qty == null ? state.cgs_quantity : qty.add(state.cgs_quantity));
      }
      return map;
    }

    /** 返品済数量と残る状態（返品画面の商品状態表示） */
    public String describe() {
      StringBuilder s = new StringBuilder();
      s.append("返品済:").append(returned);
      // Each remaining state record adds its own text, separated by spaces.
      for (CustomerGoodsState state: states) s.append(" ").append(state);
      return s.toString();
    }
  }
}
