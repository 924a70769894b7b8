/*
 * Turns the per-day inventory snapshots in gs_goods_inv_log into period records in
 * gs_goods_inv_rec at day, month and year level. generateDaily feeds the snapshots, in date order,
 * through a DaySpanTracker. The tracker keeps one open Span per goods id and writes it when that
 * goods vanishes or its amounts change. generateMonthly and generateYearly read the previous level
 * back from gs_goods_inv_rec and collapse it into weighted averages per calendar period. Each
 * level reads what the one before wrote, so they must run day, month, year.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.inventory.GoodsInvLog.DayData;
import com.cm55.gs.db.inventory.GoodsInvLog.GoodsInv;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ByteCodec;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryHistoryBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(InventoryHistoryBuilder.class);
  private static final boolean DEBUG = true;

  protected Session session;
  protected GoodsInvRecord.GoodsInvRecordStore recStore;

  public InventoryHistoryBuilder(Session gRoot) {
    session = gRoot;
    recStore = (GoodsInvRecord.GoodsInvRecordStore)gRoot.getStore(GoodsInvRecord.class);
  }

  /**
   * Month records are built from day records and year records from month records, so reordering
   * these calls leaves the later levels with missing or stale input.
   */
  public void generateAll() {
    generateDaily();
    generateMonthly();
    generateYearly();
  }

  /**
   * 日次生成。
   */
  public void generateDaily() {

    if (LOG.isTraceEnabled()) LOG.trace("startTime:" + new ETimestamp());

    // 日付順に、  在庫をすべて取得する

    Long ids[] = session.queryArray(Long.class, "select f_id from gs_goods_inv_log order by gil_date");

    // Ids are fetched in gil_date order and each row is then loaded by its own query, so snapshots
    // reach the tracker oldest first, which addDay relies on.
    DaySpanTracker dayGenerator = new DaySpanTracker(new EDate().plusDays(-1));
    int count = 0;
    for (Long id: ids) {
      EDate d = null; DayData dd = null;

      QueryResult qr = session.queryResult(
        "select gil_date, gil_data from gs_goods_inv_log where f_id="+id);
      try {
        if (qr.next()) {
          d = qr.getDate(0);
          dd = (DayData)ByteCodec.deserialize((byte[])qr.getObject(1));
        }
      } finally {
        qr.close();
      }
      // An id whose row is gone or whose data decodes to null is skipped and not counted.
      if (d != null && dd != null) {
        dayGenerator.addDay(d, dd);
        System.out.println("Day "+(++count)+"/"+ids.length);
      }
    }
    // Spans still open after the last snapshot are written with their MAX_DATE end.
    dayGenerator.flush();

    if (LOG.isTraceEnabled()) LOG.trace("endTime:" + new ETimestamp());
  }

  /**
   * 日毎のgoodsにおいて、アクティブなレコードを管理する
   */
  private class DaySpanTracker {

    private DaySpanTracker(EDate d) {
      lastDate = d;
    }

    /**
     * One open Span per goods id; a goods present here has had the same amounts since that span's
     * start date.
     */
    private Map<Long, Span> spanByGoodsId = new HashMap<Long, Span>();

    private EDate lastDate;
    /**
     * １日のデータを追加する。
     * @param d 日
     * @param dd その日のデータ
     */
    private void addDay(EDate d, DayData dd) {

      // Spans closed by this snapshot end the day before it, e.g. a snapshot on day 5 closes spans
      // on day 4.
      EDate lastDate = d.plusDays(-1);

      if (LOG.isTraceEnabled()) LOG.trace(d+", "+dd.goodsMap.size());

      //消えた品目について
      {
        // Goods in an open span but absent from this snapshot have their span closed, written and
        // dropped.
        Set<Long> missing = new HashSet<Long>(spanByGoodsId.keySet());
        missing.removeAll(dd.goodsMap.keySet());
        if (LOG.isTraceEnabled()) LOG.trace("disappeared "+missing.size());
        if (missing.size()>0) for (Long id: missing) {
          Span rec = spanByGoodsId.remove(id);
          rec.endDate = lastDate;
          rec.write();
        }
      }

      //継続した品目について
      {
        Set<Long> continued = new HashSet<Long>(spanByGoodsId.keySet());
        continued.retainAll(dd.goodsMap.keySet());
        if (LOG.isTraceEnabled()) LOG.trace("continued "+continued.size());
        if (continued.size()>0) for (Long id: continued) {
          Span rec = spanByGoodsId.get(id);
          GoodsInv info = dd.goodsMap.get(id);
          // Any difference in quantity, body price, tax price or carfare ends the span; an
          // unchanged goods keeps its span open without a write.
          boolean changed = !rec.sameAmounts(info.quantity, info.bodyPrice, info.taxPrice, info.carfare);
          if (changed) {
            rec.endDate = lastDate;
            rec.write();
            spanByGoodsId.remove(id);
          }
        }
      }

      //増えた品目について
      {
        // Goods whose span was just closed for changed amounts are no longer in the map, so they
        // land here and restart on this day; this is why this block runs last.
        Set<Long> added = new HashSet<Long>(dd.goodsMap.keySet());
        added.removeAll(spanByGoodsId.keySet());

        if (LOG.isTraceEnabled()) LOG.trace("appeared "+added.size());

        if (added.size()>0) for (Long id: added) {
          GoodsInv inv = dd.goodsMap.get(id);
          // New spans start on the snapshot day with MAX_DATE as end, meaning still open.
          Span rec = new Span(SumRange.DAY, inv.goodsId, d, DefaultValues.MAX_DATE, inv.quantity, inv.bodyPrice, inv.taxPrice, inv.carfare);
          assert !spanByGoodsId.containsKey(id);
          spanByGoodsId.put(id, rec);
        }
      }
    }

    private void flush() {
      //残っているものをすべて吐き出す。
      for(Span s: spanByGoodsId.values()) s.write();
    }
  }

  /**
   * Builds one level of records from the next finer one: subclasses fix sourceRange and spanRange,
   * how to step to the next period, how to weigh an overlap, and which boundaries a finished span
   * must have.
   */
  abstract class SpanBuilder {

    /** 表示に用いられるラベル */
    protected String label = "";

    /** 期間範囲 */
    protected SumRange spanRange;

    /** 元レコード */
    protected SumRange sourceRange;

    /** 生成する */
    public abstract void generate();

    /** 次の期間の開始日を返す */
    public abstract EDate nextPeriod(EDate d);

    /**
     * 複数の商品について、期間毎の累計をとる。1ヶ月などの周期で替えるようになっている。<br/>
     * 期間とは開始日、終了日で指定され、その範囲の累計は下位期間のレコードを合計して求める。<br/>
     */
    protected void processGoods(Set<Long> gIds, EDate firstDate, EDate lastDate) {

      // Goods ids are handled in chunks of 100, each chunk costing one query for its source
      // records; firstDate must be a period start, because nextPeriod steps from it.
      Long tIds[] = gIds.toArray(new Long[0]);
      //１回あたりSQLとして処理するIDの塊
      final int GENCHUNK = 100;
      //商品を順次処理
      for(int i=0; i<tIds.length; i+=GENCHUNK) {
        if (LOG.isTraceEnabled()) LOG.trace(i+"/"+ tIds.length);

        System.out.println(label +" "+i+"/"+tIds.length);
        // The last chunk may be short, e.g. 250 ids give chunks of 100, 100 and 50.
        int len = Math.min(GENCHUNK, tIds.length - i);
        Long partIds[] = new Long[len];
        System.arraycopy(tIds, i, partIds, 0, len);

        //１単位の期間の元となるデータ（たとえば月次であれば日次のデータ）を取得
        Map<Long, Span[]> lowerRecsByGoods = new HashMap<Long, Span[]>();
        // Rows come sorted by goods id, then start date; the grouping below needs the first
        // ordering and limitSpans the second.
        QueryResult qr = session.queryResult(
          "select gir_goods_id, gir_start_date, gir_end_date, gir_quantity, "
          +"gir_body_price, gir_tax_price, gir_carfare "
          +"from gs_goods_inv_rec "
          +"where gir_range="+sourceRange.ordinal() + " "
          +"and gir_goods_id in ([)"
          +" order by gir_goods_id, gir_start_date", new Object[]{partIds});

        Long prevGoodsId = null;
        List<Span> recList = null;
        try {
          while(qr.next()) {
            Long goodsId = (Long)qr.getObject(0);
            // A change of goods id closes the previous group into an array, which works only
            // because rows of one goods arrive together.
            if (!goodsId.equals(prevGoodsId)) {
              if (recList!=null) lowerRecsByGoods.put(prevGoodsId, recList.toArray(new Span[0]));
              prevGoodsId = goodsId;
              recList = new ArrayList<Span>();
            }
            Span s = new Span(
              sourceRange,
              (Long)qr.getObject(0),
              qr.getDate(1),
              qr.getDate(2),
              new GsQuantity(qr.getDouble(3)),
              new GsPrice(qr.getDouble(4)),
              new GsPrice(qr.getDouble(5)),
              new GsPrice(qr.getDouble(6))
             );

            recList.add(s);
          }
        } finally {
          qr.close();
        }
        // The final group is not closed inside the loop, so it is stored here.
        if (recList!=null) lowerRecsByGoods.put(prevGoodsId, recList.toArray(new Span[0]));

        Span spanRec = null;

        // Periods are walked in order per goods, passing the open span from one mergeSpan call
        // into the next so consecutive identical periods share one record.
        for(Long goodsId: partIds) {
          Span lowerRecs[] = lowerRecsByGoods.get(goodsId);

          for(EDate date=firstDate;
            date.compareTo(lastDate)<=0;
            date=nextPeriod(date)) {
            // A period ends the day before the next one starts, e.g. the last day of the month for
            // monthly spans.
            spanRec = mergeSpan(date, nextPeriod(date).plusDays(-1), goodsId, lowerRecs, spanRec);
          }
          if (spanRec!=null) {
            checkSpan(spanRec);
            spanRec.write();
          }
          // Reset so the next goods does not inherit this one's open span.
          spanRec = null;
        }
      }
    }

    /**
     * あるgoodsについて、１日のレコード群を月データとして、Insertする。
     * 期間の開始日と期間前の累計レコードがある場合には、これを組み合わせて期間の終了日の累計レコードを得る。
     */
    protected Span mergeSpan(EDate aspanStart, EDate aspanEnd,
      Long targetGoodsId,
      Span lowerRecs[],
      Span retain) {

      // An open retain is kept only when the first overlapping source record started no later than
      // retain and covers the whole period; otherwise retain ends the day before this period, is
      // written, and a fresh span is built. Example: a day record from the 10th of a 31-day month
      // onward gives that month 22/31 of its amounts, left open; next month the record started
      // after retain, so retain is written and a full-value span opens; the month after, the
      // record predates retain and covers the month, so that span continues.
      lowerRecs = limitSpans(aspanStart, aspanEnd, lowerRecs);
      if (retain == null) { // 開始点の場合

        //処理対象データがない場合にはなにもしない
        if (lowerRecs.length==0) return null;

        //月次累計データを計算、登録する
        return buildSpan(aspanStart, aspanEnd, targetGoodsId, lowerRecs);

      } else {

        //処理対象データがない場合

        if (lowerRecs.length==0) {

          //記録を書き込んでNULLを返す
          retain.endDate = aspanStart.plusDays(-1);
          // No source data in this period: the open span ends before it and nothing stays open.
          checkSpan(retain);
          retain.write();
          return null;
        }

        //請け残りのデータの開始日が、
        // 今回の開始日より古い場合

        if (retain.startDate.compareTo(lowerRecs[0].startDate)<0) {

          //retainレコードをwriteする。今回のレコードを返す。
          retain.endDate = aspanStart.plusDays(-1);
          // A source record starting after retain means retain's amounts no longer hold for this
          // period.
          checkSpan(retain);
          retain.write();
          return buildSpan(aspanStart, aspanEnd, targetGoodsId, lowerRecs);

        } else {
          // 期間終了点が未来にある場合＝１期間で収まる場合
          if (aspanEnd.compareTo(lowerRecs[0].endDate)<=0) {
            //retainレコードをそのまま返す
            return retain;
          }

          // The source record behind retain ends inside this period, so the period gets its own
          // weighted span.
          retain.endDate = aspanStart.plusDays(-1);
          checkSpan(retain);
          retain.write();
          return buildSpan(aspanStart, aspanEnd, targetGoodsId, lowerRecs);
        }
      }
    }

    /**
     * Returns, in order, the source records overlapping start..term inclusive; records ending
     * before start are skipped.
     */
    Span[] limitSpans(EDate start, EDate term, Span lowerRecs[]) {
      List<Span> out = new ArrayList<Span>();

      for(Span r: lowerRecs) {

        // lowerレコードの終了が開始日よりも未来にある。
        // これは範囲期間内

        if (r.endDate.compareTo(start)>=0) {

          //下位期間のレコードのうち、開始時点が範囲の終了時点を過ぎたもの以後は除外
          if (term.compareTo(r.startDate)<0) {
            // Records are sorted by start date, so once one starts after term, every later one
            // does too.
            break;
          }

          out.add(r);

        }
      }
      return out.toArray(new Span[0]);
    }

    /**
     * Computes the time-weighted average of the source records over start..end, with uncovered
     * days or months counting as zero; callers pass at least one record. It writes and returns
     * null when the last record ends within the period, else returns the span unwritten with
     * MAX_DATE end.
     */
    Span buildSpan(EDate start, EDate end, Long goodsId, Span lowerRecs[]) {
      Span e = new Span(spanRange, goodsId, start, end);
      Span l = null;

      for(Span lr: lowerRecs) {

        EDate addStart = lr.startDate.max(start);
        EDate addEnd = lr.endDate.min(end);

        // The weight is the overlap clipped to the period, e.g. a day record from the 10th to the
        // 20th inside a month weighs 11 days.
        int amount = periodCount(addStart, addEnd);

        e.addQuantity(lr.quantity.multiply(amount));
        e.addBodyPrice(lr.bodyPrice.multiply(amount));
        e.addTaxPrice(lr.taxPrice.multiply(amount));
        e.addCarfare(lr.carfare.multiply(amount));
        l = lr;
      }

      // 期間の長さで割って平均をとる
      {
        // Dividing by the full period length, not the covered part, is what lets uncovered days
        // pull the average down.
        int amount = periodCount(start, end);
        e.quantity = e.quantity.divide(amount);
        e.bodyPrice = e.bodyPrice.divide(amount);
        e.taxPrice = e.taxPrice.divide(amount);
        e.carfare = e.carfare.divide(amount);
      }

      // 最後の下位レコードが期間終了後も続く場合は、終了日未定のまま返す
      if (end.compareTo(l.endDate)<0) {
        e.endDate = DefaultValues.MAX_DATE;
        return e;
      }
      checkSpan(e);
      e.write();
      return null;
    }

    protected abstract int periodCount(EDate start, EDate end);

    /**
     * Asserts that a span about to be written begins and ends on period boundaries.
     */
    protected abstract void checkSpan(Span s);

    protected void assertStartOfMonth(EDate date) {
      assert date.getDay()==1;
    }

    protected void assertEndOfMonth(EDate date) {
      assert date.plusDays(1).getDay()==1;
    }

    protected void assertStartOfYear(EDate date) {
      assert date.getMonth()==1 && date.getDay()==1;
    }

    protected void assertEndOfYear(EDate date) {
      assert date.getMonth()==12 && date.getDay()==31;
    }
  }

  class MonthSpanBuilder extends SpanBuilder{
    public MonthSpanBuilder() {
      label = "Month";
      sourceRange = SumRange.DAY;
      spanRange = SumRange.MONTH;
    }

    @Override
    public void generate() {
      // Nothing is done when no day records exist; otherwise the range runs from the first month
      // holding a day record through the end of the current month.
      EDate startDate = (EDate)session.queryOne("select min(gir_start_date) from gs_goods_inv_rec where gir_range="+sourceRange.ordinal());
      if (startDate == null) return;
      startDate = startDate.withDay(1);
      EDate endDate = new EDate().withDay(1).plusMonths(1).plusDays(-1);

      Set<Long> gIds = session.querySet(
        "select gir_goods_id from gs_goods_inv_rec where gir_range="+sourceRange.ordinal());

      assert startDate.compareTo(endDate)<0;

      assertStartOfMonth(startDate);
      assertEndOfMonth(endDate);

      processGoods(gIds, startDate, endDate);
    }

    @Override
    public EDate nextPeriod(EDate date) {
      assertStartOfMonth(date);
      return date.plusMonths(1);
    }

    @Override
    protected int periodCount(EDate s, EDate e) {
      // Inclusive day count, e.g. the 10th to the 31st gives 21 + 1 = 22.
      return s.daysUntil(e) + 1;
    }

    @Override
    protected void checkSpan(Span s) {
      assertStartOfMonth(s.startDate);
      assertEndOfMonth(s.endDate);
    }
  }

  public void generateMonthly() {
    new MonthSpanBuilder().generate();
  }

  class YearSpanBuilder extends SpanBuilder {
    public YearSpanBuilder() {
      label = "Year";
      sourceRange = SumRange.MONTH;
      spanRange = SumRange.YEAR;
    }

    @Override
    public EDate nextPeriod(EDate date) {
      return date.plusYears(1);
    }

    @Override
    public void generate() {
      EDate startDate = (EDate)session.queryOne("select min(gir_start_date) from gs_goods_inv_rec where gir_range="+sourceRange.ordinal());
      if (startDate == null) return;
      // The range runs from January of the first year holding a month record through 31 December
      // of the current year.
      startDate = startDate.withDay(1).withMonth(1);
      EDate endDate = new EDate().withDay(1).withMonth(1).plusYears(1).plusDays(-1);

      Set<Long> gIds = session.querySet(
        "select gir_goods_id from gs_goods_inv_rec where gir_range="+sourceRange.ordinal());

      assertStartOfYear(startDate);
      assertEndOfYear(endDate);

      processGoods(gIds, startDate, endDate);
    }

    @Override
    protected int periodCount(EDate s, EDate e) {
      assertStartOfMonth(s);
      assertEndOfMonth(e);

      // Adds one so both end months count, e.g. March through December weighs 10.
      return new YearMonth(s).monthsUntil(new YearMonth(e)) + 1;
    }

    @Override
    protected void checkSpan(Span s) {
      assertStartOfYear(s.startDate);
      assertEndOfYear(s.endDate);
    }
  }

  public void generateYearly() {
    new YearSpanBuilder().generate();
  }

  /**
   * 期間集計レコード。期間毎の数量／価格を保存する。
   * 期間とは開始日と終了日の期間で概念される。
   * 例：
   *   monthly   2015-10-01 2015-10-31
   *   yearly    2015-01-01 2015-12-31
   */
  private class Span {
    // 期間範囲
    public SumRange range = SumRange.DAY;

    // 期間の対象となる商品
    public Long goodsId;

    // 期間Day: 同一 Month: 各月の最初の日
    public EDate startDate;

    // 期間 Day: 同一 Month: 各月の最終日
    public EDate endDate;

    // その期間内の累計数量
    public GsQuantity quantity;

    // その時点の累計本体価格
    public GsPrice bodyPrice;

    // その時点の累計消費税額
    public GsPrice taxPrice;

    // その時点の累計運搬費
    public GsPrice carfare;

    public Span(SumRange range, Long goodsId, EDate start, EDate end) {
      this(range, goodsId, start, end,
        GsQuantity.ZERO, GsPrice.ZERO, GsPrice.ZERO, GsPrice.ZERO);
    }

    public Span(SumRange range, Long goodsId,
      EDate start, EDate end,
      GsQuantity number, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
      this.range = range;
      this.goodsId = goodsId;
      this.startDate = start;
      this.endDate = end;
      this.quantity = number;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
    }


    public void addQuantity(GsQuantity q) {
      quantity = quantity.add(q);
    }

    public void addTaxPrice(GsPrice t) {
      taxPrice = taxPrice.add(t);
    }

    public void addCarfare(GsPrice c) {
      carfare = carfare.add(c);
    }

    public void addBodyPrice(GsPrice b) {
      bodyPrice = bodyPrice.add(b);
    }

    public void divide(int n) {
      quantity = quantity.divide(n);
      bodyPrice = bodyPrice.divide(n);
      taxPrice = taxPrice.divide(n);
      carfare = carfare.divide(n);
    }

    /**
     * True only when all four amounts match by equals.
     */
    public boolean sameAmounts(GsQuantity q, GsPrice b, GsPrice t, GsPrice c) {
      if (quantity.equals(q)&&bodyPrice.equals(b)
        &&taxPrice.equals(t)&&carfare.equals(c)) return true;
      return false;
    }

    /**
     * Each call inserts a new row with a fresh id from recStore and record version 0, so calling
     * it twice writes two rows; amounts are stored as doubles.
     */
    public void write() {
      session.execute("insert into gs_goods_inv_rec "
        +"(f_id, f_rec_version, gir_range, gir_start_date, gir_end_date, gir_goods_id,"
        +"gir_quantity, gir_body_price, gir_tax_price, gir_carfare) "
        +"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        recStore.nextId(), 0, range.ordinal(), startDate, endDate, goodsId,
        quantity.getNumber().doubleValue(), bodyPrice.getNumber().doubleValue(),
        taxPrice.getNumber().doubleValue(),
        carfare.getNumber().doubleValue()
      );
    }
  }
}
