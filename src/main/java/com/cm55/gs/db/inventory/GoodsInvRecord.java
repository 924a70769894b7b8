/*
 * Keeps a per-goods inventory history as date-ranged rows at three SumRange levels. A row's start
 * and end dates are inclusive, and an open row ends at DefaultValues.MAX_DATE. makeUp drives the
 * update: processDay compares the open DAY rows with current stock from gs_goods_inventory, closes
 * rows at yesterday, opens new ones from the processed date and returns the goods it touched.
 * MonthSummarizer then rebuilds those goods' MONTH rows from DAY rows, and YearSummarizer rebuilds
 * YEAR rows from MONTH rows, so the three steps must run in this order. The unique indices allow,
 * per range and goods, only one row starting and one row ending on a given date.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 棚卸在庫レコード。
 * 1.在庫の期間, start/endDate(両端含む)に於いて
 * 2.商品IDの
 * 3.商品の数量/商品額/税額/運賃額を記録する.
 * 4.日・月・年
 */
@Table2(cacheMode = CacheMode.PRIMARY_ONLY, name="gs_goods_inv_rec",store=GoodsInvRecord.GoodsInvRecordStore.class,
uniqueIndices= {  "0:gir_range, gir_start_date, gir_goods_id", "1:gir_range, gir_end_date, gir_goods_id"},
indices="2:gir_goods_id", prefix="gir")
public class GoodsInvRecord extends Record {

  static private final Logger log = LoggerFactory.getLogger(GoodsInvRecord.class);

  /**
   * SumRangeの序数
   * @see SumRange
   */
  @Column(desc="日・月・年")
  public int gir_range;

  /** 期間または日付。開始日付  */
  @Column(desc="開始日付")
  public EDate gir_start_date;

  /** 期間または日付。終了日付  */
  @Column(desc="終了日付")
  public EDate gir_end_date;

  @Column(desc="商品ID")
  public Long gir_goods_id;

  // For DAY rows this is the level on each day the row covers; for MONTH and YEAR rows it is a
  // period-weighted average as computed by Summarizer.
  @Column(desc="数量", type=Double.class)
  public GsQuantity gir_quantity;
  @Column(desc="合計商品額", type=Double.class)
  public GsPrice gir_body_price;
  @Column(desc="合計税額", type=Double.class)
  public GsPrice gir_tax_price;
  @Column(desc="合計運賃額", type=Double.class)
  public GsPrice gir_carfare;

  public GoodsInvRecord() {
  }

  // Turns the stored ordinal back into the enum by position, so a value outside SumRange.values()
  // throws, and reordering the enum constants would change the meaning of rows already stored.
  public SumRange getRange() {
    return SumRange.values()[gir_range];
  }

  // Stores only the ordinal; getRange relies on the same enum order when reading it back.
  public void setRange(SumRange range) {
    gir_range = range.ordinal();
  }

  public String toString() {
    return getRange().toString()+", "+gir_start_date+", "+gir_end_date+", "+gir_goods_id+", "+gir_quantity+", "+
      gir_body_price+", "+gir_tax_price+", "+gir_carfare;
  }

  // Zeroes all four amounts; the add methods build on the current values, so this must run before
  // accumulating into a new or reused record.
  public void reset() {
    gir_quantity = GsQuantity.ZERO;
    gir_body_price = GsPrice.ZERO;
    gir_tax_price = GsPrice.ZERO;
    gir_carfare = GsPrice.ZERO;
  }

  public void addQuantity(GsQuantity value) { gir_quantity = gir_quantity.add(value); }
  public void addBodyPrice(GsPrice value) { gir_body_price = gir_body_price.add(value); }
  public void addTaxPrice(GsPrice value) { gir_tax_price = gir_tax_price.add(value); }
  public void addCarfare(GsPrice value) { gir_carfare = gir_carfare.add(value); }
  // Adds another record's amounts multiplied by a weight, such as the number of days it covers;
  // followed by scale, this forms a weighted average.
  public void addScaled(GoodsInvRecord that, int multiply) {
    addQuantity(that.gir_quantity.multiply(multiply));
    addBodyPrice(that.gir_body_price.multiply(multiply));
    addTaxPrice(that.gir_tax_price.multiply(multiply));
    addCarfare(that.gir_carfare.multiply(multiply));
  }
  // Divides all four amounts by the same count; Summarizer passes the full period length, which is
  // at least 1.
  public void scale(int count) {
    gir_quantity = gir_quantity.divide(count);
    gir_body_price = gir_body_price.divide(count);
    gir_tax_price = gir_tax_price.divide(count);
    gir_carfare = gir_carfare.divide(count);
  }

