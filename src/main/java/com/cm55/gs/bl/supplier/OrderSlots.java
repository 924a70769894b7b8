/*
 * Edits the reorder settings (order point, adequate stock and order unit) for a fixed list of
 * goods ids. The constructor loads the stored OrderPolicy records and pairs each id with its
 * record, or with null, in a OrderSlot whose public fields the caller edits. commit first validates
 * every slot and returns the first warning without writing anything. Only when all slots pass does
 * it flush each slot inside a session save point and return null. A slot left at the defaults
 * (zero adequate stock, order unit one) needs no record: a missing record is not created, and an
 * existing one is deleted.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class OrderSlots {

  private static final Logger logger = LoggerFactory.getLogger(OrderSlots.class);

  protected Session session;

  protected Long goodsIds[];

  protected OrderSlot[]  slots;

  public OrderSlots(Session session, Long[] goodsIds) {
    this.session = session;
    this.goodsIds = goodsIds;

    OrderPolicyStore policyStore = (OrderPolicyStore)session.getRelated(OrderPolicy.class);

    // The loop pairs element i of this result with goodsIds[i], so the result must line up with
    // the ids, holding null where a goods has no record.
    OrderPolicy[] policyRecs = policyStore.findByGoodsIds(goodsIds);
    slots = new OrderSlot[goodsIds.length];
    for (int i = 0; i < slots.length; i++) {
      OrderSlot slot = new OrderSlot(goodsIds[i], policyRecs[i]);
      slots[i] = slot;
    }
  }

  public int size() {
    return slots.length;
  }

  public OrderSlot get(int row) {
    return slots[row];
  }

  public String commit(Object sender) {

    // 事前チェック
    for (OrderSlot slot:slots) {
      String warning = slot.validate();
      if (warning != null) return warning;
    }

    OrderPolicyStore policyStore = (OrderPolicyStore)session.getRelated(OrderPolicy.class);

    Transaction savePt = session.setSavePoint();
    try {

      for (OrderSlot slot:slots) {
        slot.flush();
      }

      savePt.commit();
    } finally {
      savePt.rollback();
    }
    return null;
  }

  /**
   * One editable row per goods id. policy holds the stored record or null, and flush replaces a
   * null with a new record when one has to be created.
   */
  public class OrderSlot {

    OrderPolicy policy;

    Long goodsId;

    public GsQuantity orderPoint;

    public GsQuantity adequateStock;

    public GsQuantity orderUnit;

    private OrderSlot(Long goodsId, OrderPolicy policyRec) {
      this.goodsId = goodsId;
      this.policy = policyRec;

      if (logger.isTraceEnabled()) logger.trace(goodsId + ","+policyRec);

      if (policyRec != null) {
        this.orderPoint = policyRec.gop_order_point;
        this.adequateStock = policyRec.gop_adequate_stock;
        this.orderUnit = policyRec.gop_order_unit;
      } else {
        // Without a stored record the slot starts at the defaults: order unit one, and zero for
        // orderPoint and adequateStock until the caller assigns other values.
        this.orderPoint = GsQuantity.ZERO;
        this.adequateStock = GsQuantity.ZERO;
        this.orderUnit = GsQuantity.ONE;
      }
    }

    public Goods getGoods() {
      return (Goods)session.getById(goodsId);
    }

    /**
     * Rejects an order unit of zero or less. When adequate stock is positive, it also rejects an
     * order point at or above it. Example: adequate stock 10 with order point 10 fails, order
     * point 9 passes, and adequate stock 0 skips the second check.
     */
    String validate() {
      if (orderUnit.isNotPositive()) return "発注単位が０以下のものがあります";
      if (this.adequateStock.isPositive() && this.orderPoint.compareTo(adequateStock) >= 0) return "発注点が適正在庫数以上のものがあります";
      return null;
    }

    void flush() {

      if (logger.isTraceEnabled()) logger.trace("Slot.flush "+policy);
      if (logger.isTraceEnabled()) logger.trace("new values:" + this.orderPoint+","+this.adequateStock+","+this.orderUnit);

      // 元のレコードがない場合
      if (policy == null) {

        // 有効値でない場合
        if (adequateStock.isZero() && orderUnit.hasSameSignificant(GsQuantity.ONE)) {
          if (logger.isTraceEnabled()) logger.trace("record not needed");
          return;
        }

        OrderPolicyStore policyStore = (OrderPolicyStore)session.getRelated(OrderPolicy.class);
        policy = policyStore.newRecord();
        policy.gop_goods_id = goodsId;

      } else {

        // When all three fields hold the very same objects as the record, nothing is written.
        if (policy.gop_order_point == this.orderPoint
          && policy.gop_adequate_stock == this.adequateStock
          && policy.gop_order_unit == this.orderUnit) {
          if (logger.isTraceEnabled()) logger.trace("no value Changed");
          return;
        }

        // 変更後有効値でない場合
        if (adequateStock.isZero() && orderUnit.hasSameSignificant(GsQuantity.ONE)) {
          policy.delete(null);
          return;
        }
      }


      // Reached for a newly created record or a changed one. All three fields are copied and the
      // record is written.
      policy.gop_order_point = this.orderPoint;
      policy.gop_adequate_stock = this.adequateStock;
      policy.gop_order_unit = this.orderUnit;
      policy.write(null);
    }
  }
}
