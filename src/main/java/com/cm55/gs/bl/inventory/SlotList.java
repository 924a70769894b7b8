/*
 * Keeps an ordered list of goods slots, each with a quantity and an optional depot, and keeps a
 * StockAvailability ledger in step with them. Whenever a slot with a depot is added, changed or
 * removed, its quantity is taken from or returned to the available stock of that goods and depot
 * pair. The ledger therefore always reflects what the current slots have claimed. Slot is an inner
 * class, so every slot updates the ledger of the list that created it. Subclasses build slots and
 * pass them to addSlot.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

abstract public class SlotList<T extends SlotList.Slot>  {
  private static final Logger log = LoggerFactory.getLogger(SlotList.class);
  
  protected Session session;
  
  protected ArrayList<T> slots = new ArrayList<>();
  
  /**
   * Built on the same session; it holds the available stock that slots draw down.
   */
  protected StockAvailability ledger;

  protected SlotList(Session session) {
    this.session = session;
    this.ledger = new StockAvailability(session);
  }

  /**
   * Only slots with a depot claim stock. For example, with 10 available at depot A, a slot of 3
   * leaves 7. The slot is appended, so its row index equals the list size before the call.
   */
  protected T addSlot(T newSlot) {
    // 倉庫が指定されている場合は利用可在庫を減らす。
    if (newSlot.depot != null) ledger.extractAvailable(newSlot.goods.f_id, newSlot.depot.f_id, newSlot.quantity);
    slots.add(newSlot);
    return newSlot;
  }
  
  public int size() {
    return slots.size();
  }
      
  public T getSlot(int row) {
    return slots.get(row);
  }
  
  /**
   * Wraps each per-depot availability entry for the goods in a DepotStock and keeps the ledger's
   * order. The figures already reflect what the slots have claimed.
   */
  public DepotStock[] findDepotStock(Long goodsId) {
    return new Converter<StockAvailability.DepotAvailability, DepotStock>(DepotStock.class) {
      @Override
      public DepotStock convert(StockAvailability.DepotAvailability aft) {
        return new DepotStock(aft);
      }      
    }.toTypedArray(ledger.getDepotAvails(goodsId));
  }

  // 倉庫別の利用可在庫
  static public class DepotStock {

    private StockAvailability.DepotAvailability depotAvail;
    
    private DepotStock(StockAvailability.DepotAvailability depotAvail) {
      this.depotAvail = depotAvail; 
    }
    
    public Depot getDepot() { return depotAvail.getDepot(); }
    
    public GsQuantity getQuantity() { return depotAvail.getAvailable(); }
    
    @Override
    public String toString() {
      return depotAvail.toString();
    }
    
    public String getSummary() {      
      // Depot name, a full-width colon, the quantity, then the unit 個.
      return getDepot().dpt_name+"："+getQuantity()+"個";
    }    
  }

  /** 商品・数量・倉庫を保持するスロット */
  public class Slot {
    
    protected Goods goods;
    protected GsQuantity quantity;
    protected Depot depot;

    protected Slot(Goods goods, GsQuantity quantity, Depot depot) {
      this.goods = goods;
      this.quantity = quantity;
      this.depot = depot;
    }
    
    /** 該当商品 */
    public Goods getGoods() { return this.goods; }

    /** 数量 */
    public GsQuantity getQuantity() { return this.quantity; }

    /** 倉庫 */
    public Depot getDepot() { return this.depot; }
    
    /**
     * An unchanged quantity skips all ledger work. Otherwise the old amount is returned before the
     * new one is claimed: with 7 left after claiming 3, setting 5 first gives 10 and then 5.
     */
    public void setQuantity(GsQuantity newQuantity) {
      if (quantity.hasSameSignificant(newQuantity)) return;
      // 倉庫が指定されている場合は減らしていたので、前の値で戻し、新しい値で減らす
      if (depot != null) {
        ledger.appendAvailable(goods.f_id, depot.f_id, quantity);
        ledger.extractAvailable(goods.f_id, depot.f_id, newQuantity);
      }
      quantity = newQuantity;
      if (log.isTraceEnabled()) {
        log.trace("SubtractSlot.setQuantity "+newQuantity);
        ledger.logAvailability("  ", log);
      }
    }

    public void setDepot(Depot newDepot) {
      // Depots are compared by reference. Another instance for the same depot returns and then
      // re-claims the same amount, which leaves the ledger unchanged.
      if (this.depot == newDepot) return;
      // もともと倉庫が指定されている場合は減らしていたので前の値で戻す
      if (depot != null) {
        ledger.appendAvailable(goods.f_id, depot.f_id, quantity);
      }
      // 新しい値をセット
      this.depot = newDepot;
      // 倉庫が指定されている場合は残りを減らす
      if (depot != null) {
        ledger.extractAvailable(goods.f_id, depot.f_id, quantity);
      }
      if (log.isTraceEnabled()) {
        log.trace("SubtractSlot.setDepot "+newDepot);
        ledger.logAvailability("  ", log);
      }
    }

    /** 表示用の数量をフォーマットする */
    public String formatQuantity() {
      // The goods' gds_frac_quantity setting controls how the quantity is rendered.
      return quantity.toString(getGoods().gds_frac_quantity);
    }

    /** 現在庫を取得する。倉庫が未指定の場合は0 */
    public GsQuantity getDepotStock() {
      // 倉庫が指定されていない場合はゼロ
      if (depot == null) return GsQuantity.ZERO;
      // 在庫を取得する
      return ledger.getInventory(goods.f_id, depot.f_id);
    }
    
    /** 表示用の在庫数をフォーマットする */
    public String formatDepotStock() {      
      return getDepotStock().formatNonZero(getGoods().gds_frac_quantity);
    }

  }
  
  public void removeSlot(int row) {
    // Removing a row shifts later rows down by one. A claimed quantity is handed back to its depot
    // so the ledger no longer counts it.
    T slot = slots.remove(row);
    if (slot.getDepot() != null) {
      ledger.appendAvailable(slot.goods.f_id, slot.depot.f_id, slot.quantity);
    }    
  }
  
  public boolean isEmpty() {
    return !ledger.hasShortage();
  }

}