  // Queries and maintains the gs_goods_inv_rec table; the summarizers are inner classes of this
  // store and use its session and query helpers.
  public static class GoodsInvRecordStore extends Store<GoodsInvRecord> {
    public GoodsInvRecordStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }


    /**
   * 指定開始日の在庫記録を返す。
   * @param date  開始日
   * @param range 範囲。nullなら全範囲
   * @return 該当する在庫記録
   */
  public GoodsInvRecord[] findByStartDate(EDate date, SumRange range) {
    // The range is inlined as its ordinal while the date is bound as a parameter; with a null
    // range, records of every level match.
    Session.Where where = new Session.Where();
    if (range != null) {
      where.andWhere("gir_range="+range.ordinal());
    }
    where.andWhere("gir_start_date=?");
    return queryRecords(null, where.getContent(), new Object[] {date});
  }

  /**
   * 指定終了日の在庫記録を返す。
   * @param date  終了日
   * @param range 範囲。nullなら全範囲
   * @return 該当する在庫記録
   */
  public GoodsInvRecord[] findByEndDate(EDate date, SumRange range) {
    Session.Where where = new Session.Where();
    if (range != null) {
      where.andWhere("gir_range="+range.ordinal());
    }
    where.andWhere("gir_end_date=?");
    return queryRecords(null, where.getContent(), new Object[] {date});
  }

  /**
   * Returns false and writes nothing when endDate is not after the latest start date already
   * stored, for example on a second call with the same date. Otherwise it records endDate's stock,
   * refreshes that month's and year's summaries and returns true. A null progress root is replaced
   * by a fresh one.
   */
  public boolean makeUp(ProgressInfo progRoot, EDate endDate) {
    if (progRoot == null) progRoot = new ProgressInfo();
    if (log.isTraceEnabled()) log.trace("makeup "+endDate);

    // 指定日以降の棚卸在庫が既に記録されている場合は何もしない。
    EDate existsDate = (EDate)session.queryObject("select max(gir_start_date) from gs_goods_inv_rec");
    if (existsDate != null) {
      if (endDate.compareTo(existsDate) <= 0) return false;
    }

    // Three children, one per step, matching the three addChild calls below.
    ProgressInfo progArray = progRoot.addChild(null, 3);
    // 1.日記録作成
    Set<Long> modifiedGoodsIds = processDay(progArray.addChild("日集計", 1), endDate);

    // 2.月記録作成
    new MonthSummarizer().summarize(progArray.addChild("月集計", 1), modifiedGoodsIds, endDate);

    // 3.年記録作成
    new YearSummarizer().summarize(progArray.addChild("年集計", 1), modifiedGoodsIds, endDate);

    progRoot.done();
    return true;
  }

