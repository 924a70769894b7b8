/*
 * Plans a new delivery. The service starts with every customer trade that has goods allocated
 * (引当中) for delivery, each with those goods and their allocated quantities, in the list of
 * allocated trades; the delivery list starts empty. The new-delivery panel moves whole trades, or
 * some goods of a trade, between the two lists. createDelivery writes the delivery of what the
 * delivery list holds: one DeliveryCustomer per trade in list order, one DeliveryRecord per goods
 * line from the depot it was allocated in, and those quantities go from allocated to delivering.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配送計画
 */
public class DeliveryService {

  /**
   * Read by the inner proxy classes as well, since each proxy looks its trade, goods and states up
   * again through it instead of keeping records.
   */
  private final Session session;
  /**
   * Two lists; a trade can sit in both at once when only some of its goods were moved, as two
   * proxies with the same trade id.
   */
  private final TradeListProxy allocatedTrades = new TradeListProxy();
  private final TradeListProxy deliveryTrades = new TradeListProxy();

  public DeliveryService(Session session) {
    this.session = session;
    // 配送する商品のうち引当中の数量を取引ごとに集める
    Map<Long, TradeProxy> trades = new LinkedHashMap<>();
    // Groups by trade and trade goods, so each row is one goods line with the sum of its allocated
    // quantities; the enum ordinals are passed as the stored values, so the enum order must match
    // the rows.
    QueryResult qr = session.queryResult(
        "select CT.f_id, CGS.cgs_cust_trade_goods_id, sum(CGS.cgs_quantity) from gs_cust_goods_state CGS"
        + " left outer join gs_cust_trade_goods CTG on CTG.f_id=CGS.cgs_cust_trade_goods_id"
        + " left outer join gs_cust_trade CT on CT.f_id=CTG.ctg_cust_trade_id"
        + " where CGS.cgs_state=? and CTG.ctg_method=?"
        + " group by CT.f_id, CGS.cgs_cust_trade_goods_id order by CT.f_id, CGS.cgs_cust_trade_goods_id",
        GoodsStatus.STOCK_ALLOC.ordinal(), CustomerTradeGoods.DeliveryMethod.TO_DELIVER.ordinal());
    try {
      while (qr.next()) {
        Long tradeId = qr.getLong(0);
        TradeProxy trade = trades.get(tradeId);
        // The first row of a trade creates its proxy; because rows come ordered by trade id, the
        // LinkedHashMap keeps trades in ascending id order.
        if (trade == null) trades.put(tradeId, trade = new TradeProxy(tradeId));
        GsQuantity qty = new GsQuantity(qr.getNumber(2));
        // A line whose states sum to 3 becomes a GoodsProxy of 3; a sum of zero or less is
        // dropped, so no proxy ever starts with a non-positive quantity.
        if (qty.isPositive()) trade.goods.add(new GoodsProxy(qr.getLong(1), qty));
      }
    } finally {
      // Closed in finally so that a failing read still releases the result.
      qr.close();
    }
    // A trade whose every line was dropped has no goods and is left out of the allocated list.
    for (TradeProxy trade: trades.values()) if (!trade.goods.isEmpty()) allocatedTrades.trades.add(trade);
  }

  /** 引当済の取引 */
  public TradeListProxy getAllocatedTrades() { return allocatedTrades; }

  /** 配送する取引 */
  public TradeListProxy getDeliveryTrades() { return deliveryTrades; }

  /** 配送の作成で書き換わる取引のID */
  public Set<Long> getAccessTarget() {
    Set<Long> ids = new HashSet<>();
    // Only the delivery list counts, as it stands now; call this after the list is final, since
    // later moves are not reflected.
    for (TradeProxy trade: deliveryTrades.trades) ids.add(trade.tradeId);
    return ids;
  }

