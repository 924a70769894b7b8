/*
 * Rebuilds summary tables that hold day, month and year totals from the trace data in gs_trace.
 * makeupDates hands a set of counting dates to a DateGrouper. The grouper calls the subclass's
 * makeupForDay for each date and merges the day results per month into makeupForRange. It then
 * merges the month results per year and does the same for the year. The static entry points choose
 * the date set: every counting date found in the trace table, the drained recount marks, or a date
 * span. doMakeup then runs makeupDates on each summary store in a fixed order under one progress
 * tree. Subclasses supply the column names and the SQL for each day and range.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.PreferenceStore;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 再集計。
 * 
 *
 * @param <T>
 * @param <C>
 */
public abstract class CountingStore<T extends CountingRecord, C extends ChangeInfo<C>> extends Store<T> {

  private static final Logger log = LoggerFactory.getLogger(CountingStore.class);

  /**
   * コンストラクタ。
   * 
   * @param session
   * @param mapping
   */
  public CountingStore(Session session, TableMapping mapping) {
    super(session, mapping);
    // Kept for subclasses, which use it to turn one counting date into the trace-side SQL
    // condition (see SalesStaffSum.makeupForDay).
    this.countingDay = DbUtil.getInstance(session, CountingDay.class, true);
  }

  protected CountingDay countingDay;

  /**
   * ストアの持つ集計年月日カラム(をデータベースが持つ集計年月日型とする)名を取得する。
   */
  public abstract String getDateColumn();

  /**
   * ストアの持つ集計範囲カラム名を取得する。
   * @return　カラム名。
   */
  public abstract String getRangeColumn();

  /**
   * 全データの再集計。レコードをすべて削除し、トレースに基づき再集計を再構築する。
   */
  public void makeupAll(ProgressInfo progRoot) {
    // A null progress root is replaced by a throwaway ProgressInfo so the calls below never need
    // to check for null.
    if (progRoot == null)
      progRoot = new ProgressInfo();

    // Every distinct trace date is expanded to its counting dates, so all stored trace data gets
    // summed again.
    Set<EDate> countingDateSet = findCountingDates(session);

    makeupDates(progRoot, countingDateSet);

    progRoot.done();
  }

  public final void makeupDates(ProgressInfo progRoot, 
  Set<EDate> countingDateSet) {
    if (log.isTraceEnabled())
      log.trace("makeup ... dateSet:" + countingDateSet);

    if (progRoot == null)
      progRoot = new ProgressInfo();

    // With no dates the grouper is never built, so no day, month or year rows are deleted or
    // written.
    if (countingDateSet.size() == 0) {
      progRoot.done();
      return;
    }

    // M and D are both C, so a day's change info is merged into its month and a month's into its
    // year.
    DateGrouper<C, C> processor = new DateGrouper<C, C>(countingDateSet) {

      @Override
      protected void buildYear(ProgressInfo progRoot, int year, List<C>infos) {
        // Folds every later entry into the first with merge and passes the first on. The list is
        // never empty, because a year group exists only once a date has been added, and with it a
        // month.
        C info = infos.get(0);
        for (int i = 1; i < infos.size(); i++)
          info.merge(infos.get(i));
        // Year summaries are keyed to January 1 of that year.
        EDate date = new EDate(year, 1, 1);
        makeupForYear(progRoot, date, info);
      }

      @Override
      protected C buildMonth(ProgressInfo progRoot,
      YearMonth month, List<C> infos) {
        C info = infos.get(0);
        for (int i = 1; i < infos.size(); i++)
          info.merge(infos.get(i));
        // Month summaries are keyed to day 1 of the month.
        EDate date = new EDate(month, 1);
        makeupForMonth(progRoot, date, info);
        return info;
      }

      @Override
      protected C buildDay(ProgressInfo progRoot, EDate date) {
        return makeupForDay(progRoot, date);
      }
    };
    
    processor.build(progRoot);
    progRoot.done();
  }