  /**
   * 1.日記録作成
   * @param date 処理日
   * @return 在庫記録に変更のあった商品ID
   */
  private Set<Long> processDay(ProgressInfo progRoot, EDate date) {
    if (progRoot == null) progRoot = new ProgressInfo();
    // Rows closed here end on the day before the processed date, so the new rows opened on date
    // continue them with no gap or overlap.
    EDate yesterday = date.plusDays(-1);
    if (log.isTraceEnabled()) log.trace("processDay "+date+", yesterday:"+yesterday);

    // 有効な棚卸在庫レコードマップを生成
    final Map<Long, Long> dayMap = new HashMap<>();// 有効な棚卸在庫レコード、商品IDから該当棚卸在庫のidへの対応付け
    // SQLを用いて一度にloadする.
    QueryResult qr = session.queryResult("select gir_goods_id, f_id from gs_goods_inv_rec "+
      " where gir_end_date=? and gir_range="+SumRange.DAY.ordinal(), DefaultValues.MAX_DATE);
    // Only open DAY rows, those ending at MAX_DATE, are read; the unique end-date index keeps at
    // most one per goods.
    try {
      while (qr.next()) {
        Long goodsId = (Long)qr.getObject(0);
        Long recId = (Long)qr.getObject(1);
        dayMap.put(goodsId, recId);
      }
    } finally { qr.close(); }

    // 対応元在庫をsqlを用いて一度にloadする
    InventoryData.DayData dayData = loadGoodsInventory();

    // 戻り値
    Set<Long> modified = new HashSet<>();

    // Each of the three phases either adds a counting child or increments once, so progArray
    // receives three units in every case.
    ProgressInfo progArray = progRoot.addChild(null, 3);

    // 3-1.消滅した在庫
    Set<Long> disappeared = new HashSet<>(dayMap.keySet());
    // These goods have an open row but no positive stock now; their rows are closed and they are
    // counted as modified.
    disappeared.removeAll(dayData.goodsMap.keySet());
    // 不連続となる在庫記録も戻り値に入れる
    modified.addAll(disappeared);
    if (log.isTraceEnabled()) log.trace("disappeared:"+disappeared.size());
    if (disappeared.size() > 0) {
      // 前日で在庫記録を終わらせる
      ProgressInfo counter = progArray.addChild("消滅在庫調査", disappeared.size());
      for (Long goodsId: disappeared) {
        counter.inc();
        GoodsInvRecord rec = (GoodsInvRecord)session.getRecord(dayMap.get(goodsId));
        rec.gir_end_date = yesterday;
        rec.write(null);
        dayMap.remove(goodsId);
      }
    } else
      progArray.inc();

    // 3-2.継続した在庫
    Set<Long> continued = new HashSet<>(dayMap.keySet());
    // Continued goods whose amounts changed are closed and removed from dayMap, which puts them
    // into the appeared set below. They therefore get a new row and are reported as modified.
    // Unchanged goods keep their open row and are not reported.
    continued.retainAll(dayData.goodsMap.keySet());
    if (log.isTraceEnabled()) log.trace("continued:"+continued.size());
    if (continued.size() > 0) {
      ProgressInfo counter = progArray.addChild("継続在庫調査", continued.size());
      for (Long goodsId: continued) {
        counter.inc();
        InventoryData.GoodsInv goodsInv = dayData.goodsMap.get(goodsId);
        GoodsInvRecord rec = (GoodsInvRecord)session.getRecord(dayMap.get(goodsId));
        // 既存データと比較して同じなら何もしない
        if (rec.gir_quantity.equals(goodsInv.quantity) &&
          rec.gir_body_price.equals(goodsInv.bodyPrice) &&
          rec.gir_tax_price.equals(goodsInv.taxPrice) &&
          rec.gir_carfare.equals(goodsInv.carfare)) continue;
        // そうでなければ再び作成する。
        rec.gir_end_date = yesterday;
        rec.write(null);
        dayMap.remove(goodsId);
      }
    } else
      progArray.inc();

    // 3-3.新規在庫
    Set<Long> appeared = new HashSet<>(dayData.goodsMap.keySet());
    // The appeared set is current stock minus the goods still open in dayMap: brand-new goods plus
    // those just closed because their amounts changed.
    appeared.removeAll(dayMap.keySet());
    if (log.isTraceEnabled()) log.trace("appeared:"+appeared.size());
    modified.addAll(appeared);
    if (appeared.size() > 0) {
      ProgressInfo counter = progArray.addChild("新規在庫調査", appeared.size());
      for (Long goodsId: appeared) {
        counter.inc();
        InventoryData.GoodsInv goodsInv = dayData.goodsMap.get(goodsId);
        GoodsInvRecord rec = newRecord();
        rec.gir_goods_id = goodsId;
        rec.setRange(SumRange.DAY);
        rec.gir_start_date = date;
        // New rows start open-ended; a later run closes them when the stock disappears or changes.
        rec.gir_end_date = DefaultValues.MAX_DATE;
        rec.gir_quantity = goodsInv.quantity;
        rec.gir_body_price = goodsInv.bodyPrice;
        rec.gir_tax_price = goodsInv.taxPrice;
        rec.gir_carfare = goodsInv.carfare;
        rec.write(null);
      }
    } else {
      progArray.inc();
    }

    if (log.isTraceEnabled()) log.trace("modified:"+modified.size());

    progRoot.done();
    return modified;
  }

  /**
   * 月集計
   */
  class MonthSummarizer extends Summarizer {

    /**
     * Sets the period to the whole calendar month containing anyDate and folds DAY rows into MONTH
     * rows for the given goods.
     */
    void summarize(ProgressInfo progRoot, Set<Long> modifiedGoods, EDate anyDate) {
      fromRange = SumRange.DAY;
      toRange = SumRange.MONTH;
      periodStart = anyDate.withDay(1);
      periodEnd = periodStart.plusMonths(1).plusDays(-1);
      applyToGoods(modifiedGoods);
    }

