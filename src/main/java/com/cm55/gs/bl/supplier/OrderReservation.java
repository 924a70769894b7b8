/*
 * Corrects the ordered quantity of a SuppOrderGoods to a new value. SimpleAdjustment only stores
 * that value on the goods. OrderReservationModel also wraps each OrderChain of the goods in a
 * ChainSlot whose remaining quantity a caller may lower. Its write then stores the goods and every
 * changed chain within one savepoint. Both constructors take the session from the goods, so all
 * writes go through that same session.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateStore;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 発注量の訂正を行う。
 * 訂正数量と現在の確保(要求)数量とを比較し、差が出る場合は、発注元において要求を追加したり、余分な要求を削除する。
 *
 */
public abstract class OrderReservation {

  protected Session session;
  protected SuppOrderGoods orderGoods;
  protected GsQuantity quantity;

  protected OrderReservation(SuppOrderGoods orderGoods, GsQuantity toQuantity) {
    this.orderGoods = orderGoods;
    this.session = orderGoods.getSession();
    this.quantity = toQuantity;
  }

  /** 新しい要求数 */
  public GsQuantity getQuantity() {return quantity;}
  
  /**
   * Subclasses store the new quantity and any dependent records; OrderReservationModel passes
   * sender on to the chain writes, while SimpleAdjustment does not use it.
   */
  public abstract void write(Object sender);
  
  /**
   * SuppOrderGoodsの数量訂正の単純ケース。
   *
   */
  public static class SimpleAdjustment extends OrderReservation {
    
    public SimpleAdjustment(SuppOrderGoods orderGoods, GsQuantity quantity) {
      super(orderGoods, quantity);
    }
    
    @Override
    public void write(Object sender) {
      Transaction savept = session.setSavePoint();
      try {
        // Only sog_adjust_qty changes here; the chain records of the goods are left as they are.
        orderGoods.sog_adjust_qty = quantity;
        orderGoods.write(null);
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }
  
  /**
   * The model for sub-quantities of orderGoods.
   */
  public static class OrderReservationModel extends OrderReservation {

    /**
     * 本クラスのためのロガー
     */
    private static final Logger logger = LoggerFactory.getLogger(OrderReservationModel.class);

    private ChainSlot[] slots;
    private GsQuantity chainQuantity;
    
    public OrderReservationModel(SuppOrderGoods orderGoods, GsQuantity toQuantity) {
      super(orderGoods, toQuantity);
      // One slot per chain of the goods, in the order getChains returns them, so getSlot rows
      // follow that order.
      slots = new Converter<OrderChain, ChainSlot>(ChainSlot.class) {
        @Override
        public ChainSlot convert(OrderChain chain) {
          return new ChainSlot(chain);
        }
      }.toTypedArray(orderGoods.getChains());
      
      // Sum of all chain quantities, taken once at construction and not recomputed when slots
      // change; chains of 3 and 4 give 7.
      chainQuantity = GsQuantity.ZERO;
      for (ChainSlot slot:slots) chainQuantity = chainQuantity.add(slot.chain.coc_quantity);
      
      if (logger.isTraceEnabled()) {
         logger.trace(
          "SuppOrderGoodsSubtraction "+
             orderGoods.sog_adjust_qty+" to "+
              toQuantity
              +", orderChainQty:"+chainQuantity);
      }
    }
    public SuppOrderGoods getOrderGoods() {return orderGoods;}
    
    /** 不足があるか */
    public boolean isShortage() {
      // True when the new quantity is below that sum, e.g. a new quantity of 5 against chains
      // totalling 7.
      if (quantity.compareTo(chainQuantity) < 0) return true;
      return false;
    }
    
    public int getSlotCount() {return slots.length;}
    
    public ChainSlot getSlot(int row) {return slots[row];}
    
    /**
     * Unlike chainQuantity, this total reflects any remaining values set on slots since
     * construction.
     */
    public GsQuantity getTotalRemaining() {
      GsQuantity qty = GsQuantity.ZERO;
      for (ChainSlot slot:slots) {
        qty = qty.add(slot.getRemaining());
      }
      return qty;
    }
    
    @Override
    public void write(Object sender) {
      Transaction savept = session.setSavePoint();
      try {
        orderGoods.sog_adjust_qty = quantity;
        orderGoods.write(null);
        // Slots are written after the goods and before commit, so goods and chain changes are
        // committed together.
        for (ChainSlot slot:slots) slot.write(sender);
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
    
    public class ChainSlot {
      private OrderChain chain;
      private GsQuantity remaining;
      private ChainSlot(OrderChain chain) {
        this.chain = chain;
        // Remaining starts equal to the stored quantity, so a slot nobody changes writes nothing.
        this.remaining = chain.coc_quantity;
      }
      public Customer getCustomer() {
        return chain.getCustTradeGoods().getCustomerTrade().getCustomer();
      }
      public GsQuantity getRecordQuantity() {
        return chain.coc_quantity;
      }
      public GsQuantity getRemaining() {
        return remaining;
      }
      public void setRemaining(GsQuantity value) {
        remaining = value;
      }
      private void write(Object sender) {
        // An unchanged slot causes no state change and no chain write.
        if (getRecordQuantity().hasSameSignificant(remaining)) return;
        // Quantity dropped from this chain; a stored 5 with remaining 2 gives 3.
        GsQuantity subtract = getRecordQuantity().subtract(remaining);
        CustomerGoodsStateStore stateStore = (CustomerGoodsStateStore)session.getRelated(CustomerGoodsState.class);
        // The dropped quantity is passed to the customer goods state store for this chain's trade
        // goods, with RESERVED as the first state and ASSUMED_ORDER as the second.
        stateStore.changeState(chain.coc_cust_trade_goods_id, GoodsStatus.RESERVED, subtract, GoodsStatus.ASSUMED_ORDER);
        // A remaining of zero removes the chain; otherwise the chain keeps the lower quantity, 2
        // in the example above.
        if (remaining.isZero()) {
          // 削除
          chain.delete(sender);
        } else {
          chain.coc_quantity = remaining;
          chain.write(sender);
        }
      }
    }
  }

}
