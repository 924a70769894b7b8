/*
 * Produces one slot per day of a chosen year, holding the summed body price, tax and carfare of
 * daily inventory records whose date range covers that day. The slots are built lazily by load,
 * which size and getEntry call with no progress tracking. setYear clears the slots, so the next
 * access rebuilds them for the new year. The day range is clipped to both the stored records and
 * the year, and each day's totals come from a separate aggregate query.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日別金額を提供するモデル
 *
 */
public class PriceTransitModel
{
  /**
   * Comparable by date, so an array of slots can be sorted chronologically.
   */
  public static class DayPriceSlot implements Comparable<DayPriceSlot>
  {
    public EDate date;

    public GsPrice bodyPrice = GsPrice.ZERO;
    public GsPrice taxPrice = GsPrice.ZERO;
    public GsPrice carfare = GsPrice.ZERO;

    /**
     * setter
     */
    public void setBodyPrice(Number value)
    {
      bodyPrice = new GsPrice(value);
    }

    /**
     * setter
     */
    public void setTaxPrice(Number value)
    {
      taxPrice = new GsPrice(value);
    }

    /**
     * setter
     */
    public void setCarfare(Number value)
    {
      carfare = new GsPrice(value);
    }

    /**
     * 価格の合計を取得する
     */
    public GsPrice getTotal()
    {
      // Sums the three amounts. All three start at zero, so a day with no records totals zero.
      return bodyPrice.add(taxPrice).add(carfare);
    }

    /**
     * 日付を比較
     */
    @Override
    public int compareTo(DayPriceSlot that)
    {
      return this.date.compareTo(that.date);
    }

    private DayPriceSlot(EDate date)
    {
      this.date = date;
    }
  }

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(PriceTransitModel.class);

  private Session session;

  private DayPriceSlot[] slots;

  /**
   * Defaults to the year of the current date.
   */
  private int year = new EDate().getYear();

  public PriceTransitModel(Session session)
  {
    this.session = session;
  }

  public int getYear()
  {
    return year;
  }

  /**
   * 対象年を設定する。
   */
  public void setYear(int value)
  {
    year = value;
    slots = null;
  }

  public int size()
  {
    load(null);
    return slots.length;
  }

  public DayPriceSlot getEntry(int row)
  {
    load(null);
    return slots[row];
  }

  public void load(ProgressInfo progRoot)
  {
    if (slots != null) return;
    // Setting an empty array before querying marks the model as loaded. When no records exist or
    // the range is empty, later calls return zero rows without querying again.
    slots = new DayPriceSlot[0];

    // 最古のレコードの日付を取得する
    EDate startDate = (EDate) session.queryOne("select min(gir_start_date) from gs_goods_inv_rec where gir_range="
        + SumRange.DAY.ordinal());

    // レコードがないのなら返る
    if (startDate == null) return;

    // 指定年の1/1を開始日とする
    startDate = startDate.max(new EDate(year, 1, 1));

    // 最新のレコードの日付を取得する
    // 無限大の終了日は除く
    EDate endDate = (EDate) session
        .queryOne("select max(gir_end_date) from gs_goods_inv_rec where gir_range=" + SumRange.DAY.ordinal()
            + " and gir_end_date<>?", DefaultValues.MAX_DATE);

    // 終了日がなければ返る
    if (endDate == null) return;
    // 指定年の12/31の方が最新日より早い場合はそちらを終了日とする
    endDate = endDate.min(new EDate(year, 12, 31));

    // 処理時間の計測
    long startTime = System.currentTimeMillis();

    // The clipped range can be empty, for instance when the chosen year lies wholly after the last
    // record's end date, and then no slots are built. When records run from mid-previous-year to
    // the middle of the chosen year, slots cover that year's first day through the last end date.
    if (startDate.compareTo(endDate) <= 0) {
      loadSlotsByDay(progRoot, startDate, endDate);
    }

    if (log.isTraceEnabled())
      log.trace("Time " + (System.currentTimeMillis() - startTime));
  }

