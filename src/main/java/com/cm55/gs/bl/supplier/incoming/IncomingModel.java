/*
 * Finds the ordered-goods rows of processing supplier orders whose done quantity is still below
 * their adjust quantity. It wraps each row in a Slot and caches the array until a setter or
 * an adjust run clears it. Callers read slots by index, then set new adjust quantities for chosen
 * rows or for all of them inside one session transaction. Each changed row triggers a status
 * recalculation of its order group.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder.OrderStatus;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * 処理中の発注の発注商品について、補正数量を調整する。
 *
 */
public class IncomingModel {

  private static final Logger log = LoggerFactory.getLogger(IncomingModel.class);
  private Session session;
  
  public IncomingModel(Session session) {
    this.session = session;
  }
  
  private int daysBack;
  private boolean onlyAdjustable;
  private Supplier supplier;
  /**
   * Lazily built cache, where null means the next access reloads it. Indices passed to getSlot and
   * adjustSlots point into this array, so they are stale after any setter or reset.
   */
  private Slot[] slots;
  
  public Supplier getSupplier() {
    return supplier;
  }
  public void setSupplier(Supplier value) {
    supplier = value; 
    reset();
  }  
  public int getDaysBack() { return daysBack; }
  public void setDayCount(int value) { 
    // Zero selects orders traced up to today. Negative values are rejected before the cache is
    // cleared.
    if (value < 0) throw new IllegalArgumentException();
    this.daysBack = value; 
    reset();
    }
  