    @Override
    protected int countDays(EDate d1, EDate d2) {
      // Inclusive day count: the same date on both ends gives 1, and the first to the last day of
      // a 30-day month gives 30.
      return d1.daysUntil(d2)+1;
    }
  }

  /**
   * 年集計
   */
  class YearSummarizer extends Summarizer {

    void summarize(ProgressInfo progRoot, Set<Long> modifiedGoods, EDate anyDate) {
      fromRange = SumRange.MONTH;
      toRange = SumRange.YEAR;
      // The period runs from the first day of January to the last day of December of anyDate's
      // year.
      periodStart = anyDate.withDay(1).withMonth(1);
      periodEnd = periodStart.plusYears(1).plusDays(-1);
      applyToGoods(modifiedGoods);
    }

    @Override
    protected int countDays(EDate d1, EDate d2) {
      // Counts calendar months inclusively and ignores the day, so a month row is weighted by
      // whole months; January to December gives 12.
      return new YearMonth(d1).monthsUntil(new YearMonth(d2))+1;
    }
  }

  /**
   * 下位の集計記録から、上位の集計記録を作成する
   */
  abstract class Summarizer {

    /**
     * Subclasses set these four fields before calling applyToGoods, which reads them.
     */
    protected SumRange fromRange;
    protected SumRange toRange;
    protected EDate periodStart; // 集計期間の開始日
    protected EDate periodEnd;   // 集計期間の終了日

    protected abstract int countDays(EDate d1, EDate d2);

    /**
     * For each modified goods, closes any toRange row begun in an earlier period, then rebuilds
     * the row starting at periodStart as the countDays-weighted average of the overlapping
     * fromRange rows. Example for a 30-day month: a DAY row of 10 covering days 1 to 10 and an
     * open row of 20 from day 11 give 10×10 + 20×20 = 500, which is then divided by 30. Open lower
     * rows are clipped at periodEnd, so the latest level fills the rest of the period.
     */
    void applyToGoods(Set<Long> modifiedGoods) {
      if (log.isTraceEnabled()) {
        log.trace(getClass().getSimpleName()+" process "+modifiedGoods.size());
        log.trace("  "+periodStart+", "+periodEnd);
      }

      // Both subclasses start the period on day 1.
      assert(periodStart.getDay() == 1);

      // 集計期間より前に開始し、まだ終了していない上位の記録を取得
      Map<Long, Long> cuttingMap = queryGoodsMap(
        "select gir_goods_id, f_id from gs_goods_inv_rec"+
          " where gir_start_date < ? and ? <= gir_end_date and gir_range="+toRange.ordinal(),
        new Object[] {periodStart, periodStart});

      // 変更のあった商品に限る
      cuttingMap.keySet().retainAll(modifiedGoods);
      if (log.isTraceEnabled()) log.trace("cuttingMap "+cuttingMap.size());
      // Closing these rows on the previous period's last day leaves periodStart free for the
      // rebuilt row below; the retainAll above limits them to modified goods.
      for (Long recId: cuttingMap.values()) {
        GoodsInvRecord rec = (GoodsInvRecord)getSession().getRecord(recId);
        assert(rec.gir_end_date.equals(DefaultValues.MAX_DATE));
        // その日の前日をendDateとする
        rec.gir_end_date = periodStart.plusDays(-1);
        rec.write(null);
      }

      // 変更のあった商品について・・・
      for (Long goodsId: modifiedGoods) {
        // 該当期間の在庫記録を得る
        GoodsInvRecord modifiedRec = findOne(
          new StringBuilder()
            .append("gir_range=").append(toRange.ordinal()).append(" and gir_goods_id=").append(goodsId)
            .append(" and gir_start_date=?").toString(),
          new Object[] {periodStart});
        // Trace-only check: when no row starts at periodStart, no open row of this range should
        // remain for the goods, because the cutting step above closed it.
        if (log.isTraceEnabled()) {
          if (modifiedRec == null) {
            GoodsInvRecord[] test = queryRecords(null,
              new StringBuilder()
                .append("gir_range=").append(toRange.ordinal()).append(" and gir_goods_id=").append(goodsId)
                .append(" and gir_end_date=?").toString(),
              new Object[] {DefaultValues.MAX_DATE});
            for (GoodsInvRecord t: test) {
              log.trace("??? "+t.gir_start_date);
            }
            assert(test.length == 0);
          }
          log.trace("modifiedRec:"+modifiedRec);
        }

        // 対応する下位の記録を得る
        GoodsInvRecord[] lowerRecs = queryRecords(null,
          new StringBuilder()
            .append(" gir_range=").append(fromRange.ordinal()).append(" and gir_goods_id=").append(goodsId)
            .append(" and ?<=gir_end_date and gir_start_date<=?").toString(),
          new Object[] {periodStart, periodEnd});
          if (log.isTraceEnabled()) log.trace("lowerRecs:"+lowerRecs.length);
        // No lower row overlaps the period, so any summary row for it is removed rather than left
        // with old amounts.
        if (lowerRecs.length == 0) {
          // 下位の記録がない場合、既存の集計記録があればそれを削除する
          if (modifiedRec == null) continue;
          modifiedRec.delete((Object) null);
          continue;
        }

        // 集計記録がない場合作る
        if (modifiedRec == null) {
          modifiedRec = newRecord();
          modifiedRec.gir_goods_id = goodsId;
          modifiedRec.setRange(toRange);
          modifiedRec.gir_start_date = periodStart;
        }
        // The row is reopened to MAX_DATE every time, since the current period is never closed
        // here; the next period's cutting step closes it.
        modifiedRec.gir_end_date = DefaultValues.MAX_DATE;
        modifiedRec.reset();  // 数字リセット

        // 下位レコードをループして集計を加算する
        for (GoodsInvRecord lowerRec: lowerRecs) {
          // 集計期間内で有効な開始日・終了日
          EDate effect1 = periodStart.max(lowerRec.gir_start_date);
          // Clipping both ends to the period means that a lower row from an earlier period, or an
          // open one, counts only its days inside this period.
          EDate effect2 = periodEnd.min(lowerRec.gir_end_date);
          int count = countDays(effect1, effect2);
          modifiedRec.addScaled(lowerRec, count);
        }
        // Dividing by the full period length rather than the covered days makes days without any
        // lower row count as zero stock.
        modifiedRec.scale(countDays(periodStart, periodEnd));
        modifiedRec.write(null);
      }
    }
  }