  /**
   * 日別のレコードを読み込み、データに加算する。
   */
  private void loadSlotsByRecords(ProgressInfo progRoot, EDate startDate, EDate endDate)
  {
    if (progRoot == null) progRoot = new ProgressInfo();

    // 日数分のスロットを生成し、マップに入れる
    Map<EDate, DayPriceSlot> map = new HashMap<>();
    for (EDate date = startDate; date.compareTo(endDate) <= 0; date = date.plusDays(1)) {
      map.put(date, new DayPriceSlot(date));
    }

    // レコードの件数を数える
    int recordCount = session
        .executeUpdate(
            "select count(*) from gs_goods_inv_rec where gir_range=" + SumRange.DAY.ordinal()
            + " and gir_start_date <= ? and ? <= gir_end_date",
            endDate, startDate);
    ProgressInfo counter = progRoot.addChild(null, recordCount);

    // レコードを読み込み、加算する
    QueryResult qr = session
        .queryResult(
            "select gir_start_date, gir_end_date, gir_body_price, gir_tax_price, gir_carfare from gs_goods_inv_rec where gir_range="
                + SumRange.DAY.ordinal()
                + " and gir_start_date <= ? and ? <= gir_end_date",
            endDate, startDate);
    try {
      while (qr.next()) {
        counter.inc();
        EDate effect1 = qr.getDate(0).max(startDate);
        EDate effect2 = qr.getDate(1).min(endDate);
        GsPrice bodyPrice = new GsPrice(qr.getNumber(2));
        GsPrice taxPrice = new GsPrice(qr.getNumber(3));
        GsPrice carfare = new GsPrice(qr.getNumber(4));

        for (EDate date = effect1; date.compareTo(effect2) <= 0; date = date.plusDays(1)) {
          DayPriceSlot slot = map.get(date);
          slot.bodyPrice = slot.bodyPrice.add(bodyPrice);
          slot.taxPrice = slot.taxPrice.add(taxPrice);
          slot.carfare = slot.carfare.add(carfare);
        }
      }
    } finally {
      qr.close();
    }
    
    slots = map.values().toArray(new DayPriceSlot[0]);
    Arrays.sort(slots);
    progRoot.done();
  }

  
  /**
   * 日別で集計クエリを実行する。
   */
  private void loadSlotsByDay(ProgressInfo progRoot, EDate startDate, EDate endDate)
  {
    // A missing progress parent is replaced by a local one, so the counter calls below need no
    // null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // 必要スロット数を計算する
    int dayCount = startDate.daysUntil(endDate) + 1;
    
    // スロットリスト
    List<DayPriceSlot> slotList = new ArrayList<>(dayCount);

    // Both ends are inclusive, so dayCount is the day difference plus one. A range that starts and
    // ends on the same day gives one slot and one progress step.
    ProgressInfo counter = progRoot.addChild(null, dayCount);
    
    // 指定された期間の日数だけループを回す
    // 毎日毎日、集計クエリを実行して集計値を取得し、スロットに設定する。
    for (EDate date = startDate; date.compareTo(endDate) <= 0; date = date.plusDays(1)) {
      counter.inc();
      // A record contributes its full amounts to every day from its start date to its end date
      // inclusive, so a record spanning three days is counted in each of those three slots.
      Number[] numbers = session.queryNumbers("select sum(gir_body_price), sum(gir_tax_price), sum(gir_carfare) from gs_goods_inv_rec where gir_range="
         + SumRange.DAY.ordinal()
         + " and gir_start_date <=? and ? <= gir_end_date", date, date);
      DayPriceSlot slot = new DayPriceSlot(date);
      slot.bodyPrice = new GsPrice(numbers[0]);
      slot.taxPrice = new GsPrice(numbers[1]);
      slot.carfare = new GsPrice(numbers[2]);
      // Days are visited in ascending order, so the list is already sorted by date without a
      // separate sort step.
      slotList.add(slot);
    }
    
    slots = slotList.toArray(new DayPriceSlot[0]);
    // Marks the whole progress tree finished after the last day.
    progRoot.done();
  }
}