  public boolean isAdjustable() {
    return onlyAdjustable;
  }
  public void setAdjustable(boolean value) {
    onlyAdjustable = value;
    reset();
  }
  public int size() {
    load(null);
    return slots.length;
  }
  public Slot getSlot(int row) {
    load(null);
    return slots[row];
  }
  public void reset() {
    slots = null;
  }
  /**
   * Each entry of indices must be a position in the current slot array, and an out-of-range entry
   * throws. Rows whose receipt or balance is already FULL are skipped. A row is written only when
   * the new quantity differs from the stored one, so unchanged rows cause no write and no group
   * recalculation.
   */
  public void adjustSlots(ProgressInfo info, int[] indices) {
    load(null);
    if (info == null) info = new ProgressInfo();
    Transaction savePt = session.setSavePoint();
    try {
      ProgressInfo counter = info.addChild(null, indices.length);
      for (int i = 0; i < indices.length; i++) {
        Slot slot = slots[indices[i]];
        SuppOrderGoods orderGoods = slot.getOrderGoods();
        counter.inc();
        if (orderGoods.getReceiptStatus() == CompletionMark.FULL || orderGoods.getBalanceStatus() == CompletionMark.FULL) continue;
        if (log.isTraceEnabled()) log.trace(orderGoods.getGoods().gds_code+", adjust:"+orderGoods.sog_adjust_qty+", done:"+orderGoods.sog_done+", buying:"+orderGoods.getBalanceQuantity());
        GsQuantity newAdjustQty = slot.getAdjustedQuantity();
        if (!orderGoods.sog_adjust_qty.hasSameSignificant(newAdjustQty)) {
          orderGoods.sog_adjust_qty = newAdjustQty;
          orderGoods.write(null);
          orderGoods.getOrderGroup().recalcStatus();
        }
      }
      // Reached only when every chosen row was handled. On an exception the finally block's
      // rollback runs without this commit.
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // Cleared so the next read queries again, and rows whose done quantity now reaches the new
    // adjust quantity drop out.
    reset();
  }
  
  /**
   * Applies the same per-row rules as adjustSlots to every cached slot in array order.
   */
  public void adjustAll(ProgressInfo info) {
    load(null);
    if (info == null) info = new ProgressInfo();
    Transaction savePt = session.setSavePoint();
    try {
      ProgressInfo counter = info.addChild(null, slots.length);
      for (Slot slot: slots) {
        SuppOrderGoods orderGoods = slot.getOrderGoods();
        counter.inc();
        if (orderGoods.getReceiptStatus() == CompletionMark.FULL || orderGoods.getBalanceStatus() == CompletionMark.FULL) continue;
        if (log.isTraceEnabled()) log.trace(orderGoods.getGoods().gds_code+", adjust:"+orderGoods.sog_adjust_qty+", done:"+orderGoods.sog_done+", buying:"+orderGoods.getBalanceQuantity());
        GsQuantity newAdjustQty = slot.getAdjustedQuantity();
        if (!orderGoods.sog_adjust_qty.hasSameSignificant(newAdjustQty)) {
          orderGoods.sog_adjust_qty = newAdjustQty;
          orderGoods.write(null);
          orderGoods.getOrderGroup().recalcStatus();
        }
      }
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    reset();
  }
  
  /**
   * When the cache exists it only marks progress done. Otherwise it runs one query and then
   * optionally filters, and progress gets two children: the record read and the adjustability
   * check.
   */
  public void load(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    if (this.slots != null) {
      progRoot.done();
      return;
    }
    ProgressInfo progArray = progRoot.addChild(null, 2);

    if (log.isTraceEnabled()) log.trace("getting records");
    // For example, daysBack 7 keeps orders whose trace date is on or before seven days before
    // today.
    EDate lastDate = new EDate().plusDays(-daysBack);
    // Keeps only processing, non-return orders and only rows with done below adjust quantity.
    // Sorting by supplier, order and sort order keeps the slots grouped that way.
    String sql = "select SOG.f_id "
        + "from gs_supp_order_goods SOG "
        + "left outer join gs_supp_order SOR on sog_supp_order_id=SOR.f_id "
        + "left outer join gs_trace TRC on sor_trace_id=TRC.f_id "
        + "where sor_status=" + OrderStatus.PROCESSING.ordinal() + " "
        + "and trc_date<=? and sog_done < sog_adjust_qty";
    if (supplier != null) sql += " and sor_supplier_id=" + supplier.f_id ;
    sql += " and sor_return_reason_id is null "
        + "order by sor_supplier_id, SOR.f_id, sog_sort_order";
    SuppOrderGoods.Store goodsStore = (SuppOrderGoods.Store)session.getRelated(SuppOrderGoods.class);
    SuppOrderGoods[] recs = goodsStore.getRecordsByQuery(progArray.addChild("レコード読み込み", 1), sql, new Object[] { lastDate });
    if (log.isTraceEnabled()) log.trace("creating slots");

    ArrayList<Slot> slotList = new Converter<SuppOrderGoods, Slot>(Slot.class) {
      @Override
      public Slot convert(SuppOrderGoods orderGoods) { return new Slot(orderGoods);
      }
    }.toArrayList(recs);
    if (onlyAdjustable) {
      if (log.isTraceEnabled()) log.trace("eliminating non adjustable");
      ProgressInfo counter = progArray.addChild("補正可能チェック", slotList.size());
      // Walks backwards so that removing an element does not shift the entries not yet checked.
      for (int i = slotList.size() - 1; i >= 0; i--) {
        counter.inc();
        if (!slotList.get(i).canAdjust()) {
          slotList.remove(i);
        }
      }
      counter.done();
    }

    this.slots = slotList.toArray(new Slot[0]);
    // Slots need the session for adjust, and their constructor does not receive it.
    for (Slot slot: slots) {
      slot.session = session;
    }
    progRoot.done();
  }

  public static class Slot {
    private Session session;
    private Slot(SuppOrderGoods orderGoods) {
      this.orderGoods = orderGoods;
    }
    private SuppOrderGoods orderGoods;

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }
    
    /**
     * Example: done 3, balance 5 and chain 2 give a new adjust quantity of 5.
     */
    public GsQuantity getAdjustedQuantity() {
      
      // 消化済み、発注残、連鎖数量のうち最も大きい値を採用する
      return orderGoods.sog_done.max(orderGoods.getBalanceQuantity()).max(orderGoods.getChainQuantity());
    }

    /**
     * True when that maximum is not equal to the stored adjust quantity under hasSameSignificant.
     */
    public boolean canAdjust() {
      return  !getAdjustedQuantity().hasSameSignificant(orderGoods.sog_adjust_qty);
    }

    /**
     * Writes this one slot in its own transaction, without the FULL-status and unchanged checks
     * that the bulk methods make.
     */
    public void adjust() {
      Transaction savePt = session.setSavePoint();
      try {
        orderGoods.sog_adjust_qty = getAdjustedQuantity();
        orderGoods.write(null);
        orderGoods.getOrderGroup().recalcStatus();
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }    
  }
}
