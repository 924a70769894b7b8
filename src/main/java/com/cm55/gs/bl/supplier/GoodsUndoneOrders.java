/*
 * Gathers, for one goods item, the pending quantities of processing supplier orders and a short
 * list of its most recent order lines, all computed lazily on first read. Setting the goods or the
 * maximum entry count nulls the cached entries. Each getter calls ensureLoaded, which runs both
 * queries once and refills the quantities and the entries together. Entries keep only record ids
 * and look related rows up through the shared session each time they are read.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

public class GoodsUndoneOrders {

  private static final Logger log = LoggerFactory.getLogger(GoodsUndoneOrders.class);
  
  private Session session;
  
  private Goods goods;
    
  /**
   * Pending quantities of undone lines, split by whether the order has a direct customer; they are
   * only meaningful after ensureLoaded has run.
   */
  private GsQuantity notDirectQuantity = GsQuantity.ZERO;
  private GsQuantity directQuantity = GsQuantity.ZERO;
  
  /**
   * Cached entry array, where null means stale. The constructor sets it to an empty array, so
   * reads before setGoods or setMaxEntries return no entries and zero quantities without querying.
   */
  private OrderGoodsEntry [] entries;
  
  /**
   * Upper limit on kept entries; the newest lines are kept and older ones dropped.
   */
  private int maxEntries = 10;
  
  public GoodsUndoneOrders(Session session) {
    this.session = session;
    this.entries = new OrderGoodsEntry[0];
  }
  
  public void setMaxEntries(int value) { maxEntries = value; reset(); }
  
  public int getMaxEntries() { return maxEntries; }
  
  public void setGoods(Goods goods) { this.goods = goods; reset(); }
  
  public Goods getGoods() { return goods; }
  
  public int getEntryCount() { ensureLoaded(); return entries.length; }
  
  public OrderGoodsEntry getEntry(int index) {ensureLoaded(); return entries[index]; }
  
  public GsQuantity getNotDirectQuantity() { ensureLoaded(); return notDirectQuantity; }
  
  public GsQuantity getDirectQuantity() { ensureLoaded(); return directQuantity; }
    
  private void reset() {
    entries = null;
  }
  
  private void ensureLoaded() {    
    if (log.isTraceEnabled()) log.trace("ensure " + goods + "," + maxEntries);
    // Cache hit: nothing has changed since the last load.
    if (entries != null) return;  
    
    if (goods == null) {
      this.notDirectQuantity = GsQuantity.ZERO;
      this.directQuantity = GsQuantity.ZERO;
      this.entries = new OrderGoodsEntry[0];
      return;
    }
    
    // Selects lines of this goods whose order is PROCESSING and that are either not fully done
    // (adjusted quantity above done quantity) or not joined to any buying group, oldest trace
    // first.
    QueryResult qr = session.queryResult(
      "select GOODS.f_id from gs_supp_order_goods GOODS"
        + " left outer join gs_supp_order_group GR on GOODS.sog_order_group_id=GR.f_id"
        + " left outer join gs_supp_order ORD on GOODS.sog_supp_order_id=ORD.f_id"
        + " left outer join gs_trace TRACE on TRACE.f_id=ORD.sor_trace_id"
        + " left outer join gs_supp_buying_group BGR on BGR.sbp_order_group_id=GR.f_id"
        + " where "
        + "ORD.sor_status=" + SupplierOrder.OrderStatus.PROCESSING.ordinal()
        + " and GOODS.sog_goods_id=" + goods.f_id
        + " and (GOODS.sog_adjust_qty>GOODS.sog_done or BGR.f_id is null)"
        + " order by TRACE.trc_date,TRACE.trc_time"
    );
    
    SuppOrderGoods.Store goodsStore = (SuppOrderGoods.Store)session.getRelated(SuppOrderGoods.class);
    ArrayList<SuppOrderGoods> undoneList = new ArrayList<SuppOrderGoods>();
    try {
      while (qr.next()) {
        // The first column is the line id; each id is resolved to a full record through the store.
        Long id = (Long)qr.getObject(0);
        undoneList.add(goodsStore.getRecord(id));
      }
    } finally {
      // Closed in finally so the result is released even if a record lookup throws.
      qr.close();
    }
    
    // 直送品を除いた発注品合計、直送品合計
    notDirectQuantity = GsQuantity.ZERO;
    directQuantity = GsQuantity.ZERO;
    for (SuppOrderGoods item: undoneList) {
      SupplierOrder suppOrder = item.getSuppOrder();
      // A null direct customer id counts as a normal order; any other value adds to the direct
      // total.
      if (suppOrder.sor_direct_cust_id == null) {
        notDirectQuantity = notDirectQuantity.add(item.getPendingQuantity());
      } else {
        directQuantity = directQuantity.add(item.getPendingQuantity());
      }
    }
        
    // This second query ignores order status: every line for this goods, ordered oldest first by
    // trace, feeds the entry list.
    Long[] ids = session.queryArray(Long.class, 
      "select GDS.f_id from gs_supp_order_goods GDS"
        + " left outer join gs_supp_order_group GRP on GDS.sog_order_group_id=GRP.f_id"
        + " left outer join gs_supp_order SO on GRP.sgr_supp_order_id=SO.f_id"
        + " left outer join gs_trace TR on TR.f_id=SO.sor_trace_id"
        + " where GDS.sog_goods_id=" + goods.f_id
        + " order by TR.trc_date, TR.trc_time");
      
    int count = Math.min(maxEntries, ids.length);
    // Keeps the tail of the ascending list. For 25 ids and maxEntries 10, count is 10 and offset
    // is 15, so the entries hold ids[15] to ids[24], the ten newest.
    int offset = ids.length - count;
    entries = new OrderGoodsEntry[count];
    for (int i = 0; i < count; i++) {
      entries[i] = new OrderGoodsEntry(ids[offset + i]);
    }
    if (log.isTraceEnabled()) log.trace("ids " + ids.length + ", count:" + count);
  }
    
  /**
   * Lazy view of one order line. Every getter re-reads through the session, so getTrace looks up
   * the line, then its group, then its order, before reaching the trace.
   */
  public class OrderGoodsEntry {
    private Long id;
    private OrderGoodsEntry(Long id) { this.id = id; }
    public SuppOrderGoods getSupplierOrderGoods() { return (SuppOrderGoods)session.getById(id); }
    public OrderGroup getOrderGroup() { return (OrderGroup)session.getById(getSupplierOrderGoods().sog_order_group_id); }
    public SupplierOrder getSuppOrder() { return (SupplierOrder)session.getById(getOrderGroup().sgr_supp_order_id); }
    public Goods getGoods() { return (Goods)session.getById(getSupplierOrderGoods().sog_goods_id); }
    public Trace getTrace() { return getSuppOrder().getTrace(); }
  }  
}
