/*
 * Shows the most recent supplier incoming records for one goods, at most limit of them. Setting
 * the goods or the limit clears the slots. size then queries every incoming id for the goods in
 * trace date and time order and keeps the last limit entries. Each slot holds only an id and
 * fetches the incoming, supplier and trace through the session on demand.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 特定商品の仕入れ情報を編集
 *
 */
public class IncomingHistoryLogic {

  private static final Logger log = LoggerFactory.getLogger(IncomingHistoryLogic.class);
  
  protected Session session;
  
  protected Goods goods;
  
  /**
   * Default maximum number of slots. setMax only accepts positive values.
   */
  protected int limit = 10;
  
  protected IncomingSlot [] slots;
  
  public IncomingHistoryLogic(Session s) {
    this.session = s;
  }
  
  public Goods getGoods() {
    return goods;
  }
  
  public void setGoods(Goods goods) {
    this.goods = goods;
    // Clears the slots so the next size reflects the new goods.
    this.reset();
  }
  
  public int getMax() {
    return limit;
  }
  
  public void setMax(int limit) {
    assert (limit > 0);
    this.limit = limit;
    this.reset();
  }
  
  public int count() {
    ensureLoaded();
    return slots.length;
  }
  
  public IncomingSlot getEntry(int index) {
    // This reads the slots built by the latest size call, so call size first.
    return slots[index];
  }
  
  protected void reset() {
    slots = null;
  }
  
  protected void ensureLoaded() {    
    if (log.isTraceEnabled()) log.trace("ensure "+goods+","+limit);
    // With no goods set, the result is always zero slots and no query runs.
    if (goods == null) {
      slots = new IncomingSlot[0];
      return;
    }
    // 商品に紐づくSupplierIncomingのIDシーケンスをTrace日付の昇順に取得し、末尾のlimit件を使う
    Long[] ids = 
      session.queryArray(
        Long.class, 
        "select SI.f_id from gs_supp_incoming SI"
        + " left outer join gs_supp_inc_group IG on IG.f_id=SI.sin_group_id"
        + " left outer join gs_trace TR on TR.f_id=IG.sig_trace_id"
        + " where SI.sin_goods_id="+goods.f_id
        + " order by TR.trc_date,TR.trc_time"
      );
    if (log.isTraceEnabled()) log.trace("ids:"+ids.length);
    // With 25 ids and a limit of 10, count is 10 and offset is 15, so the slots hold ids[15] to
    // ids[24], the ten latest by trace date. With 3 ids, count is 3 and offset is 0.
    int count = Math.min(limit, ids.length);
    int offset = ids.length - count;
    assert count >= 0;
    assert offset >= 0;
    slots = new IncomingSlot[count];
    for (int i = 0; i < count; ++i) {
      slots[i] = new IncomingSlot(ids[offset + i]);
    }
  }
  
  
  
  public class IncomingSlot {
    Long  id;
    
    private IncomingSlot(Long id) {
      this.id = id;
    }
    
    public SupplierIncoming getIncoming() {
      // The record is fetched again through the session on each call, and getSupplier and getTrace
      // build on it.
      return (SupplierIncoming) session.getById(id);
    }
    
    public Supplier getSupplier() {
      return getIncoming().getSupplier();
    }
    
    public Trace getTrace() {
      return getIncoming().getGroup().getTrace();
    }
    
  }
}
