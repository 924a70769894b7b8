/*
 * Record of sales totals per staff member and sales category, stored in gs_sales_staff_sum, with
 * the store that rebuilds those rows. The store's day step sums valid customer trades joined to
 * the trace rows of one counting date and writes one DAY row per staff and category pair. The
 * month and year steps sum the rows of the next smaller range inside the period into rows dated on
 * the period's first day. StaffChangeInfo declares no members of its own.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * スタッフ毎の売上
 *
 */
@Table2(table="gs_sales_staff_sum", store=SalesStaffSum.SalesStaffSumStore.class, 
  cache=CacheMode.PRIMARY_ONLY, description="スタッフ・販売区分別の売上集計", prefix="sss")
public class SalesStaffSum extends CountingRecord {

  public static class SalesStaffSumStore extends CountingStore<SalesStaffSum, StaffChangeInfo> {

    public SalesStaffSumStore(Session session, TableMapping mapping) { super(session, mapping); }
    @Override public String getDateColumn() { return "sss_date"; }
    @Override public String getRangeColumn() { return "sss_range"; }

    @Override
    protected StaffChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {
      if (log.isTraceEnabled()) log.trace("makeupForDay "+countingDate);
      // Removes the existing day rows first, so running this again replaces them rather than
      // adding duplicates.
      deleteRange(SumRange.DAY, countingDate);
      if (progRoot == null) progRoot = new ProgressInfo();

      List<Object> params = new ArrayList<Object>();
      // The counting-day condition fills params with its bound values, and these are passed to the
      // query below in the same order.
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      // gs_cust_tradeとのjoinは実際に取引が存在する場合にのみ有効とする
      where.andWhere("CTD.f_id is not null");
      // The left join, together with the CTD.f_id is not null condition, keeps only traces that
      // have a trade. count(*) therefore counts joined trade rows per staff and category, and it
      // is stored as sss_customers.
      String sql = "select trc_staff_id,ctd_category_id,sum(ctd_sales_price),count(*)"+
      " from gs_trace TRC left outer join gs_cust_trade CTD"+
      " on TRC.f_id=ctd_trace_id"+where+
      " group by trc_staff_id, ctd_category_id";
      QueryResult qr = session.queryResult(sql, params.toArray());
      try {
        while(qr.next()) {
          SalesStaffSum record = newRecord();
          record.sss_date = countingDate;
          record.setRange(SumRange.DAY);
          record.sss_staff_id = (Long)qr.getObject(0);
          record.sss_category_id = (Long)qr.getObject(1);
          // The summed price comes back as a double and is wrapped in GsPrice.
          record.sss_sales_price = new GsPrice(qr.getDouble(2));
          record.sss_customers = qr.getInt(3);
          record.insert(null);
        }
      } finally { qr.close();}
      // Returns a fresh StaffChangeInfo; the month and year steps read the summary rows instead of
      // this object.
      return new StaffChangeInfo();
    }

    @Override
    protected void makeupForRange(ProgressInfo progRoot, SumRange range, EDate firstDate, EDate lastDate, StaffChangeInfo changeInfo) {
      // Month and year rows are stored on the period's first day, so that is the date to clear.
      deleteRange(range, firstDate);
      if (progRoot == null) progRoot = new ProgressInfo();

      // スタッフ別、販売区分別に取る
      // 一つ下の集計範囲(月集計なら日、年集計なら月)のレコードを合計する
      String sql="select sss_staff_id,sss_category_id,sum(sss_sales_price),sum(sss_customers)"+
      " from gs_sales_staff_sum"+
      " where sss_range="+(range.ordinal()-1)+
      " and sss_date between ? and ?"+
      " group by sss_staff_id,sss_category_id";

      // Both dates are bound into the inclusive between. Month rows are dated day 1, so a year
      // query from January 1 to December 31 picks up all twelve month rows.
      QueryResult qr = session.queryResult(sql, firstDate, lastDate);
      try {
        while (qr.next()) {
          SalesStaffSum rec = newRecord();
          rec.sss_date = firstDate;
          rec.setRange(range);
          rec.sss_staff_id = (Long)qr.getObject(0);
          rec.sss_category_id = (Long) qr.getObject(1);
          rec.sss_sales_price = new GsPrice(qr.getDouble(2));
          rec.sss_customers = qr.getInt(3);
          rec.insert(null);
          // Reports one unit of activity for each summary row written.
          progRoot.activity();
        }
      } finally {
        qr.close();
      }
      progRoot.done();

    }
    private class StaffCategoryKey extends Pair<Long, Long> {
      private StaffCategoryKey(Long staff, Long category) { super(staff, category); }
    }
  }

  private static final Logger log = LoggerFactory.getLogger(SalesStaffSum.class);

  @Column(description="日付。月集計時その月の１日。年集計時は１月１日") public EDate sss_date;
  @Column(description="集計範囲") public int sss_range;
  /**
   * sss_range stores the SumRange ordinal, and getRange maps it back by position in values().
   */
  public SumRange getRange() { return SumRange.values()[sss_range]; }
  public void setRange(SumRange range) { sss_range = range.ordinal(); }

  /**
   * Starts at zero so a new record never holds a null price.
   */
  @Column(description="税込販売金額", type=Double.class) public GsPrice sss_sales_price=GsPrice.ZERO;
  @Column(reference=Staff.class, description="スタッフ") public Long sss_staff_id;
  @Column(reference=SalesCategory.class, description="販売区分") public Long sss_category_id;
  /**
   * At day level this is the number of joined trade rows; at month and year level it is the sum of
   * the lower-level counts.
   */
  @Column(description="のべ客数") public int sss_customers;

  /**
   * Looks the staff record up by sss_staff_id through the session's Staff store on each call.
   */
  public Staff getStaff() {
    Staff.StaffStore store=(Staff.StaffStore)getSession().getStore(Staff.class);
    return store.findById(sss_staff_id);
  }

  /**
   * Looks the category up by sss_category_id through the session's SalesCategory store on each
   * call.
   */
  public SalesCategory getCategory() {
    SalesCategory.SalesCategoryStore store=(SalesCategory.SalesCategoryStore)getSession().getStore(SalesCategory.class);
    return store.findById(sss_category_id);
  }

  static class StaffChangeInfo extends com.cm55.gs.db.counting.ChangeInfo<StaffChangeInfo> {


  }

}
