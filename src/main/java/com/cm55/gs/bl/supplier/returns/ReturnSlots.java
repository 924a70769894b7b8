/*
 * Prepares and records the return of goods for one supplier order that carries a return reason.
 * The constructor builds one ReturnSlot per order line that still has an undone bought quantity.
 * Each slot loads that line's buying records, incoming records, stock allocation and purchase
 * price. recordReturn then inserts one return incoming group and lets every slot spread its
 * remaining quantity over its buying records and reduce its stock allocation. After that it
 * recalculates the order status and commits, all inside one save point.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

/**
 * Slots to assign incoming goods to for specified supplier.
 */
@Deprecated
public class ReturnSlots {

  private static final Logger log = LoggerFactory.getLogger(ReturnSlots.class);

  /** Session */
  protected Session session;

  /** Target supplier */
  protected Supplier supplier;

  /** Target supplier ordrer */
  protected SupplierOrder suppOrder;

  /** Slots each of which represent incoming slot. */
  protected ReturnSlot[] slots;

  /** Creates from a returning supplier order. */
  public ReturnSlots(SupplierOrder suppOrder) {

    // Only return orders are meant to reach here; the check is skipped when assertions are
    // disabled.
    assert (suppOrder.sor_return_reason_id != null); // 返品である

    session = suppOrder.getSession();
    this.suppOrder = suppOrder;
    supplier = suppOrder.getSupplier();

    ArrayList<ReturnSlot> list = new ArrayList<>();
    for (SuppOrderGoods orderGoods : suppOrder.getOrderGoods()) {
      ReturnSlot slot = new ReturnSlot(orderGoods);
      // Lines with nothing left are dropped, so size() counts only the slots that recordReturn
      // will process.
      if (!slot.getRemainingQuantity().isZero()) list.add(slot);
    }

    slots = list.toArray(new ReturnSlot[0]);
  }

  /** Number of returned slots */
  public int size() {
    return slots.length;
  }
  
  /** nth slot of return */
  public ReturnSlot getSlot(int index) {
    return slots[index];
  }

  /** Supplier */
  public Supplier getSupplier() {
    return supplier;
  }

  /** Supplier Order */
  public SupplierOrder getSuppOrder() {
    return suppOrder;
  }