  // 特定日付について再集計を行う。countingDateは集計年月日。
  // 返されたstockは年、月集計に回される。
  // stockの内容は個々の集計タイプ毎に異なる。
  // countingDateに伴う全ての集計をここでやらなければならない。即ち指定日付のトレースから
  // 集計対象データを取得し、該当する集計アイテムを生成しなければならない。
  protected abstract C makeupForDay(ProgressInfo progRoot, EDate countingDate);

  // 特定月について再集計。
  private final void makeupForMonth(ProgressInfo progRoot,
  EDate countingDate, C changeInfo) {
    // Precondition: callers pass day 1 of the month, as buildMonth does.
    assert countingDate.getDay() == 1;

    if (progRoot == null)
      progRoot = new ProgressInfo();

    EDate firstDate = new EDate(countingDate.getYear(), countingDate.getMonth(), 1);
    // Day 1 of the next month minus one day gives the last day of this month, e.g. 30 for a 30-day
    // month or 28/29 for February.
    EDate lastDate = firstDate.plusMonths(1).plusDays(-1);
    if (log.isTraceEnabled()) log.trace("makeupForMonth " + countingDate + 
    "," + firstDate + "," + lastDate + ", "+getClass());
    makeupForRange(progRoot, SumRange.MONTH, firstDate,
    lastDate, changeInfo);
  }

  // 特定年について再集計する。
  private final void makeupForYear(ProgressInfo progRoot,
  EDate countingDate, C changeInfo) {
    // Precondition: callers pass January 1, as buildYear does.
    assert countingDate.getMonth() == 1 && countingDate.getDay() == 1;

    if (progRoot == null)
      progRoot = new ProgressInfo();

    EDate firstDate = new EDate(countingDate.getYear(), 1, 1);
    // January 1 of the next year minus one day gives December 31, so the range covers the whole
    // year.
    EDate lastDate = firstDate.plusYears(1).plusDays(-1);
    if (log.isTraceEnabled()) log.trace("makeupForYear " + countingDate + 
    "," + firstDate+","+lastDate);
    makeupForRange(progRoot, SumRange.YEAR, firstDate,
    lastDate, changeInfo);
  }

  /**
   * 指定されたサブクラスレコードにより月集計、年集計する。
   * このメソッドは通常はサブクラスの中で該当レコードから当該期間の集計データを取得して集計を行う。
   * 
   * @param progRoot
   * @param range
   * @param firstDate
   * @param lastDate
   * @param changeInfo
   */
  protected abstract void makeupForRange(ProgressInfo progRoot,
  SumRange range, EDate firstDate, EDate lastDate, C changeInfo);

  /**
   * 指定集計年月日、指定集計範囲のレコードを全て削除する。
   * 
   * @param range 集計範囲
   * @param countingDate 集計年月日
   */
  protected void deleteRange(SumRange range, EDate countingDate) {
    // The range goes into the SQL as its ordinal, while the date is bound as a parameter. Matching
    // rows are loaded by ID and deleted one record at a time through Record.delete, not with a
    // single SQL delete.
    String dateFld = getDateColumn();
    String rangeFld = getRangeColumn();

    // 日レコードから指定された範囲のもの
    String sql = "select f_id from " + getTableName() + " where " + 
      rangeFld + "=" + range.ordinal() + " and " + dateFld + "=?";

    // sqlを実行し、得られたID配列に対し
    for (Long id : session.queryArray(Long.class, sql, countingDate)) {
      // レコードを取得
      Record rec = (Record) session.getRecord(id);
      
      // 削除する
      rec.delete(null);
    }
  }

  /**
   * 集計範囲のレコードを削除する。
   * @param range
   * @param countingDate
   * @param extra
   * @param param
   */
  protected void deleteRecords(SumRange range, EDate countingDate, String extra, Object param) {
    // extra is appended as one more AND condition. The bound values are countingDate and then
    // param, so extra is expected to carry the one placeholder that param fills.
    String dateFld = getDateColumn();
    String rangeFld = getRangeColumn();
    // 日レコードから指定された範囲のもの
    String sql = "select f_id from " + getTableName() + " where " +
      rangeFld + "=" + range.ordinal() + " and " + dateFld + "=?" + " and " + extra;
    if (log.isTraceEnabled())
      log.trace("deleteRecords sql:" + sql);
    if (log.isTraceEnabled())
      log.trace(" param:" + param);
    // Each result row's ID is loaded as a T and deleted from inside the row callback.
    session.queryAsync(null, sql, new Object[] { countingDate, param }, new QueryResult.RowCallback() {

      @Override
      public void onRow(QueryResult qr) {
        Long id = (Long)qr.getObject(0);
        @SuppressWarnings("unchecked")
        T rec = (T)session.getRecord(id);
        rec.delete(null);
      }
    });
  }

