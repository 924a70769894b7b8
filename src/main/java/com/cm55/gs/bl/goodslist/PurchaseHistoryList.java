/*
 * For one goods, lists the supplier buying-goods records that refer to it, keeping at most
 * maxCount of those that come last in delivery-date order. Setting the goods or the limit clears
 * the cache, and size() reloads it. Each entry keeps only a record id and resolves the buying
 * record, its buying group, the supplier and the trace through the session on every call.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class PurchaseHistoryList {
  
  private static final Logger logger = LoggerFactory.getLogger(PurchaseHistoryList.class);
      
  protected Session session;
  protected Goods goods;
  protected int maxCount = defaultMaxCount;
  protected Slot [] slots;
  
  public static final int defaultMaxCount = 10;
  
  public PurchaseHistoryList(Session session) {
    this.session = session;
  }
  
  public Goods getGoods() { return goods; }
  public void setGoods(Goods goods) {
    this.goods = goods;
    reset();
  }
  
  public int getMaxCount() { return maxCount; }
  public void setMaxCount(int maxCount) { 
    // The limit must be positive.
    assert maxCount > 0;
    this.maxCount = maxCount;
    reset();
  }  

  
  public int getCount() {
    ensureLoaded();
    return slots.length;    
  }
  
  /**
   * Reads slots without loading them, so size() must have run since the last reset.
   */
  public Slot getSlot(int index) {
    return slots[index];
  }
  
  protected void reset() {
    slots = null;
  }
  
  protected void ensureLoaded() {
    if (slots != null) return;
    if (logger.isTraceEnabled()) logger.trace("ensure "+goods+","+maxCount);
    // With no goods there is nothing to query, and the list is empty.
    if (goods == null) {
      slots = new Slot[0];
      return;
    }
    
    /*
     * ある商品の最新maxCount個仕入先を求める
     */    
    String sql =
        "select BGO.f_id "+
        "from gs_supp_buying_goods BGO "+
        "left outer join gs_supp_buying_group SBP on SBP.f_id=BGO.sbg_buying_group_id "+
        "where BGO.sbg_goods_id="+goods.f_id+" "+
        "order by SBP.sbp_delivery_date";
    // The query returns gs_supp_buying_goods ids in ascending delivery date. The outer join also
    // keeps records without a buying group.
    Long [] ids = session.queryArray(Long.class, sql);
    
    if (logger.isTraceEnabled()) logger.trace("ids:"+ids.length);
    
    // The last count ids are taken. Example: 15 ids with maxCount 10 give count 10 and offset 5,
    // so ids[5..14]. With 3 ids, count is 3 and offset is 0.
    int count = Math.min(maxCount, ids.length);
    int offset = ids.length - count;
    assert count >= 0;
    assert offset >= 0;
    slots = new Slot[count];
    for (int i = 0; i < count; i++) {
      slots[i] = new Slot(ids[offset+i]);
    }
  }
  
  public class Slot {
    private Slot(Long supplierId) {
      this.supplierId = supplierId;
    }
    /**
     * Holds the f_id of the gs_supp_buying_goods record, not of a Supplier.
     */
    public final Long supplierId;
    
    /**
     * Fetched through the session on every call, without caching.
     */
    public SupplierBuyingGoods getBuyingGoods() {
      return session.getById(supplierId);
    }
    
    public BuyingGroup getBuyingGroup() {
      return getBuyingGoods().getBuyingGroup();
    }
    
    public Supplier getSupplier() {
      return getBuyingGroup().getSupplier();
    }
    
    public Trace getTrace() {
      return getBuyingGroup().getTrace();
    }
  }
}
