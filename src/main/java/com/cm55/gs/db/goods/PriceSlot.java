/*
 * Stores dated prices per goods item and price class, and reads, values and edits them. Each row's
 * price applies from its valid date until the next row's date for the same goods and class.
 * PriceSlotDao finds the slot in force on a date by picking the latest valid date not after it,
 * either for one goods item or in bulk across a set of goods ids, and builds values, cost, margin
 * and profit maps from those slots. Its insert, update and delete overrides run inside a savepoint
 * and rebuild PriceState for the goods item. PriceHistory loads every slot of one goods item and
 * class into a date-ordered list and changes that list and the table together, with the earliest
 * slot normally placed at DefaultValues.MIN_DATE. valueAt turns the stored price into a Price
 * through GoodsPricer, using the tax data and trade setting that the DAO caches.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * storeClass binds this table to PriceSlotDao, which is why session.getStore(PriceSlot.class) and
 * getStore() can be cast to PriceSlotDao further down; the index columns match the valid date,
 * goods id and class id filters that every lookup query uses.
 */
@Table2(
  label="商品価格スロット",
  code="gs_price_slot",
  storeClass=PriceSlot.PriceSlotDao.class,
  indexes="0:prs_valid_date,prs_goods_id,prs_class_id",
  memPrefix="prs")
public class PriceSlot extends Record {

  private static final Logger log = LoggerFactory.getLogger(PriceSlot.class);

  /**
   * Every slot belongs to one goods item; onGoodsDeleted removes all slots with this id, whatever
   * their class or date.
   */
  @Column(
    label="商品ＩＤ",
    ref=Goods.class
  )
  public Long prs_goods_id;

  /**
   * 適用時点。商品価格はスロットにより示される。つまり、このスロットが有効になった日付の商品価値を示す。
   * おなじ適用時点はダメ。
   */
  @Column(
    label="適用日付"
  )
  public EDate prs_valid_date;

  
  /**
   * Holds the id of a PriceClass, not a PriceKind; getKind and setKind convert through the class
   * list's predefined kind.
   */
  @Column(
    label="価格種類ID"
  )
  public int prs_class_id;
 
  /**
   * Looks the id up in the list from PriceClass.loadAList on every call, so the record must be
   * attached to a session.
   */
  public PriceClass getPriceClass() {
    return PriceClass.loadAList(getSession()).findById(prs_class_id);
  }
  
  /**
   * Goes through getPriceClass, so a slot whose class id is not in the list cannot report a kind.
   */
  public PriceKind getKind() {
    return getPriceClass().getPredef();
  }
  
  public void setPriceClass(PriceClass priceClass) {
    prs_class_id = priceClass.id;
  }
  
  /**
   * Resolves the kind to its predefined PriceClass and stores only that class id.
   */
  public void setKind(PriceKind kind) {
    setPriceClass(PriceClass.loadAList(getSession()).findByPredef(kind));
  }
  
  
  /**
   * 価値。doubleとして格納される。
   */
  @Column(
    label="価格",
    type=Double.class
  )
  public GsPrice prs_price;
    
  /**
   * Table store for price slots: lookups by date and kind, bulk maps for sets of goods, and write
   * overrides that keep PriceState in step with the slots.
   */
  public static class PriceSlotDao extends Store<PriceSlot> {
    
    /**
     * Filled on first use by getConsumptionTax and getTradeSetting and never reset in this class,
     * so every later valuation reuses the first loaded values.
     */
    private transient GsConsumptionTax consumptionTax;
    private transient GsCustTradeSetting tradeSetting;
    