  /**
   * Builds its own CountingDay instance, so it can be called without a store.
   */
  public static Set<EDate> findCountingDates(Session session) {
    // 再集計年月日
    CountingDay countingDay = DbUtil.getInstance(session, CountingDay.class, true);

    // 時刻の無い年月日データを取得する
    String sql = "select trc_date from gs_trace group by trc_date";

    Set<EDate> countingDateSet = new HashSet<>();
    QueryResult qr = session.queryResult(sql);
    try {
      // group by trc_date yields each trace date once. One trace date can map to several counting
      // dates, and the HashSet keeps each counting date once when trace dates share one.
      while (qr.next()) {
        // トレース年月日を取得する
        EDate trcDate = qr.getDate(0);
        // この年月日を含む集計年月日を取得し、順次Setに入れていく
        for (EDate countingDate : countingDay.toCountingDates(trcDate)) {
          countingDateSet.add(countingDate);
        }
      }
    } finally  {qr.close();}
    
    return countingDateSet;
  }

  
  // 全てのデータを集計しなおす
  public static boolean makeupAllStores(ProgressInfo progRoot, Session g) {
    // Re-sums every store for every counting date derived from the trace table.
    if (progRoot == null) progRoot = new ProgressInfo();

    // 再集計マーカーのストアを取得
    RecountMark.RecountMarkStore recount = (RecountMark.RecountMarkStore) g.getStore(RecountMark.class);
    // 更新日付Set
    Set<EDate> countingDateSet = findCountingDates(g);
    
    return doMakeup(progRoot, g, countingDateSet);
  }

  /**
   * 再集計マークの付いた日付に基づき、必要な再集計を行う。
   * 
   * @param g
   *          グローバル
   */
  public static boolean makeupMarked(ProgressInfo progRoot, Session g) {
    if (progRoot == null) progRoot = new ProgressInfo();

    // 再集計マーカー
    RecountMark.RecountMarkStore markStore = (RecountMark.RecountMarkStore) g.getStore(RecountMark.class);
    // 更新日付Set
    Set<EDate> dateSet = markStore.drainDates();
    
    // doMakeup returns false only when the makeup lock is not obtained. In that case the dates
    // just drained are marked again so a later call retries them; on success they stay cleared.
    if (doMakeup(progRoot, g, dateSet)) return true;
    // 再集計できなかった日付は、次回のためにマークし直す
    for (EDate date: dateSet) markStore.mark(date);
    return false;
  }
  
  /**
   * 指定された月集計年月日及び年集計年月日の期間を再集計する。
   * @param g
   * @param countingDateSpan
   */
  public static boolean makeupSpan(ProgressInfo progRoot, Session g, DateSpan countingDateSpan) {
    if (progRoot == null) progRoot = new ProgressInfo();

    if (log.isTraceEnabled())
      log.trace("makeupSums DateSpan:" + countingDateSpan.getStart() + "," +
        countingDateSpan.getEnd());

    // The span is walked one day at a time with both ends included: a start of day 1 and an end of
    // day 3 give three dates. An end before the start gives an empty set, and every store then
    // returns at once.
    Set<EDate> dateSet = new HashSet<>();
    for (EDate date = countingDateSpan.getStart(); date
      .compareTo(countingDateSpan.getEnd()) <= 0; date = date.plusDays(1)) {
      dateSet.add(date);
    }

    return doMakeup(progRoot, g, dateSet);
  }
  
