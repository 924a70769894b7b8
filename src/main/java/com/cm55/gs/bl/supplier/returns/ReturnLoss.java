/*
 * Writes off as loss the part of a return order that was never bought back, recording it against
 * inventory, cost and order state. The constructor keeps one GoodsSlot for each order line that
 * still has a positive remaining quantity, and each slot starts with its loss quantity equal to
 * that remainder. The caller may lower quantities with adjustLoss, sets a LossReason, checks the
 * input with validateLossReason and then calls createLoss. That call writes a Loss header and,
 * through each slot, a LossGoods row, then reduces the sales allocation and the order line's
 * adjust quantity.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ReturnLoss {

  private static final Logger log = LoggerFactory.getLogger(ReturnLoss.class);
  
  private Session session;
  
  /** 大元の発注行  */
  private SupplierOrder suppOrder;
  
  private GoodsSlot[] slots;
  
  private LossReason loss;
  
  public ReturnLoss(SupplierOrder suppOrder) {
    // Only a return order that is not yet fully bought or fully received is accepted.
    assert(suppOrder.sor_return_reason_id != null);
    assert((suppOrder.getBuyingCompleted() != CompletionMark.FULL)
        && (suppOrder.getIncomingCompleted() != CompletionMark.FULL));
    session = suppOrder.getSession();
    this.suppOrder = suppOrder;
    List<GoodsSlot> list = new ArrayList<>();
    for (SuppOrderGoods orderGoods: suppOrder.getOrderGoods()) {
      GoodsSlot goodsSlot = new GoodsSlot(orderGoods);
      // Lines with nothing left, zero or negative, get no slot, so they are never offered or
      // written.
      if (goodsSlot.remaining.compareTo(GsQuantity.ZERO) > 0) list.add(goodsSlot);      
    }
    slots = list.toArray(new GoodsSlot[0]);
  }
  
  public Supplier getSupplier() {
    return suppOrder.getSupplier();
  }
  
  public int size() {
    return slots.length;
  }
  
  public GoodsSlot getSlot(int row) {
    return slots[row];
  }
  
  public void setLoss(LossReason value) {
    this.loss = value;
  }
  
  public LossReason getLoss() {
    return loss;
  }
  
  /**
   * Returns null when valid and a message otherwise: one message when some slot has a positive
   * loss but no reason is set, another when no slot has a positive loss at all.
   */
  public String validateLossReason() { 
    boolean lossExists = false;
    for (GoodsSlot slot: slots) {
      if (slot.lossQuantity.compareTo(GsQuantity.ZERO) > 0) {
        lossExists = true;
      }
    }
    if (lossExists) {
      if (loss == null) return "\u30ed\u30b9\u7406\u7531\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093";
      return null;
    }
    return "\u66f8\u8fbc\u307f\u3079\u304d\u60c5\u5831\u304c\u3042\u308a\u307e\u305b\u3093";
  }
  
  public class GoodsSlot {
    
    /** ロス調整される発注商品行  */
    private SuppOrderGoods orderGoods;
    
    /** 売上  */
    private InventoryAllocation sale;
    
    private SupplierBuyingGoods[] buyingGroups;
    
    /**
     * Sum of the quantities already bought against this line, taken from its balances.
     */
    private GsQuantity buyingTotal = GsQuantity.ZERO;

    /** 調整数から購入数合計を引いた残りの数量 */
    private GsQuantity remaining = GsQuantity.ZERO;
    
    /** 実際にロス指定される数量  */
    private GsQuantity lossQuantity = GsQuantity.ZERO;
    
    private GoodsSlot(SuppOrderGoods orderGoods) {
      this.orderGoods = orderGoods;
      this.sale = orderGoods.getSalesLinks();           
      // 既にある購入数量を計算する
      this.buyingGroups = orderGoods.getBalances();
      for (SupplierBuyingGoods bg: buyingGroups) {
        buyingTotal = buyingTotal.add(bg.sbg_quantity);
      }
      // 残りを計算する
      // 残り = 調整数 - 購入済み数
      remaining 
        = orderGoods.sog_adjust_qty.subtract(buyingTotal)
        .min(orderGoods.sog_adjust_qty.subtract(orderGoods.sog_done));      
      lossQuantity = remaining;
    }
    
    public Goods getGoods() {
      return orderGoods.getGoods();
    }
    
    public GsQuantity getRemaining() {
      return remaining;
    }
    
    public GsQuantity getLossQuantity() {
      return lossQuantity;
    }
    
    /**
     * ロス数量を調整する
     * @param value
     * @return
     */
    public boolean adjustLoss(GsQuantity value) {
      boolean adjusted = false;
      // Only values above remaining are clamped; e.g. 8 with remaining 5 stores 5 and returns true
      // so the caller can show the corrected value.
      if (value.compareTo(remaining) > 0) {
        value = remaining;
        adjusted = true;
      }
      lossQuantity = value;
      return adjusted;
    }
    
    public CompletionMark getCompletion() {
      if (lossQuantity.isZero()) return CompletionMark.NONE;
      if (lossQuantity.compareTo(remaining) == 0) return CompletionMark.FULL; 
      return CompletionMark.HALF;
    }
    
    /**
     * ロス情報を記録する
     */
    private void recordLoss(Loss lossRecord) {
      if (log.isTraceEnabled()) log.trace("GoodsSlot.write");      
      // A slot with zero or negative loss writes nothing and leaves the order line as it is.
      if (lossQuantity.isNotPositive()) return;
      
      // sal_quantity = sal_quantity - loss
      // sal_quantity==0であれば消す
      sale.sal_quantity = sale.sal_quantity.subtract(lossQuantity);
      assert(sale.sal_quantity.isNotNegative());
      // An allocation reduced to zero is deleted rather than kept with a zero quantity.
      if (sale.sal_quantity.isZero()) sale.delete(null);
      else sale.write(null);

      // この商品の原価を取得する
      GoodsInventory.GoodsInventoryStore goodsInventoryStore = (GoodsInventory.GoodsInventoryStore)session.getRelated(GoodsInventory.class);
      PriceSet unitCost = new PriceSet();
      GoodsInventory goodsInv = goodsInventoryStore.findByGoodsId(orderGoods.sog_goods_id);
      // With no inventory record for the goods, the cost stays an empty PriceSet.
      if (goodsInv != null) unitCost = goodsInv.getUnitCost();
      
      // LossGoodsを作成する
      LossGoods.LossGoodsStore lossGoodsStore = (LossGoods.LossGoodsStore)session.getRelated(LossGoods.class);
      LossGoods lossGoods = lossGoodsStore.newRecord();
      // Links the row to the loss header, so that header must already have been written.
      lossGoods.lsg_loss_id = lossRecord.f_id;
      lossGoods.lsg_goods_id = orderGoods.sog_goods_id;
      lossGoods.lsg_supp_order_goods_id = orderGoods.f_id;
      lossGoods.lsg_depot_id = sale.sal_depot_id;
      lossGoods.lsg_quantity = lossQuantity;
      lossGoods.setCost(unitCost);
      lossGoods.write(null);

      // Adds this line's cost to the header's total; createLoss writes the header again afterwards
      // to store the total.
      lossRecord.addCost(unitCost, lossQuantity);
      
      /*
       * SuppOrderGoods.sog_adjust_qty から lossを引く
       */
      orderGoods.sog_adjust_qty = orderGoods.sog_adjust_qty.subtract(lossQuantity);
      orderGoods.write(null);
      
      if (log.isTraceEnabled()) {
        log.trace(""+"sog_adjust_qty:"+orderGoods.sog_adjust_qty+", totalPrice:"+orderGoods.getAdjustTotal());
      }
      
      // 必要でも不要でも発注グループのステータスを修正する。
      orderGoods.getOrderGroup().recalcStatus();    
    }
  }
  
  
  /**
   * ロス情報を書き込む
   * @param trace
   */
  public Loss createLoss(Trace trace) {
    
    Loss.LossDao lossStore = (Loss.LossDao)session.getRelated(Loss.class);
    LossGoods.LossGoodsStore lossGoodsStore = (LossGoods.LossGoodsStore)session.getRelated(LossGoods.class);
    GoodsInventory.GoodsInventoryStore goodsInventoryStore = (GoodsInventory.GoodsInventoryStore)session.getRelated(GoodsInventory.class);

    Loss lossRecord = lossStore.newRecord();
    lossRecord.los_trace_id = trace.f_id;
    // Needs a reason set first; validateLossReason returning null ensures this.
    lossRecord.los_reason_id = loss.f_id;
    lossRecord.los_supp_order_id = suppOrder.f_id;
    // The header is written before the slots, so the f_id copied into each LossGoods is read after
    // this write.
    lossRecord.write(null);
    
    /*
     * 各々の返品商品を記録 LossGoods
     */
    for (GoodsSlot slot: slots) {
      slot.recordLoss(lossRecord);
    }
    // Second write saves the costs that the slots added through addCost.
    lossRecord.write(null);    
    return lossRecord;
  }
}