    public PriceSlotDao(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * 商品削除通知。
     * その商品のすべての価値スロットを削除する。
     * @param sender
     * @param goodsId
     */
    public void onGoodsDeleted(Object sender, Long goodsId) {
      // Loads every matching record, then deletes them one at a time and passes the sender on as
      // the actor.
      for (PriceSlot rec:getWhere(null, "prs_goods_id="+goodsId)) {
        rec.delete(sender);
      }
    }
    
    /**
     * The PriceHistory constructor queries all slots of the goods item and class straight away, so
     * each call gives a fresh snapshot.
     */
    public PriceHistory getHistory(Long goodsId, PriceKind k) {
      return new PriceHistory(session, goodsId, k);
    }
    
    public PriceHistory getHistory(Long goodsId, PriceClass priceClass) {
      return new PriceHistory(session, goodsId, priceClass);
    }
    
    /**
     * 特定の種類の価値をセットする。
     * @param goodsId
     * @param kind
     * @param price
     */
    public void setPrice(Long goodsId, PriceKind kind, GsPrice price) {
      // Replaces the whole history with one slot dated DefaultValues.MIN_DATE that holds the given
      // price.
      getHistory(goodsId, kind).resetPrice(price);
    }

    /** 種類によるスロットを検索する */
    public PriceSlot findSlot(Long goodsId, PriceKind kind, EDate date) {
      PriceClass priceClass = PriceClass.loadAList(session).findByPredef(kind);
      return findSlotByClass(goodsId, priceClass, date);
    }
    
    /** 
     * 特定日の価値スロットを検索する。
     * @param goodsId 商品ＩＤ
     * @param priceClass 価格種類
     * @param date 日付
     * @return 価格スロット。ないときはnull
     */
    public PriceSlot findSlotByClass(Long goodsId, PriceClass priceClass, EDate date) {
      // The subquery finds the latest valid date on or before the given date for this goods item
      // and class, and the outer query picks the slots with exactly that date. With slots dated
      // D1<D2<D3 and a date between D2 and D3, it returns the D2 slot. If the date is before D1,
      // max yields null, the equality never matches, and the result is empty.
      PriceSlot[] slots = getRecordsByQuery(null, 
        "select f_id from gs_price_slot "+
        "where prs_goods_id="+goodsId+
        " and prs_class_id="+priceClass.id+
        " and prs_valid_date=("+
        "select max(prs_valid_date) from gs_price_slot "+
        " where prs_valid_date <= ?"+
        " and prs_goods_id="+goodsId+
        " and prs_class_id="+priceClass.id+
        ")", new Object[] { date });
      
      // More than one row means two slots share a valid date, which the field comment forbids; the
      // assertion flags that, and with assertions off the method returns null as if nothing were
      // found.
      switch (slots.length) {
      case 0: return null;
      case 1: return slots[0];
      default:
        assert false;
      }
      return null;
    }
    
    
    /**
     * 特定日の商品の標準価値を得る。
     * この日付において商品の仕入れ原価の基礎となる価格　標準仕入れ価値＋運賃。
     */
    public Price valueOn(Goods goods, EDate date) {
      // Cost basis on a date is the standard purchase value plus the carfare value, each taken
      // from the slot in force on that date.
      return valueOfKinds(goods, EnumSet.of(PriceKind.StdPurchase, PriceKind.Carfare), date);
    }
    
    /**
     * Starts from Price.ZERO and adds one value per kind, so a kind with no slot adds zero; a
     * purchase value of 800 and a carfare of 50 give 850.
     */
    public Price valueOfKinds(Goods goods, EnumSet<PriceKind> kinds, EDate date) {
      Price result = Price.ZERO;
      for (PriceKind kind:kinds) {
        result = result.plus(valueOfKind(goods, kind, date));
      }
      return result;
    }
    
    
    /**
     * 特定日の特定種類の商品の価値を得る。
     * 
     * @param goods
     * @param kind
     * @param date
     * @return
     */
    public Price valueOfKind(Goods goods, PriceKind kind, EDate date) {
      
      // The slot is chosen by date, and then valueAt is given the same query date rather than the
      // slot's own valid date, so the tax conditions of the query date apply.
      PriceSlot slot = findSlot(goods.f_id, kind, date);
      if (slot == null) return Price.ZERO;
      
      return slot.valueAt(date);
    }

    /** 消費税情報をキャッシュして返す */
    protected GsConsumptionTax getConsumptionTax() {
      // Lazy load; the cache lives as long as this store instance.
      if (consumptionTax == null) consumptionTax = GsConsumptionTax.loadFromSession(getSession());
      return consumptionTax;
    }

    /** 取引設定をキャッシュして返す */
    protected GsCustTradeSetting getTradeSetting() {
      if (tradeSetting == null) tradeSetting = GsCustTradeSetting.load(getSession());
      return tradeSetting;
    }
  
    /**
     * 今日有効な価格と未来の価格スロットを別の商品にコピーする
     * @param origGoodsId コピー元
     * @param destGoodsId コピー先
     */
    public void copyPrices(Long origGoodsId, Long destGoodsId) {

      if (log.isTraceEnabled()) log.trace("duplidate");
      
      /* 今日の有効価格 */
      EDate now = new EDate();
      // First pass: for each kind, copy the slot in force now to the destination with
      // DefaultValues.MIN_DATE as its date, so the copy's base price covers all earlier dates.
      for (PriceKind kind:PriceKind.values()) {

        PriceSlot slot = findSlot(origGoodsId, kind, now);
        if (slot == null) continue;
        
        if (log.isTraceEnabled()) log.trace(" for today:"+slot);
        
        PriceSlot newSlot = newRecord();
        newSlot.prs_goods_id = destGoodsId;
        // The class is carried over through its predefined kind, not by copying prs_class_id.
        newSlot.setKind(slot.getKind());
        newSlot.prs_price = slot.prs_price;
        newSlot.prs_valid_date = DefaultValues.MIN_DATE;
        newSlot.insert(null);
      }
      
      /* 今日より未来の価格スロット */
      for (PriceSlot slot:queryRecords(null, "prs_goods_id="+origGoodsId+" and prs_valid_date>?", now)) {
        if (log.isTraceEnabled()) log.trace(" for future "+slot);
        PriceSlot newSlot = newRecord();
        newSlot.prs_goods_id = destGoodsId;
        newSlot.setKind(slot.getKind());
        newSlot.prs_price = slot.prs_price;
        newSlot.prs_valid_date = slot.prs_valid_date;
        newSlot.insert(null);
      }
      return;
    }
    
    /**
     * 特定日の商品の利益率を得る。((販売価値−原価)÷販売価値)
     * @param goods　利益率を知りたい商品
     * @param on　利益率の判断時点の最新価値の判断日付
     * @return　利益率、％
     */
    public float marginOn(Goods goods, EDate on) {

      // Uses the Selling kind as the sales side of the margin.
      return marginOfKind(goods, on, PriceKind.Selling);
    }

    /**
     * 特定日の商品の特定種類の販売価値〜原価利益率を得る。
     * 
     * 販売価値、原価とも、その価値の有効開始日付が指定日以前でもっと新しい日付、
     * つまり、指定日に有効である価値に基づいて計算される。
     * 
     * @param goods　利益率を知りたい商品
     * @param on　利益率の判断時点の最新価値の判断日付
     * @param kind　販売価値の種類
     * @return　利益率、％
     */
    private float marginOfKind(Goods goods, EDate on, PriceKind kind) {
      
      // Only selling-division kinds make sense as the sales side of a margin.
      assert kind.division == PriceDivision.SELLING;
      
      /* その日の原価 */
      GsPrice cost = valueOn(goods, on).getBody();
      
      /* その日の販売価値 */
      GsPrice sales = valueOfKind(goods, kind, on).getBody();
      
      // Returning 0 for zero sales keeps the division below from dividing by zero.
      if (sales.isZero()) return 0;
      
      // Margin in percent is (sales minus cost) times 100 over sales; sales 1000 and cost 850 give
      // 150*100/1000 = 15.0.
      return sales.subtract(cost).mulDiv(100.0f, sales).toFloat();
    }
    
    /**
     * 指定された商品について、指定された日付での利益を得る。
     * 指定の日付に有効な販売価値を利用する。
     * 
     * @param goodsIds　商品ＩＤセット
     * @param on　日付
     * @param kind　販売価値の種類
     * @return　利益
     */
    public Map<Long, GsPrice> profitMap(Set<Long> goodsIds, EDate on, PriceKind kind) {

      // Unlike marginOfKind, this path values all goods in bulk: one query for sales and two
      // inside costMap, rather than one lookup per goods item.
      assert kind.division == PriceDivision.SELLING;
     
      if (log.isTraceEnabled()) log.trace("getGroddProfit "+goodsIds.size()+","+on+","+kind);
      
      /* 販売価値マップ */
      Map<Long, Price> saleValues = valuesLatest(goodsIds, kind, on);
      
      /* 仕入れ価値マップ */
      Map<Long, Price> purchaseValues = costMap(goodsIds, on);

      /* 結果を作成する */
      Map<Long, GsPrice> resultMap = new HashMap<Long, GsPrice>();
      // valuesLatest puts an entry for every requested id (zero when no slot), and costMap does
      // too, so the lookups find values; goods whose sales are zero are left out of the result.
      for (Long goodsId:goodsIds) {
        try {
          Price cost = purchaseValues.get(goodsId);
          Price sales = saleValues.get(goodsId);
          if (sales.getBody().isZero()) continue;
          resultMap.put(goodsId, sales.getBody().subtract(cost.getBody()));
        } catch (Exception ex) {
          continue;
        }
      }
      return resultMap;
    }
    
    /**
     * 指定された商品について、指定された日付での利益率を取得する。
     * 指定の日付に有効な販売価値を利用する。
     * 
     * @param goodsIds
     * @param on
     * @param kind
     * @return
     */
    public Map<Long, Float> profitRateMap(Set<Long> goodsIds, EDate on, PriceKind kind) {

      // Same inputs and skipping rules as profitMap, but each entry is the margin percentage;
      // sales 500 and cost 400 store 20.0.
      assert kind.division == PriceDivision.SELLING;
     
      if (log.isTraceEnabled()) log.trace("getGroddProfit "+goodsIds.size()+","+on+","+kind);
      
      /* 販売価値マップ */
      Map<Long, Price> saleValues = valuesLatest(goodsIds, kind, on);
      
      /* 仕入れ価値マップ */
      Map<Long, Price> purchaseValues = costMap(goodsIds, on);

      /* 結果を作成する */
      Map<Long, Float> resultMap = new HashMap<Long, Float>();
      for (Long goodsId:goodsIds) {
        try {
          Price cost = purchaseValues.get(goodsId);
          Price sales = saleValues.get(goodsId);
          if (sales.getBody().isZero()) continue;
          resultMap.put(goodsId,
            sales.getBody().subtract(cost.getBody()).mulDiv(100.0f, sales.getBody()).toFloat());
          
        } catch (Exception ex) {
          continue;
        }
      }
      return resultMap;
    }
    
    /**
     * 指定日付期間内に指定種類の価格スロットを検索する。
     * @param span　期間
     * @param kind　種類
     * @return 該当する価格スロット
     */
    public PriceSlot[] findInSpan(DateSpan span, PriceKind kind) {
      if (log.isTraceEnabled()) log.trace("getDateSpanKind "+span+","+kind);
      // toSqlCondition writes the span's SQL condition and appends its values to bindings in the
      // order they are used.
      PriceClass priceClass = PriceClass.loadAList(session).findByPredef(kind);
      ArrayList<Object> bindings = new ArrayList<Object>();
      String condition = span.toSqlCondition(bindings);
      // Not restricted to any goods item: returns slots of all goods for the class whose valid
      // date is in the span, oldest first.
      return getRecordsByQuery(null, 
        "select PRS.f_id from gs_price_slot PRS "
        + "where prs_valid_date "+condition+
        " and prs_class_id="+priceClass.id+" order by prs_valid_date", bindings.toArray());
    }
    
    
    /**
     * 最新価格スロットセットを取得する。
     * 　商品ＩＤのセットに対する、特定の種類の価値スロットを取得する。ここで言う
     * 「最新」とは、該当する価値スロットの中で、最新の適用日に該当するスロットを
     * 意味している。
     * 
     * 該当商品の最新スロットがない場合、マップに登録されないことに注意。
     * 
     * @param goodsIds　商品ＩＤのセット
     * @param kind　スロットの種類
     * @return　該当する商品ＩＤ＝＞最新スロットを対応させるマップ
     */
    public Map<Long, PriceSlot> findLatest(Set<Long> goodsIds, PriceKind kind) {
      // With no end date the subquery has no date limit, so a slot dated in the future can be
      // returned as latest.
      return findLatestUntil(goodsIds, kind, null);
    }
    
    /**
     * 指定された日付以前に有効なものについての最新スロットを取得する。
     * そのような記録がない場合は取り込まれない。
     * @param goodsIds
     * @param kind
     * @param endDate
     * @return
     */
    public Map<Long, PriceSlot> findLatestUntil(Set<Long> goodsIds, PriceKind kind, EDate endDate) {
      
      if (log.isTraceEnabled()) log.trace("getLatestMapFor "+goodsIds.size());

      PriceClass.AList aPriceClass = PriceClass.loadAList(session);
      PriceClass priceClass = aPriceClass.findByPredef(kind);
      return findLatestByClass(goodsIds, priceClass, endDate);
    }
    
    public Map<Long, PriceSlot> findLatestByClass(Set<Long> goodsIds, PriceClass priceClass, EDate endDate) {
      
      // Goods with no qualifying slot get no entry in the map, unlike valuesLatest, which fills in
      // zeros.
      Map<Long, PriceSlot> result = new HashMap<Long, PriceSlot>();
      List<Object> bindings = new ArrayList<Object>();
      
      // Bindings must match marker order: the goods id array for the "([)" list first, then the
      // optional end date for the "?".
      bindings.add(goodsIds.toArray(new Long[] {}));
      String sql = 
        "select S1.f_id from gs_price_slot S1 "+
        " where S1.prs_goods_id in ([)"+
        " and S1.prs_class_id="+priceClass.id+
        " "+
        " and S1.prs_valid_date=(" +
        "    select max(prs_valid_date) from gs_price_slot"+
        "    where prs_goods_id=S1.prs_goods_id"+
        " and prs_class_id="+priceClass.id;
      // The end-date condition is added inside the subquery, before its closing parenthesis is
      // appended, so it limits which date counts as the maximum.
      if (endDate != null) {
        bindings.add(endDate);
        sql += " and prs_valid_date<=?";
      }
      sql += " "+
        " )";
      if (log.isTraceEnabled()) log.trace("getLatestMapFor:"+sql);
      
      session.queryAsync(null, sql, bindings.toArray(), new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          // A null id row is skipped; otherwise the slot is loaded by id and keyed by its goods
          // id.
          Long slotId = (Long)qr.getObject(0);
          if (slotId == null) return;
          PriceSlot slot = getRecord(slotId);
          result.put(slot.prs_goods_id, slot);
          
          if (log.isTraceEnabled()) log.trace("rec "+slotId+", "+slot.prs_valid_date+", "+slot.prs_price);
        }
      });
      return result;
    }
    