  /**
   * 指定日に有効な日在庫を取得する。
   * @param date 指定日
   * @return 該当する記録がなければnull
   */
  public InventoryData.DayData loadDayData(EDate date) {
    // Reads the DAY rows covering date into a map keyed by goods id; if none match, it returns
    // null rather than an empty DayData.
    InventoryData.DayData dayData = new InventoryData.DayData();
    QueryResult qr = getSession().queryResult("select gir_goods_id, gir_quantity, gir_body_price, gir_tax_price, gir_carfare"+
      " from gs_goods_inv_rec where gir_range="+SumRange.DAY.ordinal()+" and gir_start_date <=? and ? <= gir_end_date",
      date, date);
    try {
      boolean exists = false;
      while (qr.next()) {
        Long goodsId = (Long)qr.getObject(0);
        GsQuantity quantity = new GsQuantity(qr.getDouble(1));
        GsPrice bodyPrice = new GsPrice(qr.getDouble(2));
        GsPrice taxPrice = new GsPrice(qr.getDouble(3));
        GsPrice carfare = new GsPrice(qr.getDouble(4));
        dayData.goodsMap.put(goodsId, new InventoryData.GoodsInv(goodsId, quantity, bodyPrice, taxPrice, carfare));
        exists = true;
      }
      if (!exists)  return null;
    } finally {
      qr.close();
    }
    return dayData;
  }

  /**
   * 商品在庫を取得する。
   * この在庫は現在値である。
   */
  public InventoryData.DayData loadGoodsInventory() {
    // Reads the live stock table and skips goods with zero or negative quantity, so processDay
    // treats those goods as disappeared.
    InventoryData.DayData dayData = new InventoryData.DayData();
    QueryResult qr = getSession().queryResult("select giv_goods_id, giv_quantity, giv_body_price, giv_tax_price, giv_carfare"+
      " from gs_goods_inventory where giv_quantity > 0");
    try {
      while (qr.next()) {
        Long goodsId = (Long)qr.getObject(0);
        GsQuantity quantity = new GsQuantity(qr.getDouble(1));
        GsPrice bodyPrice = new GsPrice(qr.getDouble(2));
        GsPrice taxPrice = new GsPrice(qr.getDouble(3));
        GsPrice carfare = new GsPrice(qr.getDouble(4));
        // The three prices are multiplied by quantity, turning them into totals like the stored
        // gir_ amounts; 3 units at body price 100 give 300.
        dayData.goodsMap.put(goodsId, new InventoryData.GoodsInv(
          goodsId, quantity, bodyPrice.multiplyBy(quantity), taxPrice.multiplyBy(quantity),
          carfare.multiplyBy(quantity)));
      }
    } finally {
      qr.close();
    }
    return dayData;
  }

