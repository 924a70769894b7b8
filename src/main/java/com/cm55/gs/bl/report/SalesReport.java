/*
 * Totals sales over the date span of a CountingSetting, broken down by day, maker, goods group and
 * their combinations. One lazy refresh runs two queries: one for goods sold and one for goods
 * returned, with negated quantities. Every row goes through a CompositeCounter into all counters
 * at once. Every getter and export calls refresh first, so data loads on first use and never again
 * for the instance. Null maker or group ids are counted under id 0, which getMakers and getGroups
 * turn into an item named 不明. export hands the filled report to SalesReportWriter to write an
 * Excel workbook.
 */
package com.cm55.gs.bl.report;

import com.cm55.gs.db.farmstand.CountingSetting;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.JxlWorkbookWriter;
import com.cm55.third.excel.WorkbookWriter;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Triple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.DateFormat;

/**
 * 売上集計システムの本体。<p>
 * 指定期間における売上集計データを取得できる。
 * 
 *
 */
public class SalesReport implements SalesReportModel {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(SalesReport.class);

  /** ＩＤが0のもの。メーカーか商品グループが不明のケース */
  private static final Long zeroId = new Long(0);
  
  /** セッション。 */
  private Session session;
  
  /** 取得済ならばtrue */
  private boolean loaded;

  /** メーカーが未設定の商品ID一覧 */
  private Set<Long> goodsWithoutMaker;
  
  /** 商品グループが未設定の商品ID一覧 */
  private Set<Long> goodsWithoutGroup;
 
  // 各種カウンタ
  private TotalCounter total;
  /**
   * These counters, like total, stay null until refresh creates and fills them.
   */
  private DateCounter dateCounter;
  private MakerCounter makerCounter;
  private GroupCounter groupCounter;
  private DateMakerCounter dateMakerCounter;
  private DateGroupCounter dateGroupCounter;
  private DateMakerGroupCounter dateMakerGroupCounter;
  private MakerGroupCounter makerGroupCounter;
  private MakerGroupIndex makerGroupIndex;
  
  /** 計数設定 */
  private CountingSetting countingSetting;
  
  /**
   * Only stores the session and setting; nothing loads until a getter, refresh or export runs.
   */
  public SalesReport(Session session, CountingSetting countingSetting) {
    this.session = session;
    this.countingSetting = countingSetting;
  }
  
  /**
   * 計数設定を取得する。
   */
  public CountingSetting getCountingSetting() {
    return countingSetting;
  }
  
  /** メーカーが未設定の商品ID集合を取得する */
  public Set<Long> getGroupIds() {
    // Returns the ids of goods whose maker id was null in the loaded rows, not group ids.
    refresh(null);
    return goodsWithoutMaker;
  }
  
  /** 商品グループが未設定の商品ID集合を取得する。 */
  public Set<Long> getMakerIds() {
    // Returns the ids of goods whose group id was null in the loaded rows.
    refresh(null);
    return goodsWithoutGroup;
  }
  
  /** 総計を取得する。 */
  public TotalCounter getGrandTotal() {
    refresh(null);
    return total;
  }
  
  /** 日別カウンタを取得する。 */
  public DateCounter getDayTotals() {
    refresh(null);
    return dateCounter;
  }
  
  /** メーカー別カウンタを取得する。 */
  public MakerTotals getMakerTotals() {
    refresh(null);
    return  makerCounter;
  }
  
  /** 商品グループ別カウンタを取得する。 */
  public GroupCounter getGroupTotals() {
    refresh(null);
    return groupCounter;
  }
  
  /** 日付による多次元カウンタを取得する。 */
  public DateMakerCounter getDateMakerSales() {
    refresh(null);
    return dateMakerCounter;
  }
  
  /** 日付による多次元カウンタを取得する。 */
  public DateGroupCounter getDateGroupSales() {
    refresh(null);
    return dateGroupCounter;
  }
  