  /**
   * Has no fields; only its class name is used, as the key of the makeup lock in doMakeup.
   */
  @Persistent
  public static class MakeupLock implements Serializable {
    private static final long serialVersionUID = 1L;
  }
  
  /**
   * 再集計本体。
   * @param progRoot
   * @param g
   * @param countingDateSet
   */
  private static boolean doMakeup(ProgressInfo progRoot, Session g,Set<EDate> countingDateSet) {
    if (log.isTraceEnabled()) log.trace("doMakeup start");
    
    // 再集計ロックを取得できなければ何もせずfalseを返す
    PreferenceStore prefs = g.getPreferenceStore();
    // A non-null result from lock means the lock was not obtained, and nothing is re-summed.
    // Without a preference store the makeup runs with no lock at all.
    if (prefs != null && prefs.lock((DbSession) g, MakeupLock.class.getName()) != null) return false;
    
    if (progRoot == null) progRoot = new ProgressInfo();
    // Weight 10 matches the ten stores below, each of which adds a child of weight 1.
    ProgressInfo progArray = progRoot.addChild(null, 10);

    if (log.isTraceEnabled()) log.trace("GsSalesCustomerSum");
    // Each store deletes and rebuilds its own day, month and year rows for the same date set, one
    // store after another in this order.
    CustomerSum.CustomerSumStore custStore = (CustomerSum.CustomerSumStore) g.getStore(CustomerSum.class);
    custStore.makeupDates(progArray.addChild("顧客別売上集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesGoodsSum");
    GoodsSalesSum.GoodsSalesSumMaker goodsStore = (GoodsSalesSum.GoodsSalesSumMaker) g.getStore(GoodsSalesSum.class);
    goodsStore.makeupDates(progArray.addChild("商品別売上集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesHourSum");
    HourlySum.HourlySumMaker hourStore = (HourlySum.HourlySumMaker) g.getStore(HourlySum.class);
    hourStore.makeupDates(progArray.addChild("時間帯別売上集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesStaffSum");
    SalesStaffSum.SalesStaffSumStore staffStore = (SalesStaffSum.SalesStaffSumStore) g.getStore(SalesStaffSum.class);
    staffStore.makeupDates(progArray.addChild("スタッフ別売上集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesTerminalSum");
    TerminalSalesSum.TerminalSalesSumMaker terminalStore = (TerminalSalesSum.TerminalSalesSumMaker) g.getStore(TerminalSalesSum.class);
    terminalStore.makeupDates(progArray.addChild("端末別売上集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesYoubiSum");
    WeekdaySum.WeekdaySumMaker youbiStore = (WeekdaySum.WeekdaySumMaker) g.getStore(WeekdaySum.class);
    youbiStore.makeupDates(progArray.addChild("曜日別売上集計", 1), countingDateSet);
    
    if (log.isTraceEnabled()) log.trace("GsBuyingGoodsSum");
    BuyingGoodsSum.BuyingGoodsSumStore buyingStore = (BuyingGoodsSum.BuyingGoodsSumStore) g.getStore(BuyingGoodsSum.class);
    buyingStore.makeupDates(progArray.addChild("仕入集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesBargainSum");
    BargainSum.BargainSumStore bargainStore = (BargainSum.BargainSumStore) g.getStore(BargainSum.class);
    bargainStore.makeupDates(progArray.addChild("特売集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsRegiReport");
    RegisterReportSum.RegisterReportSumStore regiReportStore = (RegisterReportSum.RegisterReportSumStore) g.getStore(RegisterReportSum.class);
    regiReportStore.makeupDates(progArray.addChild("レジ集計", 1), countingDateSet);

    if (log.isTraceEnabled()) log.trace("GsSalesGoodsDetailSum");
    SalesGoodsDetailSum.SumMaker goodsDetailStore = (SalesGoodsDetailSum.SumMaker) g.getStore(SalesGoodsDetailSum.class);
    goodsDetailStore.makeupDates(progArray.addChild("商品別詳細集計", 1), countingDateSet);
    
    // Marks the whole makeup finished once the last store is done.
    progRoot.done();
    if (log.isTraceEnabled()) log.trace("makeupSums end");
    return true;
  }
}