  /** 配送リストの内容で配送を作成する */
  public Delivery createDelivery(Trace trace, String remarks) {
    Delivery.DeliveryStore deliveryStore = session.getRelated(Delivery.class);
    DeliveryCustomer.DeliveryCustomerStore customerStore = session.getRelated(DeliveryCustomer.class);
    DeliveryRecord.DeliveryRecordStore recordStore = session.getRelated(DeliveryRecord.class);
    CustomerGoodsState.CustomerGoodsStateStore stateStore = session.getRelated(CustomerGoodsState.class);
    InventoryAllocation.InventoryAllocationStore allocStore = session.getRelated(InventoryAllocation.class);

    Delivery delivery = deliveryStore.newRecord();
    delivery.dvy_trace_id = trace.f_id;
    delivery.dvy_remarks = remarks;
    // Written before its customers, which take their dvt_delivery_id from delivery.f_id.
    delivery.setState(Delivery.DeliveryState.PROCESSING);
    delivery.write(null);

    int order = 0;
    for (TradeProxy trade: deliveryTrades.trades) {
      DeliveryCustomer customer = customerStore.newRecord();
      customer.dvt_delivery_id = delivery.f_id;
      customer.dvt_cust_trade_id = trade.tradeId;
      // Order follows the delivery list from 0: the third trade in the list gets 2.
      customer.dvt_delivery_order = order++;
      customer.write(null);
      for (GoodsProxy goods: trade.goods) {
        CustomerTradeGoods tradeGoods = goods.getTradeGoods();
        DeliveryRecord rec = recordStore.newRecord();
        rec.dvg_delivery_customer_id = customer.f_id;
        rec.dvg_cust_trade_goods_id = tradeGoods.f_id;
        rec.dvg_goods_id = tradeGoods.ctg_goods_id;
        rec.dvg_quantity = goods.quantity;
        // Only the first allocation found gives the depot and location; with none, both stay null,
        // which their nullable columns allow.
        InventoryAllocation[] allocs = allocStore.findByCustTradeGoods(tradeGoods.f_id);
        if (allocs.length > 0) {
          rec.dvg_depot_id = allocs[0].sal_depot_id;
          rec.dvg_depot_loc_id = allocs[0].sal_depot_loc_id;
        }
        rec.write(null);
        // Moves exactly the quantity collected at construction (or summed by addGoods), not a
        // fresh reading of the allocated states.
        stateStore.changeState(tradeGoods.f_id, GoodsStatus.STOCK_ALLOC, goods.quantity, GoodsStatus.DELIVERING);
        // 配送に出す分は在庫引当から外す。持帰分は配送完了で引当し直される
        if (allocs.length > 0) allocStore.cancelAllocation(tradeGoods.f_id, goods.quantity);
      }
    }
    return delivery;
  }

  /** 取引のリスト */
  public class TradeListProxy {
    private final List<TradeProxy> trades = new ArrayList<>();

    /**
     * A new array each call, so changing it does not change the list, though the proxies in it are
     * shared.
     */
    public TradeProxy[] getTrades() { return trades.toArray(new TradeProxy[0]); }

    public int size() { return trades.size(); }

    /** 取引を加える。同じ取引があれば商品をそこへまとめる */
    public void add(TradeProxy... added) {
      for (TradeProxy trade: added) {
        TradeProxy same = find(trade.tradeId);
        // A trade not yet in the list goes to its end; otherwise its goods are merged into the
        // proxy already there, which keeps one proxy per trade id in each list.
        if (same == null) trades.add(trade);
        else for (GoodsProxy goods: trade.goods) same.addGoods(goods);
      }
    }

    /** 指定位置の取引を取り除いて返す */
    public TradeProxy[] removeTrades(int[] indices) {
      TradeProxy[] removed = new TradeProxy[indices.length];
      // All proxies are picked before any removal, so the indices keep meaning positions in the
      // list as it was.
      for (int i = 0; i < indices.length; i++) removed[i] = trades.get(indices[i]);
      trades.removeAll(Arrays.asList(removed));
      return removed;
    }

    /** 取引の指定位置の商品を取り除き、それだけを持つ取引として返す。商品が無くなった取引はリストから除く */
    public TradeProxy removeGoods(TradeProxy trade, int[] indices) {
      // The result holds the same GoodsProxy objects, not copies; the caller adds it to the other
      // list, where add merges it with a proxy of the same trade.
      TradeProxy result = new TradeProxy(trade.tradeId);
      for (int index: indices) result.goods.add(trade.goods.get(index));
      trade.goods.removeAll(result.goods);
      // Emptying a trade removes it, so no trade with no goods stays in a list.
      if (trade.goods.isEmpty()) trades.remove(trade);
      return result;
    }