  /** メーカー毎の商品グループ別カウンタを取得する。 */
  public MakerGroupCounter getMakerGroupSales() {
    refresh(null);
    return makerGroupCounter;
  }

  /** 日付＋メーカー毎の商品グループカウンタを取得する。 */
  public DateMakerGroupCounter getDateMakerGroupSales() {
    refresh(null);
    return dateMakerGroupCounter;
  }
  
  /** メーカー毎の商品グループテーブルを取得する */
  public MakerGroupIndex getMakerGroupMap() {
    refresh(null);
    return makerGroupIndex;
  }
    
  
  /**
   * 各種データをリフレッシュします。
   */  
  public void refresh(ProgressInfo progRoot) {

    // すでに取得済ならロードしない。
    if (loaded) return;
    // The flag is set only after both queries finish, so a failed refresh runs again on the next
    // call. A progress object given on a call after a successful load is ignored.
    
    // 商品はメーカーかグループが不正。
    goodsWithoutMaker = new HashSet<Long>();    
    goodsWithoutGroup = new HashSet<Long>();

    // A throwaway ProgressInfo lets both loops report activity without null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // The counters are assigned to their fields inside the CompositeCounter arguments. So each row
    // reaches every counter, and the getters return those same filled objects.
    DateSpan dateSpan = countingSetting.getDateSpan();
    // 複数のカウンタ
    CompositeCounter counters = new CompositeCounter(
      total = new TotalCounter(),            // 総合計
      dateCounter = new DateCounter(),       // 日毎
      makerCounter = new MakerCounter(),     // メーカー毎
      groupCounter = new GroupCounter(),     // 商品グループ毎
      dateMakerCounter = new DateMakerCounter(), // 日毎＋メーカー
      dateGroupCounter = new DateGroupCounter(), // 日毎＋グループ
      dateMakerGroupCounter = new DateMakerGroupCounter(), // 日毎＋メーカー＋グループ
      makerGroupCounter = new MakerGroupCounter(), // メーカー＋グループ
      makerGroupIndex = new MakerGroupIndex() // メーカーとその製品グループ
    );
    
    // 売りのデータを集計
    QueryResult qr = session.queryResult(
        "select trc_date, gds_maker_id, gds_goods_group_id, ctg_real_price, ctg_quantity, GDS.f_id"
        + " from gs_trace TRC"
        + " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
        + " left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id"
        + " left outer join gs_goods GDS on GDS.f_id=ctg_goods_id"
        + " where CTD.f_id is not null"
        + " and ctd_return_trade_id is null"
        + " and trc_date between ? and ?",     
        dateSpan.getStart(), dateSpan.getEnd()
    );

    // Each sales row is one goods line of a non-return trade whose trace date falls in the span.
    // The left joins can leave the price or quantity null, for example for a trade with no goods
    // line, and such rows are skipped.
    try {
      while (qr.next()) {
        progRoot.activity();
        
        EDate date = qr.getDate(0);
        Long makerId = (Long) qr.getObject(1);
        Long groupId = (Long) qr.getObject(2);
        Number _unitPrice = qr.getNumber(3);
        Number _quantity = qr.getNumber(4);
        
        if (_unitPrice == null || _quantity == null) continue;
        
        GsPrice unitPrice = new GsPrice(_unitPrice);
        GsQuantity quantity = new GsQuantity(_quantity);
        
        // 商品IDが得られる
        Long goodsId = (Long) qr.getObject(5);
        
        // 商品がカラでメーカーやグループがnullの場合
        if (makerId == null) {
          // Mapping null to zeroId keeps every counter key non-null and groups all such goods
          // under the unknown maker. goodsId itself is null when no goods row joined, and the
          // HashSet then holds null.
          makerId = zeroId;
          goodsWithoutMaker.add(goodsId);
        }
        if (groupId == null) {
          groupId = zeroId;
          goodsWithoutGroup.add(goodsId);
        }
        
        // The line amount is unit price times quantity, for example 120 × 3 = 360. The commission
        // is derived from that amount and the group id, which is 0 for an unknown group.
        GsPrice salesPrice = unitPrice.multiplyBy(quantity);
        GsPrice commission = countingSetting.applyCommission(groupId, salesPrice);

        // The same six values go to every counter through the composite.
        counters.accumulate(date, makerId, groupId, salesPrice, commission, quantity);
      }
    } finally {
      qr.close();
    }
    
    // 返品のデータを集計
    qr = session.queryResult(
      "select trc_date, gds_maker_id, gds_goods_group_id, ctg_real_price, crg_quantity, GDS.f_id"
        + " from gs_trace TRC"
        + " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
        + " left outer join gs_cust_return_goods CRG on crg_cust_trade_id=CTD.f_id"
        + " left outer join gs_cust_trade_goods CTG on CTG.f_id=crg_cust_trade_goods_id"
        + " left outer join gs_goods GDS on GDS.f_id=ctg_goods_id"
        + " where CTD.f_id is not null"
        + " and ctd_return_trade_id is not null"
        + " and trc_date between ? and ?",
        dateSpan.getStart(), dateSpan.getEnd()
    );

    // Return rows come from return trades in the span. The price is the original goods line's
    // ctg_real_price, and the quantity is the returned crg_quantity.
    try {      
      while (qr.next()) {
        progRoot.activity();
        
        EDate date = qr.getDate(0);
        Long makerId = (Long) qr.getObject(1);
        Long groupId = (Long) qr.getObject(2);
        Number _unitPrice = qr.getNumber(3);
        Number _quantity = qr.getNumber(4);
        
        if (_unitPrice == null || _quantity == null) continue;
        
        GsPrice unitPrice = new GsPrice(_unitPrice);
        GsQuantity quantity = new GsQuantity(_quantity);

        // 商品IDを取得
        Long goodsId = (Long) qr.getObject(5);
        
        // 商品がカラでメーカーやグループがnullの場合
        if (makerId == null) {
          makerId = zeroId;
          goodsWithoutMaker.add(goodsId);
        }
        if (groupId == null) {
          groupId = zeroId;
          goodsWithoutGroup.add(goodsId);
        }        
        // Negating the quantity makes the amount negative, for example 120 × -2 = -240. The
        // commission is computed from that negative amount, so returns subtract from the same
        // slots that sales added to.
        quantity = quantity.negate();
        GsPrice salesPrice = unitPrice.multiplyBy(quantity);  // これはマイナス値になる
        GsPrice commission = countingSetting.applyCommission(groupId, salesPrice);
        counters.accumulate(date, makerId, groupId, salesPrice, commission, quantity);        
      }
    } finally {
      qr.close();
    }
    
    // done is reported only after both queries finish normally.
    loaded = true;
    progRoot.done();
  }

  
  /**
   * メーカーオブジェクトの配列を取得する。
   * <p>
   * IDで指定された集合からMakerオブジェクトを取得するとともに、これに加え
   * ID=0を含む（メーカー不明）ならID=0で名称「不明」のメーカー項目を
   * 配列に追加して返す。
   * @param makerIds
   */
  public SalesReportModel.Maker[] getMakers(Set<Long> makerIds) {
        
    com.cm55.gs.db.maker.Maker.MakerStore makerStore =
        (com.cm55.gs.db.maker.Maker.MakerStore) session.getRelated(com.cm55.gs.db.maker.Maker.class);
    com.cm55.gs.db.maker.Maker[] makers = makerStore.getRecordsByIds((ProgressInfo)null, (Collection) makerIds);
    
    // 読み仮名の元にソートする。
    Arrays.sort(makers, new Comparator<com.cm55.gs.db.maker.Maker>() {      
      public int compare(com.cm55.gs.db.maker.Maker o1, com.cm55.gs.db.maker.Maker o2) {
        // Makers are sorted by reading (yomi) for display; a null yomi on the left side would
        // throw a NullPointerException here.
        return o1.getYomi().compareTo(o2.getYomi());
      }
    });
    
    // Makerオブジェのリストに変換する。
    List<SalesReportModel.Maker> makerList = new Converter<
        com.cm55.gs.db.maker.Maker, SalesReportModel.Maker>(SalesReportModel.Maker.class) {

      @Override
      public SalesReportModel.Maker convert(com.cm55.gs.db.maker.Maker input) {
        return new MakerItem(input);
      }

    }.toArrayList(makers);
    
    // ID=0を含む（メーカー不明）ならID=0のメーカー項目を配列に追加する。
    if (makerIds.contains(zeroId)) {
      // The unknown maker is appended after the sorted makers, so it always comes last. For ids
      // {5, 0} the result is maker 5 followed by 不明.
      makerList.add(new MakerItem(null));
    }
    
    // 配列に変換する。
    return makerList.toArray(new SalesReportModel.Maker[0]);
  }