  /** Registers incoming. */
  public void recordReturn(Trace trace) {

    // All writes below happen inside this save point, and the rollback in finally is reached on
    // every exit, including when a slot throws before commit.
    Transaction savept = session.setSavePoint();
    try {
      // 受け取った在庫グループ
      SupplierIncomingGroup.SupplierIncomingGroupStore groupStore = session.getRelated(SupplierIncomingGroup.class);
      SupplierIncomingGroup group = groupStore.newRecord();
      group.sig_trace_id = trace.f_id;
      group.sig_supplier_id = supplier.f_id;
      group.sig_return = true;
      // The group is inserted before the slots run because every incoming record copies
      // group.f_id.
      group.insert(null);

      // このグループに所属する個々の入荷情報
      for (ReturnSlot slot: slots) {
        slot.registerIncoming(trace, group);
      }
      
      // The order status is recalculated only after every line has updated its done quantities.
      suppOrder.recalcStatus();
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * 返品スロット
   */
  public class ReturnSlot {

    /** 注文 */
    SuppOrderGoods orderGoods;

    /** 購入情報 */
    PurchasePrice info;
    
    /** 当初の在庫引当 */
    InventoryAllocation stockAlloc;

    /** Buying goods */
    SupplierBuyingGoods[] buyingGoods;

    /** Received goods */
    SupplierIncoming[] incomingGoods;

    /** The quantiy provide is specified by buying */
    GsQuantity buyingQuantity = GsQuantity.ZERO;

    /** The quantity which have been provided to incoming group */
    GsQuantity doneQuantity = GsQuantity.ZERO;

    /**
     * The quantity to be provided to incoming group.
     * This means : totalOrder - totalProvided
     * So it must not be negative value.
     */
    GsQuantity remainingQuantity = GsQuantity.ZERO;
    
    /**
     * Adds up the line's buying records into buyingQuantity and doneQuantity, checks the incoming
     * records against the done total, and derives the remainder. For example, 10 bought with 4
     * done leaves 6 remaining.
     */
    private ReturnSlot(SuppOrderGoods orderGoods) {

      if (log.isTraceEnabled()) log.trace("Slot creation");

      this.orderGoods = orderGoods;
      stockAlloc = findStockAlloc(orderGoods);

      // BuyingGoodsを取得する
      buyingGoods = orderGoods.getBalances();

      doneQuantity = GsQuantity.ZERO;
      for (SupplierBuyingGoods bg : buyingGoods) {
        if (log.isTraceEnabled()) log.trace(" buyingGoods:" + bg);
        buyingQuantity = buyingQuantity.add(bg.sbg_quantity); // 購入数量合計
        doneQuantity = doneQuantity.add(bg.sbg_done); // 完了数量合計
      }
      
      GsQuantity check = GsQuantity.ZERO;
      incomingGoods = orderGoods.getAllocations();
      for (SupplierIncoming sc : incomingGoods) {
        if (log.isTraceEnabled()) log.trace(" incoming:" + sc);
        check = check.add(sc.sin_quantity);
      }
      // The incoming records must add up to exactly what the buying records mark as done.
      assert (check.hasSameSignificant(doneQuantity));

      remainingQuantity = buyingQuantity.subtract(doneQuantity);

      // 価格情報の読み込み
      PurchasePrice.PurchasePriceStore infoStore = session.getRelated(PurchasePrice.class);
      // The price is looked up by this order's supplier and the line's goods id.
      info = infoStore.findRecord(supplier.f_id, orderGoods.sog_goods_id);
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }
    
    public InventoryAllocation getStockAlloc() {
      return stockAlloc;
    }

    /** Supplier price information. */
    public PurchasePrice getInfo() {
      return info;
    }

    /** Goods of order. */
    public Goods getGoods() {
      return orderGoods.getGoods();
    }

    /** Buying quantity. */
    public GsQuantity getBuyingQuantity() {
      return buyingQuantity;
    }

    /** Incoming quantity */
    public GsQuantity getDoneQuantity() {
      return doneQuantity;
    }

    /** Remaining quantity */
    public GsQuantity getRemainingQuantity() {
      return remainingQuantity;
    }

    /**
     * Registers incoming.
     *   - SupplierIncoming を登録する
     *   - 当初の在庫引当を減らすか削除する
     */
    private void registerIncoming(Trace trace, SupplierIncomingGroup group) {

      assert (remainingQuantity.isPositive());

      // 入荷情報を登録する
      SupplierIncoming.SupplierIncomingFinder incStore = session.getRelated(SupplierIncoming.class);

      // 入荷数
      GsQuantity quantity = remainingQuantity;
      // Walks the buying records in order, taking at most each record's open amount. For example,
      // 6 remaining over two records of 5 with 2 done each takes 3 and then 3, leaving quantity at
      // zero.
      for (SupplierBuyingGoods bg : this.buyingGoods) {
      
        // 当該SupplierBuyingGoodsの未完了数
        GsQuantity thisQty = bg.sbg_quantity.subtract(bg.sbg_done).min(quantity);

        if (!thisQty.isZero()) {
          
          SupplierIncoming incoming = incStore.newRecord();
          incoming.sin_supplier_id = supplier.f_id;
          incoming.sin_goods_id = orderGoods.sog_goods_id;
          incoming.sin_quantity = thisQty;
          incoming.sin_order_goods_id = orderGoods.f_id;
          incoming.sin_buying_goods_id = bg.f_id;
          incoming.sin_group_id = group.f_id;
          incoming.write(null);

          // The buying record and the order line grow by the same amount, so the constructor's
          // incoming-versus-done check still holds when the slot is built again.
          bg.sbg_done = bg.sbg_done.add(thisQty);
          assert (bg.sbg_done.compareTo(bg.sbg_quantity) <= 0);
          bg.write(null);
          bg.recalcStatus(true);

          orderGoods.sog_done = orderGoods.sog_done.add(thisQty);
          orderGoods.write(null);
          orderGoods.refreshOrderGroup();

          quantity = quantity.subtract(thisQty);
        }

      }
      // The open amounts across the buying records must cover the whole remainder.
      assert (quantity.isZero());

      // 当初の在庫引当について数量を減らすか、それが尽きていれば削除する
      if (stockAlloc.sal_quantity.hasSameSignificant(remainingQuantity)) {
        // 送り返したのと同じ数量なので削除
        stockAlloc.delete(null);
      } else {
        if (log.isTraceEnabled()) log.trace(stockAlloc.sal_quantity+", "+remainingQuantity);
        // レコードでその分を減らす
        assert (stockAlloc.sal_quantity.compareTo(remainingQuantity) > 0);
        // An allocation larger than the returned amount is reduced, so 8 allocated with 6 returned
        // leaves 2; an exact match of 6 deletes the record in the branch above.
        stockAlloc.sal_quantity = stockAlloc.sal_quantity.subtract(remainingQuantity);
        stockAlloc.write(null);
      }
    }
  }
  
  /** 注文に対応する在庫引当を取得する */
  protected InventoryAllocation findStockAlloc(SuppOrderGoods orderGoods) {
    InventoryAllocation.InventoryAllocationStore store = session.getRelated(InventoryAllocation.class);
    // Looks up the single allocation tied to this order line by the line's id.
    return store.findOne("sal_supp_order_goods_id="+orderGoods.f_id);
  }
}
