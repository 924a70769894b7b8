/*
 * Lists price-state rows filtered by a gross-profit range and, optionally, by having an expiry
 * date, ordered by gross profit from highest to lowest. Both filter setters drop the cached slots,
 * so the next size, getSlot or id request reruns the query. Each slot holds only a goods id. It
 * fetches its price state and goods on demand and caches them, while stock is queried fresh on
 * every call.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 粗利範囲と有効期限の有無で絞り込んだ価格状態の一覧を、粗利の降順で提供する。
 */
public class GoodsPriceStateList {
  
  private static final Logger logger = LoggerFactory.getLogger(GoodsPriceStateList.class);

  protected Session session;
  protected PriceState.PriceStateStore priceStateStore;
  protected Goods.GoodsStore goodsStore;
  
  /**
   * Null means the query has not run since the last reset.
   */
  protected PriceStateSlot [] slots;  
  /**
   * A null start or end of the span adds no condition for that side.
   */
  protected IntSpan grossProfitSpan;
  protected boolean onlyWithExpDate;
  
  
  public void setOnlyWithExpDate(boolean onlyWithExpDate) {
    this.onlyWithExpDate = onlyWithExpDate;
    reset();
  }
  
   
  

  public GoodsPriceStateList(Session session) {
    goodsStore = session.getRelated(Goods.class);
    priceStateStore = session.getRelated(PriceState.class);
    this.session = session;
    grossProfitSpan = new IntSpan();
  }
  
  public void setGrossProfitSpan(IntSpan grossProfitSpan) {
    this.grossProfitSpan = grossProfitSpan;
    reset();
  }
  
  public IntSpan getGrossProfitSpan() { return grossProfitSpan; }
  
  public boolean isOnlyWithExpDate() { return onlyWithExpDate; }
  
  protected void reset() {
    slots = null;
  }
  
  protected void ensureLoaded() {
    if (slots != null) return;
  
    // Example: a span with start 10 and end null yields only "pst_gross_profit >= 10", so rows
    // have no upper limit.
    Integer from = grossProfitSpan.getStart();
    Integer to = grossProfitSpan.getEnd();
        
    Session.Where where = new Session.Where();
    if (from != null) {
      where.andWhere("pst_gross_profit >= "+from);
    }
    if (to != null) {
      where.andWhere("pst_gross_profit <= "+to);
    }
    if (onlyWithExpDate) {
      where.andWhere("pst_exp_date is not null");
    }

    // Selects goods ids rather than price-state ids, highest gross profit first.
    Long[] goodsIds = session.queryArray(Long.class, 
        "select pst_goods_id from gs_price_state "+where+" order by pst_gross_profit desc");
    
    // One slot per id, in the query's order.
    slots = new Converter<Long, PriceStateSlot>(PriceStateSlot.class) {
      public PriceStateSlot convert(Long goodsId) {
        return new PriceStateSlot(goodsId);
      }
    }.toTypedArray(goodsIds);
    
  }
  
  /**
   * 行数を取得する。
   * @return 行数
   */
  public int size() {
    ensureLoaded();
    return slots.length;
  }
  
  public PriceStateSlot getSlot(int index) {
    ensureLoaded();
    return slots[index];
  }
  
  public class PriceStateSlot {
    
    private Long goodsId;
    private PriceState priceState;
    private Goods goods;
    
    private PriceStateSlot(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public PriceState getPriceState() {
      if (priceState != null) return priceState;
      // Looked up by goods id and cached. A null result is not cached, so the lookup is repeated
      // on the next call.
      return priceState = priceStateStore.findByGoodsId(goodsId);
    }
    
    public Goods getGoods() {
      if (goods != null) return goods;
      // Resolved through the price state, which getPriceState loads if needed.
      goods =  getPriceState().getGoods();
      return goods;
    }
    
    public GsQuantity getStock() {
      // Queried on every call. A goods with no inventory record reports GsQuantity.ZERO.
      GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
      GoodsInventory inv = invStore.findByGoodsId(getGoods().f_id);
      if (inv == null) return GsQuantity.ZERO;
      return inv.giv_quantity;
    }
  }
  
  /**
   * Goods ids in display order.
   */
  public Long [] getGoodsIds() {
    ensureLoaded();
    return new Converter<PriceStateSlot, Long>(Long.class) {
      public Long convert(PriceStateSlot s) {
        return s.goodsId;
      }      
    }.toTypedArray(slots);
  }
  
  /**
   * Reads pst_goods_id from each slot's price state, loading any price state not yet fetched.
   */
  public Long [] getPriceStateIds() {
    ensureLoaded();
    return new Converter<PriceStateSlot, Long>(Long.class) {
      public Long convert(PriceStateSlot s) {
        return s.getPriceState().pst_goods_id;
      }
    }.toTypedArray(slots);
  }
  
}
