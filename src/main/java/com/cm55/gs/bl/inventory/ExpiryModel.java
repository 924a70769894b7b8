/*
 * Lists each depot that holds stock of goods with a day-based or month-based expiry limit, with
 * the earliest recorded limit and an expiry state. The list can be filtered by depot, main
 * supplier and a set of states, and can optionally be sorted. Results load lazily: every setter
 * calls reset to drop the array, and size, getSlot, findSlot, indexOfGoods and getGoodsIds call
 * load, which rebuilds it from two queries only when it is missing. Slots are inner objects that
 * share the model's session and its today and monthCalc values, which are fixed when the model is
 * created, so states are judged against that date. Setting an earliest limit on a slot writes it
 * through EarliestLimit but leaves the loaded list unchanged.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class ExpiryModel {

  private static final Logger log = LoggerFactory.getLogger(ExpiryModel.class);
  
  /** セッション */
  private Session session;
  
  /** 特定倉庫 */
  private Depot depot;
  
  /** 特定仕入先 */
  private Supplier supplier;
  
  /** ステート */
  private EnumSet<ExpiryState> states = EnumSet.of(
    ExpiryState.UNKNOWN, ExpiryState.BAD, ExpiryState.WINDOW_TIME);
  
  /** 行 */
  private ExpirySlot[] slots; 
  
  /** 計算用本日日付 */
  private EDate today = new EDate();
  
  /** 計算用当月 */
  private YearMonth monthCalc = new YearMonth();
  
  /** ソート順指定 */
  private SortOrder sortOrder = SortOrder.NONE;
  
  /** コンストラクタ */
  public ExpiryModel(Session session) {
    this.session = session;
  }

  public Session getSession() { return session; }
  
  /** 倉庫を設定する. */
  public void setDepot(Depot depot) {
    this.depot = depot;
    // Clearing the cache is what makes the new depot take effect; the next accessor reloads with
    // the changed filter.
    reset();
  }

  /** 倉庫を取得する */
  public Depot getDepot() { return this.depot; }

  /** 仕入先を設定する */
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }
  
  /** 仕入先を取得する */
  public Supplier getSupplier() { return this.supplier; }
  
  /** 結果に含むステートを設定する */
  public void setStates(EnumSet<ExpiryState> states) {
    this.states = states;
    // The set is stored by reference, not copied, so later changes to the caller's set also affect
    // filtering at the next load.
    reset();
  }
  
  /** 結果に含むステートを取得する */
  public EnumSet<ExpiryState> getStates() { return this.states; }
  
  /** ソート順指定を取得する */
  public SortOrder getSortOrder() { return this.sortOrder; }
  
  /** ソート順指定を設定する */
  public void setSortOrder(SortOrder sortOrder) { 
    this.sortOrder = sortOrder; 
    reset();
  }  

  public int size() {
    // Forces a load on first use, so the count matches the current filters.
    load(null);
    return slots.length;
  }
  
  public ExpirySlot getSlot(int row) {
    load(null);
    // The row must lie within 0 to size()-1. The array holds no null entries because load builds
    // it from a list of created slots.
    var slot = slots[row];
    assert slot != null;
    return slot;
  }
  
  public void reset() {
    // Null marks the cache as stale; nothing reloads until an accessor or load runs.
    slots = null;
  }

  /** 行を読み込む */
  public void load(ProgressInfo progRoot) {
    // Callers without progress tracking get a throwaway ProgressInfo, so the code below needs no
    // null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // When rows are already loaded, it reports completion and keeps the cached rows, so repeated
    // accessor calls cost nothing.
    if (slots != null) {
      progRoot.done();
      return;
    }
    
    // Three units: one each for the day query, the month query and the optional sort.
    ProgressInfo progArray = progRoot.addChild(null, 3);    
    List<ExpirySlot> slotList = new ArrayList<>();
    
    // 倉庫と仕入先を参照するWhere句
    Session.Where depotOrSupplierSpec = new Session.Where();
    // Both filters are ANDed together; with neither set, every depot and supplier is included.
    if (depot != null) depotOrSupplierSpec.andWhere("DIV.div_depot_id="+depot.f_id);
    if (supplier != null) depotOrSupplierSpec.andWhere("G.gds_main_supplier_id="+supplier.f_id);
    
    // 日単位の期限限定商品
    ProgressInfo dayCounter = progArray.addChild("日単位", 1);
    // Cloned so the day-only conditions added here do not leak into the month query, which starts
    // from the same base filter.
    Session.Where where = (Session.Where)depotOrSupplierSpec.clone();
    where.andWhere("G.gds_limit_type="+Goods.LimitType.DAYS.ordinal());
    where.andWhere("DIV.f_id is not null");
    where.andWhere("DIV.div_quantity >= 0.01");
    
    // Goods drive a left join to depot inventory and to the earliest-limit table. The not-null
    // condition keeps only goods that have an inventory row, while a missing limit row leaves the
    // date null. The quantity condition drops depots holding less than 0.01.
    var qr = session.queryResult("select "+
        "DIV.div_depot_id, G.f_id, G.gds_window_time, ETL.etl_date, DIV.div_quantity "+
        "from gs_goods G left outer join gs_depot_inventory DIV on DIV.div_goods_id=G.f_id "+
        "left outer join gs_earliest_limit ETL on ETL.etl_depot_id=DIV.div_depot_id and ETL.etl_goods_id=G.f_id"+
        where, today);
    try {
      while(qr.next()) {
        dayCounter.activity();
        Long depotId = (Long)qr.getObject(0);
        Long goodsId = (Long)qr.getObject(1);
        int windowTime = qr.getInt(2);
        // Null when no earliest-limit row matched; the slot then reports UNKNOWN.
        EDate earliest = qr.getDate(3);
        GsQuantity depotInventory = new GsQuantity(qr.getNumber(4));
        DayLimitSlot days = new DayLimitSlot(depotId, goodsId, windowTime, depotInventory, earliest);
        if (log.isTraceEnabled()) log.trace("days "+days);
        // The state is computed in Java from the limit date, so state filtering happens here
        // rather than in the query.
        if (!states.contains(days.getState())) continue;
        slotList.add(days);
      }
    } finally { qr.close(); }
    dayCounter.done();
    
    // 月単位の期限限定商品
    ProgressInfo monthCounter = progArray.addChild("月単位", 1);
    // A fresh clone of the base filter, this time restricted to month-limited goods.
    Session.Where where2 = (Session.Where)depotOrSupplierSpec.clone();
    where2.andWhere("G.gds_limit_type="+Goods.LimitType.MONTHS.ordinal());
    where2.andWhere("DIV.f_id is not null");
    where2.andWhere("DIV.div_quantity >= 0.01");
    
    var qr2 = session.queryResult("select "+
        "DIV.div_depot_id, G.f_id, G.gds_window_time, ETL.etl_date, DIV.div_quantity "+
        "from gs_goods G left outer join gs_depot_inventory DIV on DIV.div_goods_id=G.f_id "+
        "left outer join gs_earliest_limit ETL on ETL.etl_depot_id=DIV.div_depot_id and ETL.etl_goods_id=G.f_id"+
        where2, today);
    try {
      while (qr2.next()) {
        monthCounter.activity();
        Long depotId = (Long)qr2.getObject(0);
        Long goodsId = (Long)qr2.getObject(1);
        int windowTime = qr2.getInt(2);
        EDate earliest = qr2.getDate(3);
        GsQuantity depotInventory = new GsQuantity(qr2.getNumber(4));
        // The stored date is reduced to its year and month. A missing date stays null, so the slot
        // reports UNKNOWN.
        YearMonth earliestMonth = null; if (earliest != null) earliestMonth = new YearMonth(earliest);
        MonthLimitSlot months = new MonthLimitSlot(depotId, goodsId, windowTime, depotInventory, earliestMonth);
        if (!states.contains(months.getState())) continue;
        slotList.add(months);
      }
    } finally { qr2.close(); }
    monthCounter.done();

    // Without a sort order, rows keep query order: day-limited goods first, then month-limited
    // goods.
    slots = slotList.toArray(new ExpirySlot[0]);
    if (sortOrder == SortOrder.DEPOTLOC) {
      ProgressInfo info = progArray.addChild("ソート中", 1);
      // Orders by depot and location text, then by goods code. Each comparison looks up the depot
      // and goods through the session.
      Arrays.sort(slots, new Comparator<ExpirySlot>() {
        public int compare(ExpirySlot one, ExpirySlot two) {
          info.activity();
          int r = one.getDepotName().compareTo(two.getDepotName());
          if (r != 0) return r;
          return one.getGoods().gds_code - two.getGoods().gds_code;          
        }        
      });  
      info.done();
    } else if (sortOrder == SortOrder.GOODS) {
      ProgressInfo info = progArray.addChild("ソート中", 1);
      Arrays.sort(slots, new Comparator<ExpirySlot>() {
        public int compare(ExpirySlot one, ExpirySlot two) {
          info.activity();
          // Sorts by goods code alone. Arrays.sort on objects is stable, so rows of the same goods
          // in different depots keep their query order.
          return one.getGoods().gds_code - two.getGoods().gds_code;          
        }        
      });  
      info.done();
    } 
    // Finishing the root also covers the case where no sort child was added.
    progRoot.done();
  }
  
  /** その倉庫・商品を含むExpirySlotを取得する。なければnullを返す */
  public ExpirySlot findSlot(Long depotId, Long goodsId) {
    load(null);
    for (var slot: slots) {
      // A linear search that returns the first row for the depot and goods pair. The ids are boxed
      // Longs, so they are compared with equals.
      if (slot.depotId.equals(depotId) && slot.goodsId.equals(goodsId)) return slot;
    }
    return null;
  }
  
  /** 商品を含むインデックスを返す。なければ-1 */
  public int indexOfGoods(Long goodsId) {
    load(null);
    for (int row = 0; row < slots.length; row++) {
      // Matches on goods alone, so when the goods is stocked in several depots, the first such row
      // in the current order is returned.
      if (slots[row].goodsId.equals(goodsId)) return row;
    }
    return -1;
  }

  public Long[] getGoodsIds() {
    load(null);
    // One id per row, in row order; goods stocked in several depots appear once per depot.
    return new Converter<ExpirySlot, Long>(Long.class) {
      @Override
      public Long convert(ExpirySlot slot) {
        return slot.getGoodsId();
      }      
    }.toTypedArray(slots);
  }
  
  /** ステート */
  public enum ExpiryState {
    /** 有効期限無指定 */
    UNKNOWN("？", "不明"),
    /** 正常 */
    GOOD("○", "正常"),
    /** 猶予期間中 */
    WINDOW_TIME("△", "猶予期間中"),
    /** 期限切れ */
    BAD("×", "期限切れ");
    /**
     * A short symbol shown in toString; desc holds the longer label.
     */
    public final String mark;  
    public final String desc;
    private ExpiryState(String mark, String desc) {
      this.mark = mark;
      this.desc = desc;
    }    
  }
  
  /** ソート順指定 */
  public enum SortOrder {    
    /** 指定なし */
    NONE("無し"),
    /** 倉庫・番地順に並べる */
    DEPOTLOC("デポ・ロケ"),
    /** 商品コード順に並べる */
    GOODS("商品コード");
    
    public final String desc;    
    private SortOrder(String desc) {
      this.desc = desc;
    }
    
    /**
     * Built from values(), so the label at each index matches that constant's ordinal.
     */
    static public final String[] descriptions = new Converter<SortOrder , String>(String.class) {
      @Override
      public String convert(SortOrder o) {
        return o.desc;
      }      
    }.toTypedArray(SortOrder.values());
  } 
  
  /** 期限種別にかかわらず共通の期限情報 */
  abstract public class ExpirySlot {
    
    /** 倉庫ID */
    Long depotId;
    
    /** 商品ID */
    Long goodsId;
    
    /** 猶予期間 */
    int windowDays;
    
    /** 在庫数 */
    GsQuantity inventory;
    
    @Override
    public String toString() {
      return "depot:"+depotId+", goods:"+goodsId+", windowTime:"+windowDays+", inventory:"+inventory+", state:"+getState().mark;
    }
    
    private ExpirySlot(Long depotId, Long goodsId, int windowDays, GsQuantity inventory) {
      // Both ids are required because findSlot and indexOfGoods call equals on them.
      assert depotId != null && goodsId != null;
      this.depotId = depotId;
      this.goodsId = goodsId;
      this.windowDays = windowDays;
      this.inventory = inventory;
    }

    /** 倉庫・番地の表記を取得する。 */
    public String getDepotName() {
      var depot = getDepot();
      assert depot != null;
      // The location text comes from the depot for this goods; the depot-and-location sort
      // compares this string.
      return depot.describeLocations(goodsId);      
    }

    /**
     * Fetched through the session on every call rather than held by the slot.
     */
    public Depot getDepot() { return session.getById(depotId); }
    
    /** 商品IDを取得する。 */
    public Long getGoodsId() { return goodsId; }

    /** 商品を取得する */
    public Goods getGoods() { return session.getById(goodsId); }
    
    /** 猶予期間を取得する。単位は日単位の商品なら日数・月単位の商品なら月数 */
    public int getWindowTime() { return windowDays; }

    /** 在庫量を取得する */
    public GsQuantity getInventory() { return inventory; }
    
    public String formatInventory() {
      Goods goods = getGoods();
      return inventory.formatNonZero(goods.gds_frac_quantity);
    }
    
    /** 一般化された有効期限を取得する */
    public abstract String formatEarliest();

    /** 一般化された猶予期間を取得する。 */
    public abstract String formatWindow();

    /** ステートを取得する */
    public abstract ExpiryState getState();
    
    /** 一般化された有効期限を保存する */
    protected void saveEarliest(EDate value) {
      // Stored for this goods and depot pair through the session metadata. Subclasses call this
      // before updating their in-memory value, so a failed save leaves the old value in place.
      EarliestLimit.setLimit(session.getMetadata(), goodsId, depotId, value);
    }

  }

  /** 日単位の期限 */
  public class DayLimitSlot extends ExpirySlot {
    
    EDate earliest;

    private DayLimitSlot(Long depotId, Long goodsId, int windowTime, GsQuantity inventory, EDate earliest) {
      super(depotId, goodsId, windowTime, inventory);
      this.earliest = earliest;
    }
    
    /** 一般化された有効期限を取得する */
    @Override
    public String formatEarliest() {
      EDate value = getEarliest();
      if (value == null) return "(未設定)";
      else return value.toString();
    }
    
    /** 一般化された猶予期間を取得する。 */
    @Override
    public String formatWindow() {
      // Reads the goods' current window time, not the windowDays value loaded with the row.
      return getGoods().gds_window_time+" 日間";
    }
    
    /** 有効期限を設定して保存する */
    public void setEarliest(EDate value) {
      if (log.isTraceEnabled()) log.trace("LimitSlot.setEarliest "+value);
      // Saved first, then held in memory. The list is not reloaded, so the slot stays even if its
      // new state falls outside the chosen states.
      saveEarliest(value);
      earliest = value;
    }
    
    public EDate getEarliest() { return earliest; }
    
    /** ステートを取得する */
    @Override
    public ExpiryState getState() {
      EDate value = getEarliest();
      if (value == null) return ExpiryState.UNKNOWN;
      // Counts days from the fixed today to the limit. With a 5-day window, a limit 3 days ahead
      // gives 3, which is at most 5, so the state is WINDOW_TIME. A limit 6 days ahead is GOOD,
      // and yesterday gives -1, which is BAD. Today itself gives 0 and falls in the window.
      int daysToEarliest = today.daysUntil(value);
      if (daysToEarliest < 0) return ExpiryState.BAD;
      if (daysToEarliest <= getWindowTime()) return ExpiryState.WINDOW_TIME;
      return ExpiryState.GOOD;
    }
    
  }
  
  /** 月単位の期限 */
  public class MonthLimitSlot extends ExpirySlot { 
    
    YearMonth earliest;
    
    private MonthLimitSlot(Long depotId, Long goodsId, int windowTime, GsQuantity inventory, YearMonth earliest) {
      super(depotId, goodsId, windowTime, inventory);
      this.earliest = earliest;
    }
    
    /** 有効期限を設定して保存する。保存時は月の1日とする */
    public void setEarliest(YearMonth value) {
      if (log.isTraceEnabled()) log.trace("Months.setEarliest "+value);
      // The month is saved as its first day; getState compares only months, so the chosen day does
      // not affect the result.
      saveEarliest(new EDate(value, 1));
      earliest = value;
    }    
    
    public YearMonth getEarliest() { return earliest; }    

    @Override
    public String formatEarliest() {
      YearMonth value = getEarliest();
      if (value == null) return "(未設定)";
      else return value.toString();
    }
    
    /** 一般化された猶予期間を取得する。 */
    @Override
    public String formatWindow() {
      return getGoods().gds_window_time+" 月間";
    }

    /** ステートを取得する */
    @Override
    public ExpiryState getState() {
      YearMonth value = getEarliest();
      if (value == null) return ExpiryState.UNKNOWN;
      // Counts whole months from the current month. With a 2-month window, a limit two months
      // ahead gives 2 and is WINDOW_TIME, three months ahead is GOOD, and last month is BAD. The
      // current month gives 0 and falls in the window.
      int monthsToEarliest = monthCalc.monthsUntil(value);
      if (monthsToEarliest < 0) return ExpiryState.BAD;
      if (monthsToEarliest <= getWindowTime()) return ExpiryState.WINDOW_TIME;
      return ExpiryState.GOOD;
    }    
  }
  
}