  /**
   * 商品グループの配列を取得する。
   * <p>
   * IDで指定された集合からProductGroupオブジェクトを取得するとともに、これに加え
   * ID=0を含む（商品グループ不明）ならID=0で名称「不明」のグループ項目を
   * 配列に追加して返す。
   * @param groupIds
   */
  public ProductGroup[] getGroups(Set<Long> groupIds) {
    GoodsGroup.GoodsGroupStore groupStore = (GoodsGroup.GoodsGroupStore) session.getRelated(GoodsGroup.class);
    
    GoodsGroup[] groups = groupStore.getRecordsByIds((ProgressInfo)null, (Collection) groupIds);
    
    // 読み仮名順にソート
    Arrays.sort(groups, new Comparator<GoodsGroup>() {
      public int compare(GoodsGroup o1, GoodsGroup o2) {
        // Groups sort by ggr_yomi. For ids {3, 0} the result is group 3, then the 不明 item last.
        return o1.ggr_yomi.compareTo(o2.ggr_yomi);
      }
    });
    
    // 配列に変換する
    List<SalesReportModel.ProductGroup> groupList = new Converter<GoodsGroup, SalesReportModel.ProductGroup>(
        SalesReportModel.ProductGroup.class) {
      @Override
      public SalesReportModel.ProductGroup convert(GoodsGroup input) {
        return new GroupItem(input);
      }
    }.toArrayList(groups);

    // ID=0が含まれるならば、名称「不明」のダミーのグループ項目をIDが0で配列に含める
    if (groupIds.contains(zeroId)) {
      groupList.add(new GroupItem(null));
    }
    
    // 配列に変換して返す。
    return groupList.toArray(new SalesReportModel.ProductGroup[0]);
  }

