/*
 * Collects every delivery record of a delivery, across all of its customers, into slots that a
 * caller can walk by index and mark with undelivered quantities and reasons. complete then
 * finishes the delivery in one pass. It marks the delivery completed and creates one Trace only
 * when some slot has an undelivered quantity. Each slot then moves its goods-state quantities and,
 * for a shortfall, allocates inventory and writes an undelivery record under that trace. Finally
 * each affected customer trade is recalculated once. All writes happen between taking the
 * session's entity-cache save point and committing it.
 */
package com.cm55.gs.bl.delivery;

import static com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus.DELIVERING;
import static com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus.STOCK_ALLOC;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.db.delivery.UndeliveredRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.val;

public class DeliveryCompletedModel {

  private static final Logger logger = LoggerFactory.getLogger(DeliveryCompletedModel.class);
  protected Session session;
  protected Delivery delivery;
  /**
   * Flat array built once in the constructor, customer by customer and goods in query order;
   * getSlot indexes follow that order.
   */
  protected DeliverySlot[] slots;

  public DeliveryCompletedModel(Delivery delivery) {
    if (logger.isTraceEnabled()) logger.trace("DeliveryCompletedModel");
    this.delivery = delivery;
    session = delivery.getSession();
    List<DeliverySlot> slotList = new ArrayList<>();
    DeliveryCustomer[] trades = delivery.queryCustomers();
    if (logger.isTraceEnabled()) logger.trace("trades "+trades.length);
    for (DeliveryCustomer trade:trades) {
      DeliveryRecord[] delivGoodsArray = trade.queryGoods();
      if (logger.isTraceEnabled()) logger.trace("goods "+delivGoodsArray.length);
      for (DeliveryRecord delivGoods:delivGoodsArray) {
        slotList.add(new DeliverySlot(delivGoods));
      }
    }
    slots = slotList.toArray(new DeliverySlot[0]);
    if (logger.isTraceEnabled()) logger.trace("total "+slots.length);
  }

  public int getSlotCount() {
    return slots.length;
  }

  public DeliverySlot getSlot(int index) {
    return slots[index];
  }

  public boolean hasUndelivered() {
    // True as soon as any slot has a non-zero undelivered quantity; complete uses this to decide
    // whether a Trace is needed.
    for (DeliverySlot slot:slots) if (slot.getUndelivered().isNonZero()) return true;
    return false;
  }