    private TradeProxy find(Long tradeId) {
      for (TradeProxy trade: trades) if (trade.tradeId.equals(tradeId)) return trade;
      return null;
    }
  }

  /** 取引と、その配送する商品 */
  public class TradeProxy {
    private final Long tradeId;
    private final List<GoodsProxy> goods = new ArrayList<>();

    private TradeProxy(Long tradeId) { this.tradeId = tradeId; }

    public CustomerTrade getTrade() { return session.getById(tradeId); }

    public GoodsProxy[] getGoods() { return goods.toArray(new GoodsProxy[0]); }

    /**
     * Lines of the same trade goods are summed into the existing proxy and the added one is
     * dropped: 2 then 1 gives one line of 3.
     */
    private void addGoods(GoodsProxy added) {
      for (GoodsProxy g: goods) {
        if (g.tradeGoodsId.equals(added.tradeGoodsId)) {
          g.quantity = g.quantity.add(added.quantity);
          return;
        }
      }
      goods.add(added);
    }

    /** この配送で取引の全商品が納品済となるか。配送する以外の商品で未納のものが無いこと */
    public boolean isCompleted() {
      CustomerGoodsState.CustomerGoodsStateStore stateStore = session.getRelated(CustomerGoodsState.class);
      for (CustomerTradeGoods tradeGoods: getTrade().getTradeGoods()) {
        GsQuantity pending = GsQuantity.ZERO;
        // Sums every state row of the goods, whatever its state, as the quantity not yet
        // delivered.
        for (CustomerGoodsState state: stateStore.findByTradeGoodsId(tradeGoods.f_id)) pending = pending.add(state.cgs_quantity);
        for (GoodsProxy g: goods) if (g.tradeGoodsId.equals(tradeGoods.f_id)) pending = pending.subtract(g.quantity);
        // States totalling 5 with 3 in this proxy leave 2, so the trade is not completed; a trade
        // with no goods lines counts as completed.
        if (pending.isPositive()) return false;
      }
      return true;
    }

    /** 配送時に集金するか */
    public boolean isCollecting() {
      RecoveryMethod method = getTrade().getRecoveryMethod();
      // A trade with no recovery method does not collect.
      return method != null && method.rmd_on_delivery;
    }

    /** 地域。顧客の所在地の住所１ */
    public String getArea() {
      Customer customer = getTrade().getCustomer();
      Location area = customer == null ? null : customer.getArea();
      // Empty text when the trade has no customer or the customer no area.
      return area == null ? "" : area.getAddress1();
    }

    public String getDate() {
      CustomerTrade trade = getTrade();
      // Empty text when the trade has no delivery date.
      return trade.ctd_delivery_date == null ? "" : trade.ctd_delivery_date.toString();
    }

    public String getTimeSlot() {
      CustomerTrade trade = getTrade();
      // Empty text both when no time slot is set and when its record is not found.
      if (trade.ctd_delivery_time_id == null) return "";
      TimeSlot slot = session.getById(trade.ctd_delivery_time_id);
      return slot == null ? "" : slot.tsl_name;
    }

    public String getRemarks() {
      String remarks = getTrade().ctd_delivery_remarks;
      return remarks == null ? "" : remarks;
    }

    public String getCustomerName() {
      Customer customer = getTrade().getCustomer();
      return customer == null ? "" : customer.getName();
    }

    public String getPhone() {
      Customer customer = getTrade().getCustomer();
      return customer == null ? "" : customer.getContactPhone();
    }

    public String getAddress() {
      Customer customer = getTrade().getCustomer();
      return customer == null ? "" : customer.getContactAddress();
    }
  }

  /** 配送する取引商品と数量 */
  public class GoodsProxy {
    private final Long tradeGoodsId;
    /**
     * Not final because TradeProxy.addGoods adds merged quantities into it.
     */
    private GsQuantity quantity;

    private GoodsProxy(Long tradeGoodsId, GsQuantity quantity) {
      this.tradeGoodsId = tradeGoodsId;
      this.quantity = quantity;
    }

    /**
     * Read again on each call, so the name and goods follow the current record.
     */
    public CustomerTradeGoods getTradeGoods() { return session.getById(tradeGoodsId); }

    public GsQuantity getQuantity() { return quantity; }

    public String getNameSpec() { return getTradeGoods().getDisplayName(); }
  }
}
