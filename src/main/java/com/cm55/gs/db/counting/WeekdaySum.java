/*
 * Builds sales totals by day of week: one row per counting day that had trades, and per-weekday
 * sums over months and years rolled up from those rows. WeekdaySumMaker is the store named in
 * @Table2. Its makeupForDay counts one counting day's valid trades, and its makeupForRange groups
 * rows of the next lower SumRange by weekday. Each makeup calls deleteRange for its range and date
 * before writing.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

@Table2(
    cacheMode=CacheMode.PRIMARY_ONLY,
    tableName="gs_sales_youbi_sum",
    storeClass=WeekdaySum.WeekdaySumMaker.class,
    comment="曜日毎の集計",
    keys={"0:sys_date", "1:sys_range"},
    prefix="sys"
    )
public class WeekdaySum extends CountingRecord {

  public static class WeekdaySumMaker extends CountingStore<WeekdaySum, WeekdaySumChangeInfo> {
    public WeekdaySumMaker(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    @Override public String getDateColumn() {return "sys_date";}
    @Override public String getRangeColumn() {return "sys_range";}

    @Override
    protected WeekdaySumChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {

      {
        if (LOG.isTraceEnabled()) LOG.trace("makeupForDay "+countingDate);
      }
      deleteRange(SumRange.DAY, countingDate);
      if (progRoot == null) progRoot = new ProgressInfo();

      // TRACE, CUST_TRADEのレコードを取得する。TRACEの有効フラグはこの際無視する
      List<Object> params = new ArrayList<>();
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      where.andWhere("CTD.f_id is not null");

      // Without group by, the query yields one row. count(*) counts joined trade rows, each
      // treated as one customer.
      String sql = "select count(*), sum(ctd_sales_price)"
          +" from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
          +where;
      if (LOG.isTraceEnabled()) LOG.trace("makeupForDay "+sql);

      QueryResult qr = session.queryResult(sql, params.toArray());
      try {
        if (qr.next()) {
          Number number =  (Number)qr.getObject(0);
          // With no trades the count is zero and SQL sum returns null, so no row is written for
          // that day.
          if (number != null && number.intValue() > 0) {
            WeekdaySum record = newRecord();
            record.sys_date = countingDate;
            record.sys_customers = number.intValue();
            // The weekday comes from the counting date, so trades that fall on the next calendar
            // date within the same counting day still count toward the counting date's weekday.
            record.sys_youbi = countingDate.getDayOfWeek();
            // 集計値を保持
            record.sys_sales_price = new GsPrice(qr.getDouble(1));
            // sys_range is not assigned here, unlike in makeupForRange; the field's initial value
            // 0 is the DAY ordinal.
            record.write(null);
          }
          assert !qr.next();
        }
      } finally {
        qr.close();
      }
      return new WeekdaySumChangeInfo();
    }






    @Override
    protected void makeupForRange(
        ProgressInfo progRoot, SumRange range, EDate firstDate, EDate lastDate, WeekdaySumChangeInfo changeInfo) {
      deleteRange(range, firstDate);
      // range.ordinal()-1 selects the next smaller range: a MONTH rollup sums DAY rows and a YEAR
      // rollup sums MONTH rows, grouped by weekday.
      if (progRoot == null) progRoot = new ProgressInfo();

      // 下位から集計
      QueryResult qr = session.queryResult(
          "select sys_youbi,sum(sys_sales_price),sum(sys_customers) from gs_sales_youbi_sum where sys_range="
              +(range.ordinal()-1)+" and sys_date between ? and ?"
              +" group by sys_youbi",
              firstDate, lastDate);
      try {
        while (qr.next()) {

          WeekdaySum record = newRecord();
          // The rolled-up row is keyed by firstDate, which the column comment defines as the first
          // of the month or January 1.
          record.sys_date = firstDate;
          record.setRange(range);
          record.sys_youbi = qr.getInt(0);
          record.sys_sales_price = new GsPrice(qr.getDouble(1));
          record.sys_customers = qr.getInt(2);
          record.insert(null);

          progRoot.activity();
        }
      } finally {
        qr.close();
      }

      progRoot.done();
    }

  }

  // ---------------------------------------------------------------------------
  // Instance
  // ---------------------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(WeekdaySum.class);

  /**
   * 日付
   */
  @Column(comment="日付。月集計時その月の１日。年集計時は１月１日")
  public  EDate sys_date;

  /**
   * 集計範囲
   */
  @Column(comment="集計範囲")
  public int sys_range;
  // sys_range holds the SumRange ordinal, so reordering the enum would change the meaning of
  // stored rows.
  public SumRange getRange() {return SumRange.values()[sys_range];}
  public void setRange(SumRange range) {sys_range = range.ordinal();}

  /**
   * 集計結果の額：税込
   */
  @Column(comment="税込販売金額", type=Double.class)
  public GsPrice sys_sales_price = GsPrice.ZERO;

  /**
   * 集計の曜日
   */
  @Column(comment="曜日")
  public int sys_youbi;

  /**
   * 集計の顧客数
   */
  @Column(comment="顧客数")
  public int sys_customers;

  // ---------------------------------------------------------------------------
  // Static
  // ---------------------------------------------------------------------------

  static class WeekdaySumChangeInfo extends ChangeInfo<WeekdaySumChangeInfo> {
  };


}