  public void complete(Terminal terminal, Staff staff) {
    val savept = session.setSavePoint();
    try {
      delivery.setState(Delivery.DeliveryState.COMPLETED);
      delivery.write(null);

      // A set, so a customer trade shared by several slots is recalculated and written only once.
      val custTradeSet = new HashSet<CustomerTrade>();
      Trace trace = null;
      if (hasUndelivered()) {
        // Created only when needed, so trace stays null when everything was delivered; deliver
        // reads trace only on its undelivered branch, which is not reached in that case.
        trace = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(terminal, staff, true);
      }
      for (val slot:slots) {
        custTradeSet.add(slot.trade.getCustomerTrade());
        slot.deliver(trace);
      }
      for (val custTrade:custTradeSet) {
        custTrade.recalcState();
        custTrade.write(null);
      }
      // An exception before this line skips the commit and leaves only the rollback in finally.
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /** 配送商品一つ。配送完了画面から見たスロット */
  public interface Slot {
    Customer getCustomer();
    Goods getGoods();
    DeliveryRecord getDeliveryGoods();
    /** 配送数量 */
    GsQuantity getDeliveredQuantity();
    /** 持ち帰り数量 */
    GsQuantity getReturnedQuantity();
    /** 持ち帰り理由。持ち帰りが無ければnull */
    UndeliveredReason getReason();
    /** 持ち帰り数量と理由を記録する */
    void setReturned(GsQuantity quantity, UndeliveredReason reason);
  }

  /**
   * 出荷すべき商品1つを表すスロット
   */
  public class DeliverySlot implements Slot {

    private DeliveryCustomer trade;
    private DeliveryRecord deliveryGoods;
    private GsQuantity undelivered = GsQuantity.ZERO;
    private UndeliveredReason undeliveredReason;
    
    private DeliverySlot(DeliveryRecord deliveryGoods) {
      this.deliveryGoods = deliveryGoods;
      trade = deliveryGoods.getDeliveryCustomer();
    }

    public Customer getCustomer() { return trade.getCustomer(); }
    public Goods getGoods() { return deliveryGoods.getGoods(); }
    public DeliveryRecord getDeliveryGoods() { return deliveryGoods; }
    /**
     * Ordered quantity minus what is marked undelivered; for example 10 ordered with 3 undelivered
     * gives 7.
     */
    public GsQuantity getDeliverableQuantity() { return deliveryGoods.dvg_quantity.subtract(undelivered); }
    public GsQuantity getUndelivered() { return undelivered; }

    // undeliveredのセット
    public void recordUndelivered(GsQuantity value, UndeliveredReason reason) {
      // Clamped into zero..ordered, so with 10 ordered a value of 12 is stored as 10 and a
      // negative value as 0.
      undelivered = value.clamp(GsQuantity.ZERO, deliveryGoods.dvg_quantity);
      undeliveredReason = reason;
    }

    public GsQuantity getDeliveredQuantity() { return getDeliverableQuantity(); }
    public GsQuantity getReturnedQuantity() { return getUndelivered(); }
    public UndeliveredReason getReason() { return getUndeliveredReason(); }
    public void setReturned(GsQuantity value, UndeliveredReason reason) { recordUndelivered(value, reason); }

    public UndeliveredReason getUndeliveredReason() {
      // The reason is reported only while a shortfall exists, so a reason left behind after
      // resetting to zero is hidden.
      if (undelivered.isNonZero()) return undeliveredReason;
      return null;
    }

    private void deliver(Trace trace) {
      
      val tradeGoods = deliveryGoods.getCustomerTradeGoods();
      val stateStore = (CustomerGoodsState.CustomerGoodsStateStore) session.getRelated(CustomerGoodsState.class);
      
      // 配送準備可の数と配送準備可にある商品数量のうち小さいほうを取得                // 配送準備中から配送準備可へ
      GsQuantity limitedQty = getDeliverableQuantity();
      // Never moves more than the DELIVERING state holds: with 7 deliverable but only 5 in
      // DELIVERING, 5 are moved.
      limitedQty = limitedQty.min(stateStore.sumQuantity(tradeGoods.f_id, DELIVERING));
      // Passes null as the target state, unlike the shortfall move below, which names STOCK_ALLOC.
      stateStore.changeState(tradeGoods.f_id, DELIVERING, limitedQty, null);

      // ↑が済んだら、未配送の商品状態数量を、配送準備中から入出庫待ちへ移動
      if (getUndelivered().isZero()) return;
      // The undelivered part goes back from DELIVERING to STOCK_ALLOC; everything from here on
      // runs only for a shortfall.
      stateStore.changeState(tradeGoods.f_id, DELIVERING, getUndelivered(), STOCK_ALLOC);
      
      // 在庫抽出を登録する
      val ext = new InventoryAllocation.Extraction();
      ext.quantity = getUndelivered();
      ext.depotId = deliveryGoods.dvg_depot_id;
      ext.depotLocId = deliveryGoods.dvg_depot_loc_id;
      
      // 在庫割り当て
      val allocStore = (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);      
      // Ties the allocation to the trace created in complete and to this record's customer trade
      // goods and depot location.
      allocStore.allocate(trace.f_id, deliveryGoods.dvg_cust_trade_goods_id, getUndelivered(), deliveryGoods.dvg_depot_id, deliveryGoods.dvg_depot_loc_id);
      
      // 配送停止レコードを作成
      UndeliveredRecord.UndeliveredRecordStore undelivStore = (UndeliveredRecord.UndeliveredRecordStore) session.getRelated(UndeliveredRecord.class);
      val undelivRec = undelivStore.newRecord();
      undelivRec.urd_trace_id = trace.f_id;
      undelivRec.urd_delivery_goods_id = deliveryGoods.f_id;
      undelivRec.urd_quantity = getUndelivered();
      // The reason chosen in recordUndelivered is stored here by its id.
      undelivRec.urd_undeliv_reason_id = undeliveredReason.f_id;
      undelivRec.write(null);
    }
  }
}
