/*
 * The contents of one delivery for the delivery list print: one slot per customer trade on the
 * delivery, in delivery order, each with one slot per goods record to deliver.
 */
package com.cm55.gs.bl.deliverylist;

import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryRecord;

/**
 * 配送の取引・商品一覧
 */
public class DeliveryTradeSlots {

  private final Delivery delivery;
  private final TradeSlot[] tradeSlots;

  public DeliveryTradeSlots(Delivery delivery) {
    this.delivery = delivery;
    DeliveryCustomer[] trades = delivery.queryCustomers();
    tradeSlots = new TradeSlot[trades.length];
    for (int i = 0; i < trades.length; i++) tradeSlots[i] = new TradeSlot(trades[i]);
  }

  public Delivery getDelivery() {
    return delivery;
  }

  public int size() {
    return tradeSlots.length;
  }

  public TradeSlot getTradeSlot(int index) {
    return tradeSlots[index];
  }

  /** 配送先の取引一件 */
  public static class TradeSlot {
    public final DeliveryCustomer trade;
    private final GoodsSlot[] goodsSlots;

    private TradeSlot(DeliveryCustomer trade) {
      this.trade = trade;
      DeliveryRecord[] goods = trade.queryGoods();
      goodsSlots = new GoodsSlot[goods.length];
      for (int i = 0; i < goods.length; i++) goodsSlots[i] = new GoodsSlot(goods[i]);
    }

    public int size() {
      return goodsSlots.length;
    }

    public GoodsSlot getGoodsSlot(int index) {
      return goodsSlots[index];
    }
  }

  /** 配送商品一件 */
  public static class GoodsSlot {
    public final DeliveryRecord deliveryGoods;

    private GoodsSlot(DeliveryRecord deliveryGoods) {
      this.deliveryGoods = deliveryGoods;
    }
  }
}
