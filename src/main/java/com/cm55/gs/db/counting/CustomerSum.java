/*
 * Builds and maintains per-customer sales totals in gs_sales_customer_sum, with one row per
 * customer, date and SumRange. CustomerSumStore.makeupForDay clears a day's rows, rebuilds them
 * from valid customer trades, and returns the set of customer ids it wrote. makeupForRange then
 * rebuilds a coarser range by summing the stored rows of the next-lower range, limited to those
 * customers when change info is given. replaceCustomer folds one customer's rows into another
 * customer's rows under a savepoint.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 取引情報より、顧客ごとの売上情報を算出する
 */
@Table2(
  strategy=CacheMode.PRIMARY_ONLY,
  tableName="gs_sales_customer_sum", entityType=CustomerSum.CustomerSumStore.class,
  schema="顧客ごとの売上",
  uniqueKeys={
      "0:scs_date", "1:scs_range"
  },
  sequence="scs"
)
public class CustomerSum extends CountingRecord {

  // Carries the customer ids touched by a day rebuild to the range rebuilds. merge unions the ids
  // so several days' changes can drive one rebuild, and the set may hold null for trades without a
  // customer.
  static class CustomerChangeInfo extends ChangeInfo<CustomerChangeInfo> {
    Set<Long>customerIds = new HashSet<>();
    @Override
    protected void merge(CustomerChangeInfo info) {
      customerIds.addAll(info.customerIds);
    }
  }

  /**
   * 顧客ごとの売上情報を取得するオブジェクト
   */
  public static class CustomerSumStore extends CountingStore<CustomerSum, CustomerChangeInfo> {

    public CustomerSumStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateColumn() {
      return "scs_date";
    }

    @Override
    public String getRangeColumn() {
      return "scs_range";
    }

    @Override
    protected CustomerChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay " + countingDate);
      // Existing DAY rows for the date are removed first, so rerunning a day replaces its totals
      // instead of duplicating them.
      deleteRange(SumRange.DAY, countingDate);
      // A null progress sink is replaced by a throwaway one, so the activity and done calls below
      // need no null checks.
      if (progRoot == null) progRoot = new ProgressInfo();
      CustomerChangeInfo changeInfo = new CustomerChangeInfo();

      List<Object>params = new ArrayList<>();

      // Keeps traces on the counting date, valid trades, and traces that actually joined a trade
      // row. TraceDateCondition appends its bind values to params, and the left outer join would
      // otherwise yield rows with a null CTD.f_id.
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      where.andWhere("CTD.f_id is not null");

      // One result row per customer, holding the summed sales price and the number of trade rows;
      // trades with no customer group under a null ctd_customer_id.
      String sql =
        "select ctd_customer_id, sum(ctd_sales_price),count(*) from gs_trace TRC" +
        " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id" +
        where +
        " group by ctd_customer_id";

      if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
      QueryResult qr = session.queryResult(sql, params.toArray());
      try {
        while(qr.next()) {
          // May be null for the no-customer group; that group is still stored and recorded in
          // changeInfo.
          Long customerId = (Long)qr.getObject(0);
          GsPrice salesPrice = new GsPrice(qr.getDouble(1));
          int tradeCount = qr.getInt(2);

          CustomerSum record = newRecord();
          record.scs_date = countingDate;
          record.setRange(SumRange.DAY);
          record.scs_customer_id = customerId;
          record.scs_sales_price = salesPrice;
          record.scs_trade_count = tradeCount;

          record.insert(null);
          progRoot.activity();

          // Every inserted customer is recorded, so range rebuilds know exactly whose aggregates
          // are stale.
          changeInfo.customerIds.add(customerId);
        }
      } finally {
        qr.close();
      }
      progRoot.done();
      return changeInfo;
    }

    @Override
    protected void makeupForRange(
      ProgressInfo progRoot,
      SumRange range,
      EDate firstDate, EDate lastDate,
      CustomerChangeInfo changeInfo
    ) {
      // Without change info the whole period starting at firstDate is rebuilt. With it, only the
      // changed customers' rows are removed, and other customers' rows stay in place.
      if (changeInfo == null) deleteRange(range, firstDate);
      else {

        deleteRecords(
          range, firstDate,
          "scs_customer_id in ([)", changeInfo.customerIds.toArray(new Long[0])
        );

        // A null inside the in-list does not match rows whose column is null in SQL, so those rows
        // need their own delete.
        if (changeInfo.customerIds.contains(null)) {
          deleteRecords(range, firstDate, "scs_customer_id is null", null);
        }
      }
      if (progRoot == null) progRoot = new ProgressInfo();

      Session.Where where = new Session.Where();
      where.andWhere("scs_range="+(range.ordinal()-1));
      where.andWhere("scs_date between ? and ?");

      // Sums the rows stored for the range whose ordinal is one below range, between firstDate and
      // lastDate inclusive, into one total per customer. For example, lower rows of 100, 200 and
      // 50 with 1, 2 and 1 trades become one row of 350 with 4 trades.
      QueryResult qr = session.queryResult(
        "select scs_customer_id,sum(scs_sales_price),sum(scs_trade_count) from gs_sales_customer_sum"+
        " where scs_range="+(range.ordinal()-1)+
        " and scs_date between ? and ?"+
        " group by scs_customer_id",
        firstDate, lastDate
      );

      try {
        while(qr.next()) {
          Long customerId = (Long)qr.getObject(0);
          // With change info, unchanged customers are skipped: their rows were not deleted above,
          // so inserting them again would duplicate them.
          if (changeInfo != null && !changeInfo.customerIds.contains(customerId)) continue;

          GsPrice salesPrice = new GsPrice(qr.getDouble(1));
          int tradeCount = qr.getInt(2);

          CustomerSum record= newRecord();
          // The range row is dated by the period's first date, as the column comment describes
          // (first of the month, or first of January).
          record.scs_date = firstDate;
          record.setRange(range);
          record.scs_customer_id = customerId;
          record.scs_sales_price = salesPrice;
          record.scs_trade_count = tradeCount;

          record.insert(null);
          progRoot.activity();
        }
      } finally {
        qr.close();
      }

      progRoot.done();
    }