  /**
   * Adapts a maker record for the report. A null record stands for the unknown maker and reports
   * id 0 and the name 不明, matching the zeroId key used in the counters.
   */
  private static class MakerItem implements Maker {
    com.cm55.gs.db.maker.Maker maker;
    private MakerItem(com.cm55.gs.db.maker.Maker maker) {
      this.maker = maker;
    }
    
    public String getName() {
      if (maker != null) return maker.getName();
      return "不明";
    }
    
    public Long getId() {
      if (maker != null) return maker.f_id;
      return zeroId;
    }
  }
  
  /**
   * Uses the same null convention as MakerItem, for goods groups.
   */
  private static class GroupItem implements ProductGroup {
    GoodsGroup group;
    private GroupItem(GoodsGroup group) {
      this.group = group;
    }
    
    public String getName() {
      if (group != null) return group.ggr_name;
      return "不明";
    }
    
    public Long getId() {
      if (group != null) return group.f_id;
      return zeroId;
    }
  }
  

//------------------------------------------------------------------------------

  /**
   * 集計対象情報をカウンタに追加する。<p>
   * サブクラスはaccumulateメソッドを定義する。
   * KeyedCounterは日付・メーカーID・グループIDからキーを作成して集計する。
   */
  protected abstract static class Counter {