    /**
     * 対象商品ＩＤの更新履歴を取得する：
     * 
     * 対象商品ＩＤについて、dateSpanの期間内に存在する価格スロットに加えて、dateSpanの期間の開始日以前、
     * 最も開始日に近い日付の価格スロットをスロット配列の先頭に加えたものを、
     * 商品ＩＤ単位で得る。
     * 
     * @param goodsIds
     * @param priceClass
     * @param dateSpan
     * @return
     */
    public Map<Long, List<PriceSlot>> findHistoryInSpan(
        Set<Long> goodsIds, PriceClass priceClass, final DateSpan dateSpan) {
      
      // Both span ends are bound into the query below, so the span must be closed.
      assert dateSpan != null && dateSpan.isClosed();
      
      final Map<Long, List<PriceSlot>> result = new HashMap<Long, List<PriceSlot>>();
      List<Object> bindings = new ArrayList<Object>();
      
      /*
       * 次のクエリは、対象となる商品ＩＤのセットに対し、dateSpan範囲内に記録がある価格スロットＩＤまた、
       * dateSpanの開始日以前に記録がある最新のスロットＩＤを得る。 
       */
      bindings.add(goodsIds.toArray(new Long[] {}));
      // Binding order follows the markers: id array, then span start for the subquery, then span
      // end.
      bindings.add(dateSpan.getStart());
      bindings.add(dateSpan.getEnd());
      // Keeps slots dated from the slot in force at the span start up to the span end. With slots
      // D1<D2<D3<D4, a start between D2 and D3 and an end between D3 and D4, it returns D2 and D3.
      // A goods item with no slot on or before the start gets a null subquery, the comparison is
      // never true, and it is left out even if slots fall inside the span.
      final String sql = 
        "select S1.f_id from gs_price_slot S1 "+
        " where S1.prs_goods_id in ([)"+
        " and S1.prs_class_id="+priceClass.id+
        "  and ("+
        "    select max(prs_valid_date) from gs_price_slot"+
        "    where prs_goods_id=S1.prs_goods_id"+
        " and prs_class_id="+priceClass.id+
        "    and prs_valid_date<=?"+
        "  ) <= S1.prs_valid_date"+
        "  and S1.prs_valid_date <= ?"+
        " order by S1.prs_goods_id, S1.prs_valid_date";
      if (log.isTraceEnabled()) log.trace("getLatestMapFor:"+sql);
      
      session.queryAsync(null, sql, bindings.toArray(), new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long slotId = (Long)qr.getObject(0);
          if (slotId == null) return;
          PriceSlot slot = getRecord(slotId);
          // Lists are created on the first row of each goods item; because rows are ordered by
          // goods and date, each list ends up oldest first.
          List<PriceSlot> recs = result.get(slot.prs_goods_id);
          if (recs == null) result.put(slot.prs_goods_id, (recs = new ArrayList<PriceSlot>()));
          recs.add(slot);
          
          if (log.isTraceEnabled()) log.trace("rec "+slotId+", "+slot.prs_valid_date+", "+slot.prs_price);
        }
      });
      return result;
    }   
    
    /**
     * @param goodsIds　商品ＩＤセット
     * @param kind　価格クラス
     * @return　前記ＩＤに対する、当該クラスの、日付指定に於いて最新の適用価値を取得。
     */
    public Map<Long, Price> valuesLatest(Set<Long> goodsIds, PriceKind kind, final EDate date) {
      
      // Holds one Price per goods item, valued on the given date, not on the slot's date.
      final Map<Long, Price> result = new HashMap<Long, Price>(goodsIds.size());

      PriceClass.AList aPriceClass = PriceClass.loadAList(session);
      PriceClass priceClass = aPriceClass.findByPredef(kind);
      // Same latest-on-or-before selection as findSlotByClass, for a whole set of goods in one
      // query; the id array and the date are bound in marker order.
      session.queryAsync(null, 
        "select P.f_id from gs_price_slot P"+
        " where prs_goods_id in ([)"+
        " and prs_class_id="+priceClass.id+
        " and prs_valid_date=("+
        "select max(prs_valid_date) from gs_price_slot where"+
        " prs_goods_id=P.prs_goods_id"+
        " and prs_valid_date<=? "+
        " and prs_class_id="+priceClass.id+")",
        new Object[] { goodsIds.toArray(new Long[0]), date }, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult qr) {
            Long slotId = (Long)qr.getObject(0);
            PriceSlot slot = (PriceSlot)session.getRecord(slotId);
            Price value = slot.valueAt(date);
            result.put(slot.prs_goods_id, value);
          }        
        });
      
      // Fills every requested id that got no slot with Price.ZERO, so callers can look up any id
      // they passed in; the copy and diff run only when some ids are missing.
      if (result.size() != goodsIds.size()) {
        Set<Long> subIds = new HashSet<Long>(goodsIds);
        subIds.removeAll(result.keySet());
        for (Long goodsId:subIds) result.put(goodsId, Price.ZERO);
      }
      return result;
    }
    
    /**
     * 商品ＩＤ=>商品価値マップを生成する。
     * @param goodsIds　商品ＩＤセット
     * @param date　指定日付
     * @return　前記ＩＤに対する当該日における商品価値を取得。
     */
    public Map<Long, Price> costMap(Set<Long> goodsIds, EDate date) {
      
      // Two bulk queries, one per cost kind; both maps contain every id because valuesLatest fills
      // in zeros.
      Map<Long, Price> purchaseValues = valuesLatest(goodsIds, PriceKind.StdPurchase, date);
      Map<Long, Price> carFareValues = valuesLatest(goodsIds, PriceKind.Carfare, date);

      Map<Long, Price> result = new HashMap<Long, Price>(goodsIds.size());
      // Each entry is the purchase value plus the carfare value, e.g. 800 + 50 = 850, or 800 when
      // no carfare slot exists.
      for (Long goodsId:goodsIds) {
        Price cost = new Price();

        Price purchase = purchaseValues.get(goodsId);
        if (purchase != null) cost = cost.plus(purchase);

        Price carfare = carFareValues.get(goodsId);
        if (carfare != null) cost = cost.plus(carfare);
        
        if (log.isTraceEnabled()) log.trace(purchase+" : "+carfare+" : "+cost);
        
        result.put(goodsId, cost);
      }
      return result;
    }
    
    /**
     * 指定商品が価格記録を持っているか否かの判断
     * @param goodsIds 商品ＩＤセット
     * @param kinds 価格種類セット
     * @param date 日付
     * @return
     */
    public Set<Long> goodsWithSlots(Set<Long> goodsIds, Set<PriceKind> kinds, EDate date) {
      
      // Null or empty goods ids and an empty, non-null kinds set are rejected; a null kinds set
      // means every kind.
      if (goodsIds == null || goodsIds.size() == 0 || (kinds != null && kinds.size() == 0)) {
        throw new IllegalArgumentException();
      }
      PriceClass.AList aPriceClass = PriceClass.loadAList(session);
      
      /* SQL文字列を作成する */
      StringBuilder sbResource = new StringBuilder();
      
      /* kindsがnullの場合は、全種類を対象とする */
      if (kinds == null) {
        // Replaces the parameter with a new set, so the caller's argument is not modified.
        kinds = new HashSet<PriceKind>();
        for (PriceKind kind:PriceKind.values()) kinds.add(kind);
      }
      /* 対象種類の価格種類ＩＤを生成する */
      for (PriceKind kind:kinds) {
        if (sbResource.length() > 0) sbResource.append(",");
        // Each kind's class id is written straight into the SQL "in" list, comma-separated.
        sbResource.append(""+aPriceClass.findByPredef(kind).id);
      }
      /* 結果 */
      final Set<Long> result = new HashSet<Long>(goodsIds.size());
      // Counts slots per goods item with a valid date on or after the given date, so it reports
      // goods that have slots starting on or after that date, not goods that merely have a price
      // in force on it.
      session.queryAsync(null, 
        "select prs_goods_id, count(*) from gs_price_slot PRS"+
        " where prs_goods_id in ([)"+
        " and prs_class_id in ("+sbResource+")"+
        " and prs_valid_date >= ?"+
        " group by prs_goods_id",
        new Object[] { goodsIds.toArray(new Long[0]), date }, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult qr) {
            Long goodsId = (Long)qr.getObject(0);
            Number count = (Number)qr.getObject(1);
            // Only goods with a positive count are added; goods with no matching rows produce no
            // row at all.
            if (count == null || count.intValue() <= 0) return;
            result.add(goodsId);
          }        
        });
      return result;
    }
    

    /**
     * The rollback in finally runs on every path, so the early return for zero rows and any
     * exception from the rebuild both leave the savepoint uncommitted.
     */
    @Override
    public int delete(Object actor, PriceSlot r) {
      Transaction savept = session.setSavePoint();
      try {
        int result = super.delete(actor, r);
        if (result <= 0) return result;
        PriceState.PriceStateStore priceStateStore = (PriceState.PriceStateStore)session.getStore(PriceState.class);
        // PriceState for the goods item is rebuilt from the changed slots inside the same
        // savepoint, so the two commit together.
        priceStateStore.rebuild(r.prs_goods_id);
        savept.commit();
        return result;
      } finally {
        savept.rollback();
      }
    }

    @Override
    public int update(Object actor, PriceSlot r) {
      // Same savepoint-and-rebuild pattern as delete, but the rebuild runs whatever row count the
      // update reports.
      Transaction savept = session.setSavePoint();
      try {
        int result = super.update(actor, r);
        PriceState.PriceStateStore priceStateStore = (PriceState.PriceStateStore)session.getStore(PriceState.class);
        priceStateStore.rebuild(r.prs_goods_id);
        savept.commit();
        return result;
      } finally {
        savept.rollback();
      }
    }

    @Override
    public boolean insert(Object actor, PriceSlot r) {
      // The rebuild runs whatever the insert result is; commit is reached only if the rebuild does
      // not throw.
      Transaction savept = session.setSavePoint();
      try {
        boolean result = super.insert(actor, r);
        PriceState.PriceStateStore priceStateStore = (PriceState.PriceStateStore)session.getStore(PriceState.class);
        priceStateStore.rebuild(r.prs_goods_id);
        savept.commit();
        return result;
      } finally {
        savept.rollback();
      }
    }

    /** 各商品・種類の最古のスロットの適用日付を既定の最古日付にそろえる */
    public void normalizeDates() {
      
      // Holds one goods/kind group whose earliest date is not DefaultValues.MIN_DATE; all groups
      // are read first and the result is closed before any update runs.
      class SlotRow {
        Long goodsId;
        int kind;
        EDate date;
      }
      ArrayList<SlotRow> slots = new ArrayList<SlotRow>();
      QueryResult qr = session.queryResult(
        "select prs_goods_id, prs_kind,min(prs_valid_date), count(*) from gs_price_slot "+
        "group by prs_goods_id, prs_kind having min(prs_valid_date)<>?", DefaultValues.MIN_DATE);
      try {
        while (qr.next()) {
          SlotRow slot = new SlotRow();
          slot.goodsId = (Long)qr.getObject(0);
          slot.kind = qr.getInt(1);
          slot.date = qr.getDate(2);
          slots.add(slot);
        }
      } finally {
        // Closed in finally so the result is released even if reading a row fails, and before the
        // updates below use the session.
        qr.close();
      }
      if (log.isTraceEnabled()) log.trace(" slot count "+slots.size());
      for (SlotRow slot:slots) {
        // Moves only the earliest slot of each group to DefaultValues.MIN_DATE by matching its
        // exact old date; the assertion expects one row because dates within a group are unique.
        int rows = session.executeUpdate(
          "update gs_price_slot set prs_valid_date=? where prs_goods_id="+slot.goodsId+
          " and prs_kind="+slot.kind+" and prs_valid_date=?", DefaultValues.MIN_DATE, slot.date);
        assert rows == 1;
      }
    }
    
  }

  /**
   * Caches the goods record after the first load; changing prs_goods_id afterwards does not
   * refresh it.
   */
  public Goods getGoods() {
    if (goods != null) return this.goods;
    return goods = (Goods)getSession().getRecord(prs_goods_id);
  }
  private transient Goods goods;
 
  /**
   * 指定日の値段を求める。
   * 
   * 計算方法→　PriceDivisionにより場合わけ
   * @param date
   * @return
   */
  public Price valueAt(EDate date) {
    
    // The slot must already be in force on the date being valued, i.e. its valid date is not after
    // it.
    assert prs_valid_date.compareTo(date) <= 0;

    // Requires this record's store to be PriceSlotDao so the cached tax data and trade setting can
    // be reused.
    PriceSlot.PriceSlotDao store = (PriceSlot.PriceSlotDao)getStore();    
    // The kind's division and the trade setting's tax rounding decide how GoodsPricer turns the
    // stored price into a Price on the date.
    return valueOfExcPrice(getGoods(), date, prs_price, getKind().division, store.getTradeSetting().getTaxRound(), store.getConsumptionTax());
  } 
  
  /**
   * Combines the tax data, rounding, division and the goods item's non-taxable flag and fraction
   * setting into a GoodsPricer, then calculates prices for the tax-exclusive value on the date.
   */
  public static Price valueOfExcPrice(Goods goods, EDate date, GsPrice excPrice, 
    PriceDivision division, RoundingType roundingType, GsConsumptionTax taxCache) {
    
    GoodsPricer calculator = new GoodsPricer(
      taxCache,
      roundingType, division,
      goods.gds_nontaxable, goods.gds_frac_selling
    );
    return calculator.calcPrices(excPrice, date);
  }
  
  /**
   * Reverse direction of valueOfExcPrice: the same pricer settings turn a tax-included value into
   * the tax-exclusive one that slots store.
   */
  public static GsPrice exclPriceOfIncPrice(Goods goods, EDate date, GsPrice incPrice, 
    PriceDivision division, RoundingType roundingType, GsConsumptionTax taxCache) {
    
    GoodsPricer calculator = new GoodsPricer(
      taxCache,
      roundingType, division,
      goods.gds_nontaxable, goods.gds_frac_selling
    );
    return calculator.excludeTax(incPrice, date);
  }
  
  
  @Override
  public String toString() {
    // Loads the goods record and price class, so it needs a session.
    return getGoods().getFullName()+", valid_date:"+prs_valid_date+", kind:"+getKind()+", price:"+prs_price;
  }

  //====== 特定の商品についての価格履歴の管理==========================================================

  /**
   * 価格履歴は、商品価格、つまりは、商品についての特定の種類の価格を適用日ごとに示している。
   * たとえば、上代、下代価格の履歴を構成する。
   */
  
  public static class PriceHistory implements Iterable<PriceSlot>  {

    /**
     * The slots list mirrors the table rows for one goods item and class, sorted by valid date;
     * every edit method changes the list and the rows together so indexAt and the others stay
     * correct.
     */
    private Session session;
    /** 商品ＩＤ */
    private Long goodsId;
    private PriceSlotDao store;;
    
    /** 価格種類 */
    private PriceClass priceClass;
    
    /** スロット */
    private List<PriceSlot> slots;
    
    /**
     * Resolves the kind to its predefined class and delegates to the class constructor.
     */
    private PriceHistory(Session session, Long goodsId, PriceKind kind) {
      this(session, goodsId, PriceClass.loadAList(session).findByPredef(kind));
    }
    
    private PriceHistory(Session session, Long goodsId, PriceClass priceClass) {
      if (log.isTraceEnabled()) log.trace("goodsId:"+goodsId+", priceClass:"+priceClass);
      this.session = session;
      this.goodsId = goodsId;
      this.priceClass = priceClass;
      
      store = (PriceSlotDao)session.getStore(PriceSlot.class);
      
      // Loads all slots of the goods item and class, oldest first, and wraps them in an ArrayList
      // so the edit methods can add and remove entries.
      PriceSlot[] recs = store.getRecordsBySql((ProgressInfo)null, 
          "select f_id from gs_price_slot " +
          " where prs_goods_id="+goodsId+" and prs_class_id="+priceClass.id+" order by prs_valid_date");
      if (log.isTraceEnabled()) log.trace(" recs:"+recs.length);
      slots = new ArrayList<PriceSlot>(Arrays.asList(recs));
    }
    
    /**
     * 重複する価格を削除。
     * 
     */
    public void deleteDuplicates() {
      if (log.isTraceEnabled()) log.trace("deleteDuplidated "+priceClass+", "+
          ((Goods)session.getRecord(goodsId)).gds_code+", count:"+slots.size());
      // Walks from the newest slot back, comparing each slot with the one after it; when their
      // prices match, the later slot changes nothing and is removed. Prices 100,100,120,120 become
      // 100,120: index 3 goes because it equals 120 at index 2, then index 1 goes because it
      // equals 100 at index 0. Removing at i+1 keeps lower indexes valid.
      Transaction t = session.setSavePoint();
      try {
        GsPrice current = null;
        for (int i = slots.size() - 1; i >= 0; i--) {
          GsPrice before = slots.get(i).prs_price;
          if (log.isTraceEnabled())log.trace(i+" succ:"+current+", pred:"+before);
          if (current != null && before.hasSameSignificant(current)) {
            PriceSlot slot = slots.remove(i + 1);
            if (log.isTraceEnabled())log.trace(" delete "+slot.prs_valid_date+", "+slot.prs_price);
            slot.delete((Object)null);
          }
          current = before;
        }
        t.commit();
      } catch (RuntimeException ex) {
        // The stack trace is printed and the exception rethrown; the finally rollback undoes the
        // partial deletes.
        ex.printStackTrace();
        throw ex;
      } finally {
        t.rollback();
      }
    }

    public void resetPrice(GsPrice excPrice) {
      if (log.isTraceEnabled()) log.trace("init "+excPrice);
      // Skips any write when the history is already exactly one slot at DefaultValues.MIN_DATE
      // with the same price.
      if (slots.size() == 1) {
        PriceSlot slot = slots.get(0);
        if (slot.prs_valid_date.equals(DefaultValues.MIN_DATE) && slot.prs_price.hasSameSignificant(excPrice)) {
          if (log.isTraceEnabled()) log.trace(" no change");
          return;
        }
      }
      Transaction savePt = session.setSavePoint();
      try {
        PriceSlot slot;
        // Reuses the oldest slot's record and deletes all the others, working from the end so the
        // remaining indexes stay valid; with no slots, a new record is created instead.
        if (slots.size() != 0) {
          slot = slots.get(0);
          for (int i = slots.size() - 1; i > 0; i--) {
            slots.remove(i).delete((Object)null);
          }
        } else {
          slot = store.newRecord();
          slots.add(slot);
        }
        // The kept or new slot becomes the single base slot: DefaultValues.MIN_DATE, the given
        // tax-exclusive price and this history's class.
        slot.prs_goods_id = goodsId;
        slot.prs_valid_date = DefaultValues.MIN_DATE;
        slot.prs_price = excPrice;
        slot.setPriceClass(priceClass);
        slot.write(null);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }
    
    /**
     * 新しい期間と価格を設定する。これは履歴と矛盾無く追加されなければならない。
     * つまり、指定期間設定し、それ以後の価格設定は削除する。
     * 
     * @param validDates 適用日付
     * @param prices 価値
     * @param taxIncluded 税込ならtrue
     */
    public void setPrices(EDate[] validDates, GsPrice[] prices, boolean taxIncluded) {
      // Needs equal-length arrays with at least one entry and strictly increasing dates; dates
      // D1,D1 or D2,D1 are rejected before anything is written.
      if (validDates.length != prices.length || validDates.length < 1) {
        throw new IllegalArgumentException();
      }
      EDate prevDate = validDates[0];
      for (int i = 1; i < validDates.length; i++) {
        if (prevDate.compareTo(validDates[i]) >= 0) {
          throw new IllegalArgumentException();
        }
        prevDate = validDates[i];
      }
      Transaction savept = session.setSavePoint();
      try {
        // The first pair goes through forcePrice, which clears slots on or after its date; the
        // later pairs are then appended as new slots, each converted to tax-exclusive on its own
        // date when taxIncluded is set.
        forcePrice(validDates[0], prices[0], taxIncluded);
        for (int i = 1; i < validDates.length; i++) {
          EDate date = validDates[i];
          GsPrice price = prices[i];
          if (taxIncluded) {
            price = GsConsumptionTax.excludeTaxOf(session, date, price);
          }
          PriceSlot newRec = store.newRecord();
          newRec.prs_goods_id = goodsId;
          newRec.prs_valid_date = date;
          newRec.setPriceClass(priceClass);
          newRec.prs_price = price;
          newRec.insert(null);
          slots.add(newRec);
        }
        savept.commit();
      } finally {
        savept.rollback();
      }        
    }

    /**
     * 価格を強制設定する。
     * 履歴と矛盾を起こさないように価格を設定する。価格値をtaxIncludedに従い税込み・税抜きに変換し、
     * スロットを再編成する。
     * 
     * @param date 適用日付
     * @param price 値段
     * @param taxIncluded　税込ならtrue
     */
    public void forcePrice(EDate date, GsPrice price, boolean taxIncluded) {
      if (log.isTraceEnabled()) {
        log.trace("force "+date+","+price+","+taxIncluded);
        log.trace("  "+toString());
      }
      GsPrice excPrice = price;
      // Tax is removed using the rates for the given date, so the stored value is always
      // tax-exclusive.
      if (taxIncluded)  excPrice = GsConsumptionTax.excludeTaxOf(session, date, price);
      if (log.isTraceEnabled()) log.trace("force date:"+date+", excPrice:"+excPrice);
      
      // With no slots, or a single slot not at DefaultValues.MIN_DATE, the history is reset to one
      // base slot at DefaultValues.MIN_DATE holding this price, and the given date is not used.
      if (slots.size() == 0 || (slots.size() == 1 && (!slots.get(0).prs_valid_date.equals(DefaultValues.MIN_DATE)))) {
        resetPrice(excPrice);
        return;
      }
      
      // 渡された日付以降がある場合、その時点以降は削除。
      for (int i = slots.size() - 1; i > 0; i--) {
        PriceSlot slot = slots.get(i);
        if (date.compareTo(slot.prs_valid_date) <= 0) {
          slot.delete((Object)null);
          slots.remove(i);
        }
      }
      // If the slot now last already has this price, a new slot would change nothing; with 100
      // then 120 remaining, forcing 120 adds nothing.
      if (slots.get(slots.size() - 1).prs_price.hasSameSignificant(excPrice)) {
        return;
      }
      
      Transaction savept = session.setSavePoint();
      try {
        PriceSlot newRec = store.newRecord();
        newRec.prs_goods_id = goodsId;
        newRec.prs_valid_date = date;
        newRec.setPriceClass(priceClass);
        newRec.prs_price = excPrice;
        newRec.insert(null);
        slots.add(newRec);
        
        savept.commit();
      } finally {
        savept.rollback();
      }
      
      if (log.isTraceEnabled()) {
        log.trace("  AFTER ... ");
        log.trace("  "+toString());
      }
    }
    
    /**
     * 指定日付以降を削除する
     * 
     * @param date 日付
     */
    public void truncateAfter(EDate date) {
      // The index is the last slot in force at the date; -1 means no slot is on or before it, and
      // then nothing is deleted.
      int index = indexAt(date);
      if (index < 0) return;
      PriceSlot slot = slots.get(index);
      // A slot dated before the date stays and deletion starts at the next one, returning early if
      // there is none; a slot dated exactly on the date is deleted too. With slots at D1 and D3,
      // truncating at D2 deletes D3, and truncating at D3 also deletes D3.
      if (slot.prs_valid_date.compareTo(date) < 0) {
        if (slots.size() <= ++index) return;
      }
      Transaction savept = session.setSavePoint();;
      try {
        for (int i = slots.size() - 1; i >= index; i--) {
          slot = slots.remove(i);
          slot.delete((Object)null);
        }
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
    
    /** 指定時点のスロットのインデックスを返す */
    public int indexAt(EDate date) {
      // Scans from the newest slot back, which relies on the list being sorted by valid date;
      // returns -1 when empty or when every slot is after the date.
      if (slots.size() == 0) {
        if (log.isTraceEnabled()) log.trace("  no slot");
        return -1;
      }
      if (log.isTraceEnabled()) { for (PriceSlot slot:slots) log.trace("  "+slot); }
      for (int i = slots.size() - 1; i >= 0; i--) {
        PriceSlot slot = slots.get(i);
        if (slot.prs_valid_date.compareTo(date) <= 0) return i;
      }
      return -1;
    }
    
    /** 指定時点のスロットを返す */
    public PriceSlot slotAt(EDate date) {
      int index = indexAt(date);
      if (index < 0) return null;
      return slots.get(index);
    }
    
    public PriceSlot slot(int index) {
      return slots.get(index);
    }
    
    /** スロット数を返す */
    public int count() {
      return slots.size();
    }

    @Override
    public Iterator<PriceSlot> iterator() {
      // Reads the live slots list, so edits made during iteration change what is returned; removal
      // through the iterator is not supported.
      return new Iterator<PriceSlot>() {
        int index = 0;
        
        @Override
        public boolean hasNext() {
          if (index < slots.size()) return true;
          return false;
        }

        @Override
        public PriceSlot next() {
          return slots.get(index++);
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("PriceHistory "+priceClass+" ... \n");
      // Each slot's toString loads its goods record and price class.
      for (PriceSlot priceSlot:slots) buf.append(priceSlot+"\n");
      return buf.toString();
    }
  }
}