    /**
     * 指定srcCustomerId について、dstCustomerIdへ成り代わる
     */
    public void replaceCustomer(ProgressInfo progRoot, Long srcCustomerId, Long dstCustomerId) {
      if (logger.isTraceEnabled()) logger.trace("replaceCustomer " + srcCustomerId + " to " + dstCustomerId);
      if (progRoot == null) progRoot = new ProgressInfo();

      // The work runs inside a savepoint. commit is reached only after every row is handled, and
      // the rollback in finally covers any exception thrown before that point.
      Transaction savept = session.setSavePoint();
      try {
        CustomerSum[] records = getWhere(null, "scs_customer_id="+srcCustomerId);
        // A child counter sized to the number of source rows is advanced once per row.
        ProgressInfo progCounter = progRoot.addChild(null, records.length);

        for (CustomerSum srcRec: records) {
          progCounter.done();

          if (logger.isTraceEnabled()) logger.trace(
            "Processing srcRec " + srcRec.scs_date + ", " +  srcRec.scs_range + ", " +  srcRec.scs_trade_count + ", " + srcRec.scs_sales_price);

          CustomerSum dstRec = findOne(
            "scs_customer_id="+dstCustomerId +" and scs_date=? and scs_range="+srcRec.scs_range,
            new Object[] { srcRec.scs_date }
          );

          if (dstRec != null) {
            if (logger.isTraceEnabled()) logger.trace(
              "dstRec exists " + dstRec.scs_date + ", " +  dstRec.scs_range + ", " +  dstRec.scs_trade_count + ", " + dstRec.scs_sales_price);

            // Example: a destination of 1000 over 3 trades plus a source of 500 over 2 trades
            // becomes 1500 over 5. The source row is then deleted so the amount is not counted
            // twice.
            dstRec.scs_sales_price = dstRec.scs_sales_price.add(srcRec.scs_sales_price);
            dstRec.scs_trade_count += srcRec.scs_trade_count;
            dstRec.write(null);

            srcRec.delete(null);

            if (logger.isTraceEnabled()) logger.trace(
              "Result dstRec " + dstRec.scs_date + ", " +  dstRec.scs_range + ", " +  dstRec.scs_trade_count + ", " + dstRec.scs_sales_price);

          } else {
            if (logger.isTraceEnabled()) logger.trace("dstRec none");

            // No destination row exists for this date and range, so reassigning the source row
            // moves its totals unchanged.
            srcRec.scs_customer_id = dstCustomerId;
            srcRec.write(null);
          }
        }

        savept.commit();
        progRoot.done();
      } finally {
        savept.rollback();
      }
    }

  }

  private static final Logger logger = LoggerFactory.getLogger(CustomerSum.class);

  /**
   * 集計日付。月集計時、その月の１日、年集計時は１月１日
   */
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate scs_date;

  /**
   * 集計範囲
   */
  @Column(description="集計範囲")
  public int scs_range;

  // Converts the stored ordinal back through SumRange.values(), so stored rows depend on the
  // enum's declaration order.
  public SumRange getRange() { return SumRange.values()[scs_range]; }
  public void setRange(SumRange range) {
    this.scs_range = range.ordinal();
  }

  /**
   * 売上金額（税込）
   */
  @Column(description="税込販売金額", type=Double.class)
  public GsPrice scs_sales_price = GsPrice.ZERO;

  // Null for the totals of trades that had no customer.
  @Column(description="顧客ＩＤ", refersTo=Customer.class, useReference=true, nullable=true)
  public Long scs_customer_id;

  /**
   * 取引回数
   */
  @Column(description="取引回数")
  public int scs_trade_count;

  // Returns null when the row has no customer; otherwise it looks the customer up through the
  // session's related Customer store.
  public Customer getCustomer() {
    if (scs_customer_id == null) return null;
    Customer.CustomerStore store = (Customer.CustomerStore)getSession().getRelated(Customer.class);
    return store.findById(scs_customer_id);
  }

  @Override
  public String toString() {
    Customer customer = getCustomer();
    // A missing customer prints as "null" in the first field.
    return (customer == null ? null : customer.getName())+","+scs_date+","+getRange()+","+scs_sales_price;
  }

}