    /**
     * カウンタに集計した情報を追加する。
     * 
     * @param date 売上日
     * @param makerId メーカーID
     * @param groupId 商品グループID
     * @param salesPrice すでに「単価×数量」となっている
     * @param commission サービス料を示すだけの正負の値。返品の場合には負の値になる。
     * @param quantity 数量
     */
    protected abstract void accumulate(EDate date, 
        Long makerId, Long groupId, 
        GsPrice salesPrice, GsPrice commission, GsQuantity quantity);
  }

  
  /**
   * 複数のカウンタに対してまとめて追加する
   */
  protected static class CompositeCounter extends Counter {
    /**
     * Counters are called in the order given to the constructor.
     */
    private Counter[] counters;  
    private CompositeCounter(Counter ...counters) {
      this.counters = counters;
    }
    
    @Override
    protected void accumulate(EDate date, 
        Long makerId, Long groupId, 
        GsPrice salesPrice, GsPrice commission, GsQuantity quantity) { 
      // The message is built only when trace logging is on, so rows cost no string work otherwise.
      if (log.isTraceEnabled()) log.trace(
          "Counters.appendData " + date + ", " + makerId + ", " + groupId  
        + ", " + salesPrice + ", " + commission + ", " + quantity
      );
      
      for (Counter counter:counters) {
        counter.accumulate(date, makerId, groupId, salesPrice, commission, quantity);
      }
    }
  }
  
  /**
   * 各カウンタのデータ
   */
  private static class SalesSlot implements SalesReportModel.SalesSlot {

    /** 売上合計 */
    private GsPrice salesPrice = GsPrice.ZERO;

    /** サービス料 */
    private GsPrice commission = GsPrice.ZERO;
    
    /** 数量（返品はマイナス）*/
    private GsQuantity quantity = GsQuantity.ZERO;

    private SalesSlot() {};

    /**
     * 与えられた値を加算する。<p>
     * 返品の場合は負の値が与えられる。
     * @param price 売上額
     * @param comm サービス料
     * @param qty 数量
     */
    private void add(GsPrice price, GsPrice comm, GsQuantity qty) {
      this.salesPrice = salesPrice.add(price);
      this.commission = commission.add(comm);
      this.quantity = quantity.add(qty);
    }
    
    public GsPrice getAmount() {
      return salesPrice;
    }
    
    public GsPrice getCommission() {
      return commission;
    }
    
    /**
     * Gives the net amount after commission: an amount of 360 with a commission of 36 gives 324.
     * For a return both values are negative, so the net falls.
     */
    public GsPrice getAccumulated() {
      return salesPrice.subtract(commission);
    }
    
    public GsQuantity getQuantity() {
      return quantity;
    }
    
    public String toString() {
      return salesPrice + ", " + commission + ", " + quantity;
    }
  }
  
  
  
  /** キー付きカウンタの基底 */
  protected abstract static class KeyedCounter<K> extends Counter {

    /** スロット一覧 */
    protected Map<K, SalesSlot> slots;
    
    public KeyedCounter() {
      slots = new HashMap<K, SalesSlot>();
    }
    
    protected abstract K key(EDate date, Long makerId, Long groupId);
    
    @Override
    protected void accumulate(EDate date, Long makerId, Long groupId, 
        GsPrice salesPrice, GsPrice commission, GsQuantity quantity) {
      // Rows merge into one slot only when their key() results are equal under equals and
      // hashCode. The first row for a key creates a zero slot.
      K key = key(date, makerId, groupId);
      SalesSlot slot = slots.get(key);
      if (slot == null) {
        slot = new SalesSlot();
        slots.put(key, slot);
      }
      slot.add(salesPrice, commission, quantity);
    }
  }


  //------------------------------------------------------------------------------
  // 総合計

    
  /**
   * 総合計
   */
  public static class TotalCounter extends Counter implements GrandTotal {

    private SalesSlot slot = new SalesSlot();

