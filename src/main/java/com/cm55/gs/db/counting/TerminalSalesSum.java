/*
 * Builds daily and range sales totals per terminal in gs_sales_terminal_sum. makeupForDay clears
 * the DAY rows for a date and inserts, for each terminal, a count of valid trades and their summed
 * sales price. makeupForRange clears a range's rows at firstDate and sums the next lower range
 * between firstDate and workingDate into new rows. The returned change info carries no data, and
 * the range rebuild deletes and re-sums the rows for every terminal.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 端末ごとの集計値。
 *
 */
@Table2(tableName="gs_sales_terminal_sum",cacheMode=CacheMode.PRIMARY_ONLY,storeClass=TerminalSalesSum.TerminalSalesSumMaker.class,description="日毎・端末毎の集計値",
  indices={"0:sts_date", "1:sts_range"},prefix="sts"
)
public class TerminalSalesSum extends CountingRecord {

  private static final Logger logger = LoggerFactory.getLogger(TerminalSalesSum.class);

  public static class TerminalSalesSumMaker extends CountingStore<TerminalSalesSum,TerminalChangeInfo> {
    public TerminalSalesSumMaker(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateColumn() {return "sts_date";}
    @Override public String getRangeColumn() {return "sts_range";}

    /**
     * Gives one DAY row per terminal for countingDate. "CTD.f_id is not null" keeps only traces
     * joined to a valid trade.
     */
    @Override protected TerminalChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay "+countingDate);
      // 既存の集計値を消す
      deleteRange(SumRange.DAY, countingDate);
      if (progRoot==null) progRoot=new ProgressInfo();

      // 既存の集計値を削除
      Long[]oldIds = session.queryArray(Long.class, "select f_id from gs_sales_terminal_sum "
          + " where sts_date=? and sts_range="+SumRange.DAY.ordinal(), countingDate);
      // Removes any DAY rows still found for this date one record at a time through findById and
      // delete.
      for (Long id:oldIds) {
        TerminalSalesSum rec = findById(id);
        rec.delete(null);
      }

      // 集計し、集計テーブルに挿入する
      List<Object> params = new ArrayList<>();
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      where.andWhere("CTD.f_id is not null");

      // Grouping by trc_terminal_id turns count(trc_terminal_id) into the number of trade rows per
      // terminal, which is stored as sts_customers.
      String sql = "select "
          + "trc_terminal_id, count(trc_terminal_id), sum(ctd_sales_price)"
          + " from gs_trace TRC"
          + " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
          + where
          + " group by trc_terminal_id";
      QueryResult qr = session.queryResult(sql, params.toArray());

      try {
        while (qr.next()) {
          TerminalSalesSum rec = newRecord();
          rec.sts_date = countingDate;
          rec.setRange(SumRange.DAY);
          rec.sts_terminal_id = (Long)qr.getObject(0);
          rec.sts_customers = qr.getInt(1);
          rec.sts_sales_price = new GsPrice(qr.getDouble(2));
          rec.insert(null);
        }
      } finally {qr.close();}

      // The empty change info means the range rebuild cannot narrow its work.
      return new TerminalChangeInfo();
    }

    /**
     * The terminals argument is not read, so each call rebuilds every terminal's row for range at
     * firstDate.
     */
    @Override protected void makeupForRange(ProgressInfo progRoot, SumRange range, EDate firstDate, EDate workingDate, TerminalChangeInfo terminals) {

      // targetの合計値を削除
      deleteRange(range, firstDate);
      if (progRoot==null) progRoot=new ProgressInfo();

      // Reads rows at the ordinal just below range. Example: range ordinal 2 sums rows stored with
      // sts_range=1 dated from firstDate to workingDate.
      QueryResult qr = session.queryResult("select sts_terminal_id,"+"sum(sts_sales_price),sum(sts_customers)"
        + " from gs_sales_terminal_sum"
        + " where sts_range"
          +"="+(range.ordinal()-1)
          + " and sts_date between ? and ?"
        + " group by sts_terminal_id",
        firstDate, workingDate);
      try {
        while (true) {
          if (!qr.next()) break;

          TerminalSalesSum rec = newRecord();
          rec.sts_date = firstDate;
          rec.setRange(range);
          rec.sts_terminal_id = (Long)qr.getObject(0);
          rec.sts_sales_price = new GsPrice(qr.getDouble(1));
          rec.sts_customers = qr.getInt(2);
          rec.insert(null);
          progRoot.activity();
        }
      } finally {qr.close();}
      progRoot.done();
    }
  }

  static class TerminalChangeInfo extends ChangeInfo<TerminalChangeInfo> {
  }

  /** 日付。月集計時その月の１日。年集計時は１月１日 */
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate sts_date;

  /** 集計範囲 */
  @Column(description="集計範囲")
  public int sts_range;

  // Inverse of setRange: maps the stored ordinal back to its SumRange constant.
  public SumRange getRange() {return SumRange.values()[sts_range];}
  public void setRange(SumRange range) {
    sts_range = range.ordinal();
  }

  /** 税込販売金額 */
  @Column(description="税込販売金額", type=Double.class)
  public GsPrice sts_sales_price = GsPrice.ZERO;

  /** 端末。TerminalのID */
  @Column(foreignClass=Terminal.class, description="端末")
  public Long sts_terminal_id;

  /**
   * 客数
   */
  @Column(description="客数")
  public int sts_customers;


  // Looks up the Terminal through the record's session by the stored id.
  public Terminal getTerminal() {
    return getSession().getById(sts_terminal_id);
  }

}