  /**
   * Maps the first result column to the second; when a key repeats, the later row wins.
   */
  private Map<Long, Long> queryGoodsMap(String sql, Object[] params) {
    QueryResult qr = getSession().queryResult(sql, params);
    Map<Long, Long> map = new HashMap<>();
    try {
      while (qr.next()) {
        Long k = (Long)qr.getObject(0);
        Long v = (Long)qr.getObject(1);
        map.put(k,v);
      }
    } finally {
      qr.close();
    }
    return map;
  }

  /**
   * 指定日に有効な商品の日在庫記録を返す。
   * @param goodsId 商品ID
   * @param date 指定日
   */
  public GoodsInvRecord findActiveRecord(Long goodsId, EDate date) {
    // Searches the DAY level only; the goods id is inlined and the date is bound twice for the
    // inclusive start and end test.
    return findOne(
      new StringBuilder()
        .append("gir_goods_id=").append(goodsId)
        .append(" and gir_start_date<=? and ?<=gir_end_date")
        .append(" and gir_range=").append(SumRange.DAY.ordinal())
      .toString(),
      new Object[] { date, date});
  }


  /**
   * 指定商品につき、この期間に有効な数量記録を順に返す。
   * @param goodsId 商品ID
   * @return この期間に対する数量記録。
   */
  public QuantitySlot[] findSlots(Long goodsId, EDate start, EDate end) {

    // findSlots returns the dates within start..end where the goods' daily quantity changes, each
    // slot holding the level from its date until the next slot's date. Example: DAY rows covering
    // days 1–5 with 3 and days 8 onward with 4, queried from day 2, give (2,3), (6,0), (8,4).
    GoodsInvRecordStore recStore = (GoodsInvRecordStore)getSession().getStore(GoodsInvRecord.class);

    // 指定期間に有効な在庫レコードを取得
    GoodsInvRecord[] recs = recStore.queryRecords(null,
      new StringBuilder()
        .append("gir_goods_id=").append(goodsId)
        .append(" and gir_range=").append(SumRange.DAY.ordinal())
        .append(" and ?<=gir_end_date and gir_start_date<=?").toString(),
        new Object[] {start, end});
    if (recs.length == 0) return new QuantitySlot[0];

    // 開始日毎にsortする。
    Arrays.sort(recs, new Comparator<GoodsInvRecord>() {
      @Override public int compare(GoodsInvRecord a, GoodsInvRecord b) {
        return a.gir_start_date.compareTo(b.gir_start_date);
      }
    });


    List<QuantitySlot> slots = new ArrayList<>();

    // Rows are walked in start-date order, so previous is always the row that began just before
    // this one.
    GoodsInvRecord previous = null;
    for (GoodsInvRecord rec: recs) {

      // 初回
      if (previous == null) {
        // 最初の期間は、レコード開始日と指定期間開始日の遅い方から始まる
        EDate date = rec.gir_start_date.max(start);
        slots.add(new QuantitySlot(date, rec.gir_quantity));
      } else {

        // 前のレコードの終了日+1が開始日でないなら連続的でないので、当該期間は在庫なし（数量0）.
        EDate prevNext = previous.gir_end_date.plusDays(1);
        // A gap between the previous row's end and this row's start becomes a zero-quantity slot
        // on the first missing day.
        if (!prevNext.equals(rec.gir_start_date)) {
          slots.add(new QuantitySlot(prevNext, GsQuantity.ZERO));
        }
        slots.add(new QuantitySlot(rec.gir_start_date, rec.gir_quantity));
      }
      previous = rec;
    }
    return slots.toArray(new QuantitySlot[0]);
  }
  }

  // Immutable pair of a change date and the quantity in effect from that date; instances are built
  // by findSlots.
  static public class QuantitySlot {
    private QuantitySlot(EDate date, GsQuantity quantity) {
      this.date = date;
      this.quantity = quantity;
    }
    public final EDate date;
    public final GsQuantity quantity;
  }


}
