/*
 * Builds a table of prices keyed by goods, price class and effective date for a chosen set of
 * goods and price classes, and announces each change by dispatching a ChangeEvent. Price classes
 * come and go through the nested selection table. Setting either flag there activates a class and
 * loads its prices for all goods, and clearing both removes them. Adding goods loads prices only
 * for the new ids, across the active classes. The sorted date columns and the goods id set are
 * cached and cleared after each change to priceMap.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品ごとに、選択された価格区分と価格適用開始日ごとの価格を表として提供する。
 */
public class PriceTable extends EventBus {
  
  private static final Logger logger = LoggerFactory.getLogger(PriceTable.class);
    
  /**
   * A class stays active while either its plain flag or its tax-included flag is set.
   */
  public class PriceClassSelectionTable extends PriceClassTable {
    
    protected PriceClassSelectionTable() {
      super (session);
    }
    
    @Override
    public void setSelected(int index, boolean selected) {
      super.setSelected(index, selected);
      // The price data is updated before dispatching, so listeners see the new contents.
      syncPriceClass(index);
      dispatch(new ChangeEvent());
    }
    
    @Override
    public void setTaxIncluded(int index, boolean taxIncluded) {
      super.setTaxIncluded(index, taxIncluded);
      syncPriceClass(index);
      dispatch(new ChangeEvent());
    }

    
    private void syncPriceClass(int index) {          
      if (!isSelected(index) && !isTaxIncluded(index)) {
        removePriceClass(priceClasses[index]);        
      } else {
        addPriceClass(priceClasses[index]);
      }
    }
  }
  
  /**
   * 商品に対する価格テーブルのキー
   *
   */
  public static class PriceKey extends Triple<Long, PriceClass, EDate> {
    public PriceKey(Long goodsId, PriceClass priceClass, EDate date) {
      super(goodsId, priceClass, date);
    }
    
    public Long getGoodsId() { return first; }
    public PriceClass getPriceClass() { return second; }
    public EDate getDate() { return third; }
    
    public String toString() {
      return "goodsId:"+getGoodsId()+", priceClass:"+getPriceClass()+", date:"+getDate();
    }
  }
  
  /**
   * 商品に対する価格テーブルの情報。
   *
   */
  public class PriceEntry {
    public PriceEntry(PriceKey key, GsPrice price) {
      this(key, price, "");
    }
    
    public PriceEntry(PriceKey key, GsPrice price, String mark) {
      this.key = key;
      this.price = price;
      this.mark = mark;
    }
    public final PriceKey key;
    public final GsPrice price;
    public final String mark;
    
    /**
     * The tax-included price is not stored. It is derived on each call from the stored excluded
     * price, using the goods, the key's date (today for the baseDate column), the class division,
     * and the rounding and consumption tax loaded in the constructor.
     */
    public GsPrice getPrice(boolean taxIncluded) {
      if (!taxIncluded) return price;
      Goods goods = session.getById(key.getGoodsId());
      EDate date = key.getDate().equals(baseDate) ? new EDate() : key.getDate();
      return PriceSlot.valueOfExcPrice(goods, date, price, key.getPriceClass().getDivision(), custTradeSetting.getTaxRound(), consumptionTax).getTotal();
    }
    
    public String toString() { return price.toString(); }
  }
  
  public class GoodsPriceRef {
    private GoodsPriceRef(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public final Long goodsId;
    
    public Goods getGoods() { 
      return session.getById(goodsId); 
    }
    
    /**
     * Returns null when that class has no price starting on that date.
     */
    public PriceEntry findEntry(PriceClass priceClass, EDate date) {
      return priceMap.get(new PriceKey(goodsId, priceClass, date));
    }    
  }
  
  /**
   * One day after MIN_DATE, so it sorts ahead of later dates. When past prices are hidden, this
   * column holds the price currently in effect.
   */
  public static EDate baseDate = DefaultValues.MIN_DATE.plusDays(1);
  
  private Session session;
  /**
   * Kept in insertion order. The same id added twice gives two rows, and goodsIdSet collapses
   * them.
   */
  private List<GoodsPriceRef> slots = new ArrayList<>();  
  protected Set<Long> goodsIdSet;
  /**
   * When true, only history from today on is loaded, plus the current price under baseDate.
   */
  protected boolean hidePast = true;
  protected Map<PriceKey, PriceEntry> priceMap = new HashMap<>();  
  private Set<PriceClass> priceClasses = new HashSet<>();
  protected EDate[] dates;
  protected PriceClassTable classTable;
  private GsConsumptionTax consumptionTax;
  private GsCustTradeSetting custTradeSetting;
  
  public PriceTable(Session session) {
    this.session = session;
    consumptionTax = GsConsumptionTax.loadFromSession(session);
    custTradeSetting = GsCustTradeSetting.load(session);
    createTable();
  }

  protected void createTable() {
    classTable = new PriceClassSelectionTable();
  }
  
  /**
   * The date range decides which rows exist, so priceMap is rebuilt from scratch for every active
   * class.
   */
  public void setHidePast(boolean hidePast) {
    if (this.hidePast == hidePast) return;
    this.hidePast = hidePast;
    priceMap = new HashMap<>();
    for (PriceClass priceClass: priceClasses) {
      ensurePricesFor(getGoodsIds(), priceClass);
    }
    dispatch(new ChangeEvent());
  }
  
