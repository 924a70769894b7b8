/*
 * Lists the price slots of one PriceKind, Selling by default, whose valid date is the chosen date,
 * or that date and later when openEnded. The list is loaded lazily. Changing the date, kind or
 * range drops the cached items, and the next size() or getEntry() reloads them from the
 * PriceSlotDao with the current settings.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class PricePlanModel {
  
  private static final Logger log = LoggerFactory.getLogger(PricePlanModel.class);
  
  public class PriceSlotItem {

    /**
     * The wrapped slot. Every getter reads straight from it.
     */
    PriceSlot slot;
  
    public Goods getGoods() {
      return slot.getGoods();
    }
    
    private PriceSlotItem(PriceSlot slot) {
      this.slot = slot;
    }

    public EDate getDate() {
      return slot.prs_valid_date;
    }

    public GsPrice getTaxExcluded() {
      return slot.prs_price;
    }
    
    public GsPrice getTaxedPrice() {
      // The tax-inclusive total is evaluated at the slot's own valid date.
      return slot.valueAt(slot.prs_valid_date).getTotal();
    }
  }
  
  //--------------------------------------------------------------------

  protected Session session;
  
  /** 日付 */
  protected EDate date;
  
  /** 日付range. trueのときは「日付以降」、falseのときは「日付のみ」 */
  protected boolean openEnded;
  
  /** 種類 */
  protected PriceKind kind = PriceKind.Selling;
  
  /** 各価格スロットの項目 */
  protected PriceSlotItem[] items;
  
  /**
   * Starts with today's date and an open-ended range.
   */
  public PricePlanModel(Session session) {
    this.session = session;
    this.date = new EDate();
    this.openEnded = true;
  }
 
 
  public EDate getDate() {
    return date;
  }
  
  public void setDate(EDate date) {
    // Each setter calls reset, so the next access reloads with the new value.
    this.date = date;
    reset();
  }
  
  public boolean isAllRest() {
    return openEnded;
  }
  
  public void setAllRest(boolean openEnded) {
    this.openEnded = openEnded;
    reset();
  }
  
  // PriceList concerned ------------------------------------------------
  
  public PriceKind getKind() {
    return kind;
  }
  
  public void setKind(PriceKind kind) {
    this.kind = kind;
    reset();
  }
  
  public int size() {
    // Loads on first use after construction or any setter. Later calls reuse the array until the
    // next reset.
    load();
    return items.length;
  }
  
  public PriceSlotItem getEntry(int index) {
    load();
    return items[index];
  }
  
 
  protected void reset() {
    items = null;
  }
  
  
  protected void load() {
    if (items != null) return;
    PriceSlotDao store = (PriceSlotDao) session.getRelated(PriceSlot.class);
    
    DateSpan span;
    // An open-ended span has a null end, for example from today onward. A closed span has the same
    // start and end, matching that single day.
    if (openEnded) {
      span = new DateSpan(date, null);
    } else {
      span = new DateSpan(date, date);
    }
    

    PriceSlot[] recs = store.findInSpan(span, kind);

    // One item per found slot, in the order findInSpan returns them.
    this.items = new Converter<PriceSlot, PriceSlotItem>(PriceSlotItem.class) {

      @Override
      public PriceSlotItem convert(PriceSlot v) {
        return new PriceSlotItem(v);
      }
      
    }.toTypedArray(recs);
  }
  
  
}
