/*
 * Builds per-hour sales totals: one row per clock hour for each counting day, and per-hour sums
 * over months and years rolled up from those rows. HourlySumMaker is the store named in @Table2.
 * Its makeupForDay scans one counting day's trades, and its makeupForRange sums rows of the next
 * lower SumRange. Each makeup calls deleteRange for its range and date before writing new rows.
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
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table2(
    cacheMode=CacheMode.PRIMARY_ONLY,
    tableName="gs_sales_hour_sum",
    storeClass=HourlySum.HourlySumMaker.class,
    comment="日毎・時間帯毎の集計",
    keys={"0:shs_date", "1:shs_range"},
    prefix="shs"
    )
public class HourlySum extends CountingRecord {

  public static class HourlySumMaker extends CountingStore<HourlySum, HourlySumChangeInfo> {
    public HourlySumMaker(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    @Override public String getDateColumn() {return "shs_date";}
    @Override public String getRangeColumn() {return "shs_range";}

    @Override
    protected HourlySumChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {

      {
        if (LOG.isTraceEnabled()) LOG.trace("makeupForDay "+countingDate);
      }
      deleteRange(SumRange.DAY, countingDate);
      if (progRoot == null) progRoot = new ProgressInfo();

      // TRACE, CUST_TRADEのレコードを取得する。TRACEの有効フラグはこの際無視する
      Map<Integer, HourlySum> recordMap = new HashMap<>();
      List<Object> params = new ArrayList<>();
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      where.andWhere("CTD.f_id is not null");

      String sql = "select trc_time,ctd_sales_price"
          +" from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
          +where;
      QueryResult qr = session.queryResult(sql, params.toArray());
      try {
        while (qr.next()) {
          // 自分の属する時間帯を得る
          ETime time = (ETime)qr.getObject(0);
          // Rows are bucketed by the clock hour of the trace time. A counting day covers each
          // clock hour at most once, so with a 05:00 boundary, hours 5 to 23 of the first date and
          // 0 to 4 of the next land in distinct buckets.
          int hour = time.getHour();

          HourlySum record = recordMap.get(hour);
          if (record == null) {
            record = newRecord();
            record.shs_date = countingDate;
            record.shs_hour = hour;
            record.setRange(SumRange.DAY);
            recordMap.put(hour, record);
          }

          // 集計値を保持
          record.shs_sales_price = record.shs_sales_price.add(qr.getDouble(1));
          // Each joined trade row counts as one customer.
          record.shs_customers++;
        }
      } finally {
        qr.close();
      }

      // キャッシュのHourlySumを永続化
      for (HourlySum record: recordMap.values()) {
        // Totals are written only after the scan completes; hours without trades get no row.
        record.write(null);
      }
      return new HourlySumChangeInfo();
    }

    @Override
    protected void makeupForRange(
        ProgressInfo progRoot, SumRange range, EDate firstDate, EDate lastDate, HourlySumChangeInfo changeInfo) {
      deleteRange(range, firstDate);
      // range.ordinal()-1 selects the next smaller range and relies on the DAY, MONTH, YEAR order:
      // a MONTH rollup reads DAY rows, and a YEAR rollup reads MONTH rows.
      if (progRoot == null) progRoot = new ProgressInfo();

      // 下位から集計
      QueryResult qr = session.queryResult(
          "select shs_hour,sum(shs_sales_price),sum(shs_customers) from gs_sales_hour_sum where shs_range="
              +(range.ordinal()-1)+" and shs_date between ? and ?"
              +" group by shs_hour",
              firstDate, lastDate);
      try {
        while (qr.next()) {

          HourlySum record = newRecord();
          // The rolled-up row is keyed by firstDate, which the column comment defines as the first
          // of the month or January 1.
          record.shs_date = firstDate;
          record.setRange(range);
          record.shs_hour = qr.getInt(0);
          record.shs_sales_price = new GsPrice(qr.getDouble(1));
          record.shs_customers = qr.getInt(2);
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

  private static final Logger LOG = LoggerFactory.getLogger(HourlySum.class);

  /**
   * 日付
   */
  @Column(comment="日付。月集計時その月の１日。年集計時は１月１日")
  public  EDate shs_date;

  /**
   * 集計範囲
   */
  @Column(comment="集計範囲")
  public int shs_range;
  // shs_range holds the SumRange ordinal, so reordering the enum would change the meaning of
  // stored rows.
  public SumRange getRange() {return SumRange.values()[shs_range];}
  public void setRange(SumRange range) {shs_range = range.ordinal();}

  /**
   * 集計結果の額：税込
   */
  @Column(comment="税込販売金額", type=Double.class)
  public GsPrice shs_sales_price = GsPrice.ZERO;

  /**
   * 集計の時間帯
   */
  @Column(comment="時間帯")
  public int shs_hour;

  /**
   * 集計の顧客数
   */
  @Column(comment="顧客数")
  public int shs_customers;

  // ---------------------------------------------------------------------------
  // Static
  // ---------------------------------------------------------------------------

  static class HourlySumChangeInfo extends ChangeInfo<HourlySumChangeInfo> {
  };


}