  public boolean isHidePast() {
    return hidePast;
  }
  
  private void addPriceClass(PriceClass priceClass) {    
    if (priceClasses.contains(priceClass)) return;
    priceClasses.add(priceClass);    
    ensurePricesFor(getGoodsIds(), priceClass);
  }
  
  private void removePriceClass(PriceClass priceClass) {
    if (!priceClasses.contains(priceClass)) return;
    priceClasses.remove(priceClass);
    // Keys are copied into an array first so that removing entries does not disturb the keySet
    // iteration.
    for (PriceKey key: priceMap.keySet().toArray(new PriceKey[0])) {
      if (key.getPriceClass().equals(priceClass)) priceMap.remove(key);
    }
    dates = null;
    goodsIdSet = null;
    dispatch(new ChangeEvent());    
  }
  
  /**
   * Distinct dates across all goods and classes, sorted ascending. Example: keys dated baseDate, D
   * and D again give [baseDate, D].
   */
  public EDate[] getDates() {
    if (dates != null) return dates;
    Set<EDate> dateSet = new HashSet<>();
    for (PriceKey key: priceMap.keySet()) {
      dateSet.add(key.getDate());
    }
    dates = dateSet.toArray(new EDate[0]);
    Arrays.sort(dates);
    return dates;
  }
  
  /**
   * 価格を評価すべきgoods一覧を作成する。
   */
  private Set<Long> getGoodsIds() {
    if (goodsIdSet != null) return goodsIdSet;
    goodsIdSet = new HashSet<>();
    for (GoodsPriceRef r: slots) {
      goodsIdSet.add(r.goodsId);
    }
    return goodsIdSet;
  }
    
  public int size() {
    return slots.size();
  }
  
  public GoodsPriceRef getSlot(int index) {
    return slots.get(index);
  }
  
  public void addGoods(Long goodsId) {
    addGoodsList(new Long []{goodsId});
  }
  
  /**
   * Only the new ids are queried, and existing entries stay.
   */
  public void addGoodsList(Long [] goodsIds) {
    if (logger.isTraceEnabled()) logger.trace("addGoods "+goodsIds.length);
    for (Long goodsId: goodsIds) {
      slots.add(new GoodsPriceRef(goodsId));
    }
    Set<Long> goodsSet = new HashSet<>(Arrays.asList(goodsIds));
    for (PriceClass priceClass: priceClasses) {
      ensurePricesFor(goodsSet, priceClass);  
    }
    dispatch(new ChangeEvent());
  }
  
  /**
   * priceClasses is kept, so goods added later still load prices for the selected classes.
   */
  public void clear() {    
    priceMap = new HashMap<>();
    slots = new ArrayList<>();
    dates = null;
    goodsIdSet = null;
    dispatch(new ChangeEvent());
  }
  
  
  protected void ensurePricesFor(Set<Long> goodsSet, PriceClass priceClass) {    
    if (logger.isTraceEnabled()) logger.trace("ensurePricesFor "+goodsSet.size()+", "+priceClass);
        
    // The span starts today when past prices are hidden, otherwise at MIN_DATE, and always ends at
    // MAX_DATE.
    EDate start;
    if (hidePast) {
      start = new EDate();
    } else {
      start = DefaultValues.MIN_DATE;
    }
    DateSpan dateSpan = new DateSpan(start, DefaultValues.MAX_DATE);
    
    PriceSlot.PriceSlotDao priceStore = session.getRelated(PriceSlot.class);
    
    Map<Long, List<PriceSlot>> priceListMap = priceStore.findHistoryInSpan(goodsSet, priceClass, dateSpan);
    if (logger.isTraceEnabled()) logger.trace("dateSpan:"+dateSpan+", priceListMap:"+priceListMap.size());
    
    EDate today = new EDate();
    
    for (Map.Entry<Long, List<PriceSlot>> entry: priceListMap.entrySet()) {
      Long goodsId = entry.getKey();      
      List<PriceSlot> priceList = entry.getValue();
      
      // baseDateの価格は最新の価格を適用する
      int start2 = 0;
      if (hidePast) {
        // Example: a list [d0, d1] with d0 on or before today stores d0's price under baseDate and
        // d1's price under d1. If d0 is after today, both are stored under their own dates.
        PriceSlot priceSlot = priceList.get(0);
        if (priceSlot.prs_valid_date.compareTo(today) <= 0) {
          PriceKey key = new PriceKey(goodsId, priceClass, baseDate);
          priceMap.put(key, new PriceEntry(key, priceSlot.prs_price));
          start2 = 1;
        }
      }
            
      for (int i = start2; i < priceList.size(); i++) {
        PriceSlot priceSlot = priceList.get(i);        
        PriceKey key = new PriceKey(goodsId, priceClass, priceSlot.prs_valid_date);
        priceMap.put(key, new PriceEntry(key, priceSlot.prs_price));        
      }
    }
    
    // New keys may add dates, so the date cache is rebuilt on the next getDates.
    dates = null;
    goodsIdSet = null;
  }
    
  public PriceClassTable getClassTable() {
    return classTable;
  }
  
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (Map.Entry<PriceKey, PriceEntry> e: priceMap.entrySet()) {
      buf.append(e.getKey()+" = "+ e.getValue()+"\n");
    }
    return buf.toString();
  }
  
  /**
   * Carries no data. Listeners re-read the table when it arrives.
   */
  public class ChangeEvent {    
  }
}