    @Override
    protected void accumulate(EDate date, Long makerId, Long groupId, 
        GsPrice price, GsPrice commission, GsQuantity quantity) {
      // Every row lands in this one slot, whatever its date, maker or group.
      slot.add(price, commission, quantity);
    }
    
    public SalesReportModel.SalesSlot total() {
      return slot;
    }

  }

  

  //------------------------------------------------------------------------------
  // 日付集計

    
  /**
   * 日付毎の売上カウンタ
   */
  public static class DateCounter extends KeyedCounter<EDate> implements DayTotals {
    
    protected EDate key(EDate date, Long makerId, Long groupId) {
      return date;
    }

    public SalesReportModel.SalesSlot total(EDate date) {
      // Returns null for a date with no rows in the span.
      return slots.get(date);
    }
    
    public EDate[] getDates() {
      // Dates are sorted by EDate's natural ordering, so this relies on EDate being Comparable.
      EDate[] dates = slots.keySet().toArray(new EDate[0]);
      Arrays.sort(dates);
      return dates;
    }
  }

  //----------------------------------------------------------------
  // メーカー集計

  public static class MakerCounter extends KeyedCounter<Long> implements MakerTotals {
    
    protected Long key(EDate date, Long makerId, Long groupId) {
      return makerId;
    } 
    
    public SalesSlot totalOf(Long makerId) {
      return slots.get(makerId);
    }
    
    /**
     * メーカーＩＤの一覧を取得する。
     */
    public Set<Long> getIds() {
      // Returns the map's key-set view, which includes 0 when any maker was unknown, as getMakers
      // expects.
      return slots.keySet();
    }
  }
  
  

  //----------------------------------------------------------------
  // 商品グループ集計

  /**
   * グループカウンタ
   */
  public static class GroupCounter extends KeyedCounter<Long> implements GroupTotals {
    
    protected Long key(EDate date, Long makerId, Long groupId) {
      return groupId;
    } 

    public SalesReportModel.SalesSlot totalOf(Long groupId) {
      return slots.get(groupId);
    }
    
    public Set<Long> getIds() {
      // Returns the same key-set view, which includes 0 for unknown groups.
      return slots.keySet();
    }
  }

  //----------------------------------------------------------------
  // メーカー＋日付


  /**
   * 日毎＋メーカー毎のカウント
   */
  public static class DateMakerCounter extends KeyedCounter<DateMakerCounter.DateMakerKey> implements DateMakerSales {

    private class DateMakerKey extends Pair<EDate, Long> {
      public DateMakerKey(EDate date, Long makerId) {
        super(date, makerId);
      }
    }
    
    protected DateMakerKey key(EDate date, Long makerId, Long groupId) {
      return new DateMakerKey(date, makerId);
    }

    public SalesReportModel.SalesSlot sales(EDate date, Long makerId) {
      SalesSlot slot = slots.get(new DateMakerKey(date, makerId));
      // A missing date/maker pair yields a fresh zero slot instead of null, so callers can read it
      // without a check. That slot is not stored in the map.
      if (slot == null) slot = new SalesSlot();
      return slot;
    }
  }
  
  //----------------------------------------------------------------
  // 日付＋商品グループカウンタ
  
  public static class DateGroupCounter extends KeyedCounter<DateGroupCounter.DateGroupKey> implements DateGroupSales {


    private class DateGroupKey extends Pair<EDate, Long> {
      private DateGroupKey(EDate date, Long groupId) {
        super(date, groupId);
      }
    }
    
    protected DateGroupKey key(EDate date, Long makerId, Long groupId) {
      return new DateGroupKey(date, groupId);
    }
 
    public SalesReportModel.SalesSlot sales(EDate date, Long groupId) {
      SalesSlot slot = slots.get(new DateGroupKey(date, groupId));
      // Uses the same zero-slot fallback as DateMakerCounter.sales.
      if (slot == null) slot = new SalesSlot();
      return slot;
    }
  }
  
