/*
 * Lists temporary price records, optionally narrowed by staff, terminal and goods, ordered by
 * trace date and then time. Loading is lazy: each setter and reset drops the cached entries, and
 * the next size or item access runs one query for the matching record ids. Each entry keeps only
 * its id and reads the record from the store on every request, so the row accessors always go
 * through getItem and then the store.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;

/**
 スタッフ、端末、商品で絞り込んだ一時価格のリスト。
 いずれもnullの場合はその条件では制約されない。
 トレースの日付、時刻の順に並べる。
 */
public class GoodsPriceList {

  /** Staff。これがnullの場合は制約されない */
  protected Staff staff;
  /** Terminal。これがnullの場合は制約されない */
  protected Terminal terminal;
  /** Goods。これがnullの場合は制約されない */
  protected Goods goods;
  /** セッション。 */
  protected Session session;
  
  /**
   * Null means not loaded; reset sets it back to null.
   */
  protected PriceRef[] items;
  
  public GoodsPriceList(Session session) {
    this.session = session;
  }
  
  public void setStaff(Staff staff) { 
    this.staff = staff;
    reset();
  }
  public Staff getStaff() { return staff; }
  
  public void setTerminal(Terminal terminal) { 
    this.terminal = terminal; 
    reset();
  }
  public Terminal getTerminal() { return terminal; }

  public void setGoods(Goods goods) {
    this.goods = goods;
    reset();
  }
  public Goods getGoods() { return goods; }
  
  /**
   * size and getItem load first, so callers need no separate load step; an out-of-range index
   * throws from the array access.
   */
  public int size() {
    load();
    return items.length;
  }
  
  public PriceRef getItem(int index) {
    load();
    return items[index];
  }
  
  public PriceStore getPriceAt(int row) {
    return getItem(row).getPriceRecord();
  }
  public Goods getGoodsAt(int row) {
    return getItem(row).getGoods();
  }
  public Trace getTraceAt(int row) {
    return getItem(row).getTrace();
  }
  
  public void reset() {
    items = null;
  }
  
  /**
   * Each non-null filter adds one condition with its f_id appended to the SQL text; with no
   * filters the query is unrestricted. The left outer join keeps price rows without a trace, whose
   * place in the order depends on how the database sorts nulls.
   */
  private void load() {
    if (items != null) return;
    Session.Where where = new Session.Where();
    if (staff != null) where.andWhere("trc_staff_id="+staff.f_id);
    if (terminal != null) where.andWhere("trc_terminal_id="+terminal.f_id);
    if (goods != null) where.andWhere("tpr_goods_id="+goods.f_id);
    String sql = "select TPR.f_id from gs_temp_price TPR left outer join gs_trace TRC on TRC.f_id=tpr_trace_id"+where
      +" order by trc_date, trc_time";
    // Each id is wrapped one-to-one in a PriceRef, keeping the query's order.
    items = new Converter<Long, PriceRef>(PriceRef.class) { 
      @Override public PriceRef convert(Long id) { return new PriceRef(id); }
    }.convertArray(session.<Long>queryList(sql));
  }
  
  /**
   * 一時価格レコードへの参照。
   */
  private class PriceRef {
    
    private final Long entryId;
    
    private PriceRef(Long id) {
      this.entryId = id;
    }
    
    /**
     * Fetched on every call, so getGoods and getTrace each run their own findById.
     */
    private PriceStore getPriceRecord() {
      PriceStore.PriceStoreImpl store = session.getStore(PriceStore.class);
      return store.findById(entryId);
    }
    
    private Goods getGoods() { return getPriceRecord().getGoods(); }
    private Trace getTrace() { return getPriceRecord().getTrace(); }
  }
}
