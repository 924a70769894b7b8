/*
 * A delivery as one unit for discarding it from the delivery list. delete names the records the
 * discard touches (the delivery, its customers and goods lines, and the customer trades they
 * carry), so that the caller can lock them first; with doit it discards the delivery: goods still
 * out for delivery go back to allocated, with their stock allocation, so that a new delivery plan
 * can take them, the trades'
 * states are recalculated, and the delivery with its customers and goods lines is deleted.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import java.util.HashSet;
import java.util.Set;

/**
 * 配送の破棄
 */
public class DeliveryModel {

  private final Session session;
  private final Delivery delivery;

  public DeliveryModel(Session session, Delivery delivery) {
    this.session = session;
    this.delivery = delivery;
  }

  /**
   * 破棄の対象となるレコードIDを返す。doitがtrueなら破棄する。
   */
  public Set<Long> delete(Object sender, boolean doit) {
    Set<Long> ids = new HashSet<>();
    Set<Long> tradeIds = new HashSet<>();
    ids.add(delivery.f_id);
    CustomerGoodsState.CustomerGoodsStateStore stateStore = session.getRelated(CustomerGoodsState.class);
    InventoryAllocation.InventoryAllocationStore allocStore = session.getRelated(InventoryAllocation.class);
    for (DeliveryCustomer customer: delivery.queryCustomers()) {
      ids.add(customer.f_id);
      tradeIds.add(customer.dvt_cust_trade_id);
      for (DeliveryRecord goods: customer.queryGoods()) {
        ids.add(goods.f_id);
        if (!doit || delivery.getState() == Delivery.DeliveryState.COMPLETED) continue;
        // 配送中の分を引当中に戻す
        GsQuantity qty = goods.dvg_quantity.min(stateStore.sumQuantity(goods.dvg_cust_trade_goods_id, GoodsStatus.DELIVERING));
        stateStore.changeState(goods.dvg_cust_trade_goods_id, GoodsStatus.DELIVERING, qty, GoodsStatus.STOCK_ALLOC);
        // 引当中に戻した分を在庫引当に戻す
        allocStore.allocate(delivery.dvy_trace_id, goods.dvg_cust_trade_goods_id, qty, goods.dvg_depot_id, goods.dvg_depot_loc_id);
      }
    }
    ids.addAll(tradeIds);
    if (!doit) return ids;

    for (Long tradeId: tradeIds) {
      CustomerTrade trade = session.getById(tradeId);
      if (trade == null) continue;
      trade.recalcState();
      trade.write(sender);
    }
    delivery.delete(false);
    return ids;
  }
}