  //----------------------------------------------------------------
  // 日付＋メーカー＋商品グループカウンター
  
  public static class DateMakerGroupCounter extends KeyedCounter<DateMakerGroupCounter.DateMakerGroupKey> implements DateMakerGroupSales {

    private class DateMakerGroupKey extends Triple<EDate, Long, Long> {
      private DateMakerGroupKey(EDate date, Long makerId, Long groupId) {
        super(date, makerId, groupId);
      }
    }
    
    protected DateMakerGroupKey key(EDate date, Long makerId, Long groupId) {
      return new DateMakerGroupKey(date, makerId, groupId);
    }
    
    public SalesReportModel.SalesSlot sales(EDate date, Long makerId, Long groupId) {
      // Unlike the two-key date methods, this returns null when the combination had no rows.
      return slots.get(new DateMakerGroupKey(date, makerId, groupId));
    }
  }

  //----------------------------------------------------------------
  // メーカー＋グループ

  /**
   * メーカー＋グループカウンター。<br>
   * 指定メーカー・商品グループの合計売上を取得することができる。
   */
  public static class MakerGroupCounter extends KeyedCounter<MakerGroupCounter.MakerGroupKey> implements MakerGroupSales {


    private class MakerGroupKey extends Pair<Long, Long> {
      private MakerGroupKey(Long makerId, Long groupId) {
        super(makerId, groupId);
      }
    }
    
    protected MakerGroupKey key(EDate date, Long makerId, Long groupId) {
      return new MakerGroupKey(makerId, groupId);
    }
    
    public SalesReportModel.SalesSlot sales(Long makerId, Long groupId) {
      // Also returns null for a maker/group pair with no rows.
      return slots.get(new MakerGroupKey(makerId, groupId));
    }
  }

  
  //----------------------------------------------------------------
  // メーカー－グループ索引
  
  /**
   * メーカーに対して使用されている商品グループキーを列挙する。
   */
  public static class MakerGroupIndex extends Counter implements MakerGroupMap {

    /** 各メーカー毎のグループIDの集合 */
    private Map<Long, Set<Long>> groupsByMaker = new HashMap<Long, Set<Long>>();
    
    @Override
    protected void accumulate(EDate date, Long makerId, Long groupId,
        GsPrice price, GsPrice commission, GsQuantity quantity) {
      // メーカに対するグループID集合を取得する。（無ければ作成）
      Set<Long> groupIds = groupsByMaker.get(makerId);
      // The first row of a maker creates its set. Repeated group ids collapse in the set, so each
      // group appears once per maker.
      if (groupIds == null) {
        groupIds = new HashSet<Long>();
        groupsByMaker.put(makerId, groupIds); // put
      }
      groupIds.add(groupId);
    }
    
    public Set<Long> groupIdsOf(Long makerId) {
      // Returns null for a maker never seen in the rows.
      return groupsByMaker.get(makerId);
    }
  }

      
  public void exportTo(ProgressInfo progRoot, File file) throws Exception {
    FileOutputStream fos = new FileOutputStream(file);
    // FileOutputStream replaces any existing contents of the file with the workbook.
    try {
      export(progRoot, fos);
    } finally {
      fos.close();
    }
  }
  

  public void export(ProgressInfo progRoot, OutputStream os) throws Exception {
    // Loads data if needed. The given progress object goes to the writer, not to refresh, so
    // loading reports to a throwaway ProgressInfo.
    refresh(null);
    
    // Excel書き込みオブジェクト
    WorkbookWriter ww = new JxlWorkbookWriter(os);
    
    // 日付タイトルのフォーマットを設定
    ww.setDateFormat(new DateFormat("MM/dd"));

    // レポートを出力する。
    SalesReportWriter srw = new SalesReportWriter(ww, this);
    // The report is written before flush, which completes the workbook in the stream.
    srw.write(progRoot);
    
    // 書き出しを確定する
    ww.flush();
  }

  
}
