/*
 * Maintains per-goods sales totals broken down by day of week and hour, stored for each date at
 * several SumRange levels, and reads them back as maps or per-period arrays. SumMaker's
 * makeupForDay builds DAY rows from sold and returned goods lines. makeupForRange builds each
 * higher range by summing the rows of the range whose ordinal is one lower, so ranges must be
 * built in ascending order. ChangeInfo carries the goods ids touched on a day, so a range rebuild
 * can limit its delete and re-sum to those goods. The getters sum stored rows of one range over a
 * date span and return zero-filled GoodsSum values.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品別集計。
 */
@Table2(comment = "商品ごとの売上個数、金額", prefix = "sgd", tableName = "gs_sales_goods_detail_sum", storeClass = SalesGoodsDetailSum.SumMaker.class, indices= {"0:sgd_date","1:sgd_range", "2:sgd_hour", "3:sgd_youbi"}, cacheMode = CacheMode.PRIMARY_ONLY)
public class SalesGoodsDetailSum extends CountingRecord {

  // Builds the summary rows for a day or a longer range and reads them back as totals.
  public static class SumMaker extends CountingStore<SalesGoodsDetailSum, ChangeInfo> {

    public SumMaker(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateColumn() {
      return "sgd_date";
    }

    @Override
    public String getRangeColumn() {
      return "sgd_range";
    }

    @Override
    protected ChangeInfo makeupForDay(final ProgressInfo progRoot0, EDate date) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay " + date);
      // Existing DAY rows for this date are removed first, so rerunning the day replaces its
      // totals rather than adding to them.
      deleteRange(SumRange.DAY, date);
      ChangeInfo changeInfo = new ChangeInfo();

      ProgressInfo progRoot = progRoot0;
      // A null progress is replaced by a local one, so activity and done can be called
      // unconditionally.
      if (progRoot == null) progRoot = new ProgressInfo();

      // Rows from both queries accumulate here, one record per day of week, hour and goods; only
      // these records are written at the end.
      Map<DayHourGoodsKey, SalesGoodsDetailSum> recordMap = new HashMap<>();

      {
        List<Object> param = new ArrayList<>();
        Session.Where where = new Session.Where();
        where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", param));
        where.andWhere("ctd_valid=1");
        where.andWhere("CTG.f_id is not null");
        // Sums each goods line within one trade and trace time, with amounts as unit price times
        // quantity; the not-null check on CTG drops trades that the outer join left without goods
        // lines. Each result row stands for one trade buying one goods item at one time, which is
        // why customers is incremented once per row.
        String sql = "select "
            + " ctg_goods_id, sum(ctg_quantity), sum(ctg_real_price * ctg_quantity), sum(ctg_cost_price * ctg_quantity), sum(ctg_gross_profit * ctg_quantity), trc_time"
            + " from gs_trace TRC" + " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
            + " left outer join gs_cust_trade_goods CTG on CTD.f_id=ctg_cust_trade_id" + where + " group by CTD.f_id, ctg_goods_id, trc_time";
        QueryResult qr = session.queryResult(sql, param.toArray());
        try {
          while (qr.next()) {
            Long goodsId = (Long) qr.getObject(0);
            GsQuantity quantity = new GsQuantity(qr.getDouble(1));
            GsPrice salesPrice = new GsPrice(qr.getDouble(2));
            GsPrice costPrice = new GsPrice(qr.getDouble(3));
            GsPrice grossProfit = new GsPrice(qr.getDouble(4));
            ETime time = qr.getTime(5);

            // Rows are keyed by the date's day of week and the trade's hour, so trades of the same
            // goods in the same hour merge; for example, two trades at 10:05 and 10:40 add into
            // one record with customers 2.
            DayHourGoodsKey key = new DayHourGoodsKey(date.getDayOfWeek(), time.getHour(), goodsId);

            // 合計レコードを取り出し、無ければ作って、結果に加える。
            SalesGoodsDetailSum record = recordMap.get(key);
            if (record == null) {
              // A new record starts with zero totals from the field initializers before any
              // amounts are added.
              record = newRecord();
              record.sgd_date = date;
              record.sgd_goods_id = goodsId;
              record.setRange(SumRange.DAY);
              record.sgd_youbi = key.getYoubi();
              record.sgd_hour = key.getHour();
              recordMap.put(key, record);
            }
            record.sgd_quantity = record.sgd_quantity.add(quantity);
            record.sgd_sales_price = record.sgd_sales_price.add(salesPrice);
            record.sgd_cost_price = record.sgd_cost_price.add(costPrice);
            record.sgd_gross_profit = record.sgd_gross_profit.add(grossProfit);
            record.sgd_customers++;

            // Collected ids let makeupForRange rebuild only the goods that changed on this day.
            changeInfo.changedGoodsIds.add(goodsId);
            progRoot.activity();
          }
        } finally {
          qr.close();
        }
      }
      // リターングッズ
      {
        List<Object> param = new ArrayList<>();
        Session.Where where = new Session.Where();
        where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", param));
        where.andWhere("ctd_valid=1");
        // Returned quantities are joined back to the sold goods line for its prices and to the
        // trace for its date and time, then subtracted from the same keyed records.
        QueryResult qr =
            session.queryResult("select " + " ctg_goods_id, sum(crg_quantity), sum(ctg_real_price * crg_quantity), sum(ctg_cost_price * crg_quantity), sum(ctg_gross_profit * crg_quantity), trc_time"
                + " from gs_cust_return_goods CRG"
                + " left outer join gs_cust_trade_goods CTG on CTG.f_id=crg_cust_trade_goods_id"
                + " left outer join gs_cust_trade CTD on CTD.f_id=crg_cust_trade_id"
                + " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id" + where + " group by CTD.f_id, ctg_goods_id, trc_time", param.toArray());
        try {
          while (qr.next()) {
            Long goodsId = (Long) qr.getObject(0);
            GsQuantity quantity = new GsQuantity(qr.getDouble(1));
            GsPrice salesPrice = new GsPrice(qr.getDouble(2));
            GsPrice costPrice = new GsPrice(qr.getDouble(3));
            GsPrice grossProfit = new GsPrice(qr.getDouble(4));
            ETime time = qr.getTime(5);

            DayHourGoodsKey key = new DayHourGoodsKey(date.getDayOfWeek(), time.getHour(), goodsId);
            // 合計レコードを取り出し、無ければ作って、結果に加える。
            SalesGoodsDetailSum record = recordMap.get(key);
            if (record == null) {
              record = newRecord();
              record.sgd_date = date;
              record.sgd_goods_id = goodsId;
              record.setRange(SumRange.DAY);
              record.sgd_youbi = key.getYoubi();
              record.sgd_hour = key.getHour();
              recordMap.put(key, record);
            }
            // Subtraction can create a record that holds only returns, which then carries negative
            // totals.
            record.sgd_quantity = record.sgd_quantity.subtract(quantity);
            record.sgd_sales_price = record.sgd_sales_price.subtract(salesPrice);
            record.sgd_cost_price = record.sgd_cost_price.subtract(costPrice);
            record.sgd_gross_profit = record.sgd_gross_profit.subtract(grossProfit);
            record.sgd_customers++;

            changeInfo.changedGoodsIds.add(goodsId);
            progRoot.activity();
          }
        } finally {
          qr.close();
        }
      }
      // Records are written only after both queries, so each row is saved with its net totals.
      for (SalesGoodsDetailSum record: recordMap.values()) record.write(null);
      progRoot.done();
      return changeInfo;
    }
    
    
    @Override
    protected void makeupForRange(ProgressInfo progRoot, final SumRange range, final EDate firstDate, final EDate lastDate, ChangeInfo changeInfo) {
      if (logger.isTraceEnabled()) logger.trace("makeupForRange " + range + "," + firstDate + "," + lastDate);
      if (progRoot == null) progRoot = new ProgressInfo();
      final ProgressInfo finalProgRoot = progRoot;

      // Without change information, all rows of this range at firstDate are deleted; otherwise
      // only the rows of the changed goods are deleted.
      if (changeInfo == null) {
        if (logger.isTraceEnabled()) logger.trace("delete all");
        deleteRange(range, firstDate);
      } else {
        Long goodsIds[] = changeInfo.changedGoodsIds.toArray(new Long[0]);
        if (logger.isTraceEnabled()) logger.trace("delete " + goodsIds.length);
        deleteRecords(range, firstDate, "sgd_goods_id in ([)", goodsIds);
      }
      
      // Source rows are those of the next lower range dated from firstDate to lastDate; for
      // example, a range of ordinal 2 reads the rows with sgd_range 1.
      Session.Where where = new Session.Where();
      where.andWhere("sgd_range=" + (range.ordinal()-1));
      where.andWhere("sgd_date between ? and ?");
      Object[] targetParam = null;
      if (changeInfo != null) {
        where.andWhere("sgd_goods_id in ([)");
        targetParam = changeInfo.changedGoodsIds.toArray(new Long[0]);
        // An empty id set is replaced by a single 0, so the in-list parameter is never empty.
        if (targetParam.length == 0) targetParam = new Object[] {0};
        if (logger.isTraceEnabled()) logger.trace("targetParam:" + targetParam.length);
      }
      
      // Grouping by day of week, hour and goods keeps the breakdown of the source rows while
      // summing across dates; customers is summed as well.
      String sql = 
        "select sgd_goods_id,"
        + "sum(sgd_quantity),"
        + "sum(sgd_sales_price),"
        + "sum(sgd_cost_price),"
        + "sum(sgd_customers), "
        + "sum(sgd_gross_profit), "
        + "sgd_youbi, sgd_hour from gs_sales_goods_detail_sum"
        + where
        + " group by sgd_youbi, sgd_hour, sgd_goods_id";
      if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
      // Parameters follow placeholder order: the two dates, then the goods id array for the
      // in-list.
      session.queryAsync(null,
          sql,

          new Object[] {
              firstDate,
              lastDate,
              targetParam
              },
          new QueryResult.RowCallback() {
            @Override
            public void onRow(QueryResult qr) {
              finalProgRoot.activity();
              Long goodsId = (Long) qr.getObject(0);
              GsQuantity quantity = new GsQuantity(qr.getDouble(1));
              GsPrice salesPrice = new GsPrice(qr.getDouble(2));
              GsPrice costPrice = new GsPrice(qr.getDouble(3));
              int customers = qr.getInt(4);
              GsPrice grossProfit = new GsPrice(qr.getDouble(5));
              int youbi = qr.getInt(6);
              int hour = qr.getInt(7);

              // Each grouped row becomes one new record dated firstDate at the target range;
              // insert is used because the matching rows were deleted above.
              SalesGoodsDetailSum record = newRecord();
              record.sgd_date = firstDate;
              record.setRange(range);
              record.sgd_goods_id = goodsId;
              record.sgd_quantity = quantity;
              record.sgd_sales_price = salesPrice;
              record.sgd_cost_price = costPrice;
              record.sgd_customers = customers;
              record.sgd_gross_profit = grossProfit;
              record.sgd_youbi = youbi;
              record.sgd_hour = hour;
              record.insert(null);
            }
          });
      progRoot.done();
    }
    
    /**
     * 商品別の集計データをMap形式で取得する。
     */
    public Map<Long, GoodsSum> getSumMap(Set<Long> goodsIds, SumSpan sumSpan) {
      final Map<Long, GoodsSum> sumMap = new HashMap<>();
      // The span ends today, and rows are read at the range held by sumSpan.
      DateSpan dateSpan = sumSpan.spanEndingAt(new EDate());
      // Rows are grouped by goods only, so the hour and day-of-week breakdown is summed away;
      // goods without rows are absent from the map.
      session.queryAsync(null,
          "select sgd_goods_id,sum(sgd_sales_price),sum(sgd_quantity),sum(sgd_cost_price),sum(sgd_customers), sum(sgd_gross_profit) "
              + "from gs_sales_goods_detail_sum "
              + "where sgd_date between ? and ? and sgd_goods_id in ([) and sgd_range=" + sumSpan.range.ordinal() + " group by sgd_goods_id",

          new Object[] {dateSpan.getStart(), dateSpan.getEnd(), goodsIds.toArray(new Long[0])},
          new QueryResult.RowCallback() {
            @Override
            public void onRow(QueryResult qr) {
              Long goodsId = (Long) qr.getObject(0);
              GoodsSum sum = new GoodsSum(new GsPrice(qr.getDouble(1)), new GsQuantity(qr.getDouble(2)), new GsPrice(qr.getDouble(3)), qr.getInt(4), new GsPrice(qr.getDouble(5)));
              sumMap.put(goodsId, sum);
            }
          });
      return sumMap;
    }

    public Map<Long, GoodsSum> getSumMapForSpan(ProgressInfo progRoot, Set<Long> goodsIds, CountingSpan countingSpan) {
      // A null span yields an empty map without querying.
      if (countingSpan == null) return new HashMap<>();
      SumRange range = countingSpan.getRange();
      DateSpan dateSpan = countingSpan.toDateSpan();
      return getSumMapForRange(progRoot, goodsIds, range, dateSpan);
    }
    
    /**
     * 指定した集計範囲と期間における商品別の集計データをMap形式で取得する。
     */
    public Map<Long, GoodsSum> getSumMapForRange(ProgressInfo progRoot, Set<Long> goodsIds, SumRange range, DateSpan dateSpan) {
      if (progRoot == null) progRoot = new ProgressInfo();
      final Map<Long, GoodsSum> sumMap = new HashMap<>();
      if (logger.isTraceEnabled()) logger.trace("getSumMap " + goodsIds.size() + ", " + range + ", " + dateSpan);
      // Same query as getSumMap, but for an explicit range and span, with progress reported
      // through progRoot.
      session.queryAsync(progRoot,
          "select sgd_goods_id,sum(sgd_sales_price),sum(sgd_quantity),sum(sgd_cost_price),sum(sgd_customers), sum(sgd_gross_profit) "
              + "from gs_sales_goods_detail_sum "
              + "where sgd_date between ? and ? and sgd_goods_id in ([) and sgd_range=" + range.ordinal() + " group by sgd_goods_id",
          new Object[] {dateSpan.getStart(), dateSpan.getEnd(), goodsIds.toArray(new Long[0])},
          new QueryResult.RowCallback() {
            @Override
            public void onRow(QueryResult qr) {
              Long goodsId = (Long) qr.getObject(0);
              GoodsSum sum = new GoodsSum(new GsPrice(qr.getDouble(1)), new GsQuantity(qr.getDouble(2)), new GsPrice(qr.getDouble(3)), qr.getInt(4), new GsPrice(qr.getDouble(5)));
              sumMap.put(goodsId, sum);
            }
          });
      progRoot.done();

      return sumMap;
    }

    /**
     * 期間内の日付ごとの集計データを配列で得る。goodsIdsを指定した場合はその商品だけを集計する。
     */
    public GoodsSum[] getSumArray(ProgressInfo progRoot, Set<Long> goodsIds, final SumRange range, final DateSpan dateSpan) {
      // One slot per period from the span start through its end: the period index of the span end
      // plus one.
      final GoodsSum[] result = new GoodsSum[CountingRecord.countPeriods(range, dateSpan, dateSpan.getEnd()) + 1];

      if (progRoot == null) progRoot = new ProgressInfo();
      
      Session.Where where = new Session.Where();
      where.andWhere("sgd_date between ? and ?");
      where.andWhere("sgd_range=" + range.ordinal());
      Long[] targetParam = null;
      // With null goodsIds the in-list is omitted and all goods are summed; targetParam then stays
      // null.
      if (goodsIds != null) {
        where.andWhere("sgd_goods_id in ([)");
        targetParam = goodsIds.toArray(new Long[0]);
      }
      
      String sql = 
          "select sgd_date,"
              + "sum(sgd_sales_price),"
              + "sum(sgd_quantity),"
              + "sum(sgd_cost_price),"
              + "sum(sgd_customers), "
              + "sum(sgd_gross_profit) from gs_sales_goods_detail_sum"
              + where
              + " group by sgd_date";
      session.queryAsync(progRoot,
          sql,

          new Object[] {dateSpan.getStart(), dateSpan.getEnd(), targetParam},
          new QueryResult.RowCallback() {
            @Override
            public void onRow(QueryResult qr) {
              EDate date = qr.getDate(0);
              GsPrice salesPrice = new GsPrice(qr.getDouble(1));
              GsQuantity quantity = new GsQuantity(qr.getDouble(2));
              GsPrice costPrice = new GsPrice(qr.getDouble(3));
              int customers = qr.getInt(4);
              GsPrice grossProfit = new GsPrice(qr.getDouble(5));
              // Each date maps to the index of the period it falls in; rows sharing a period are
              // merged with add.
              int index = CountingRecord.countPeriods(range, dateSpan, date);
              GoodsSum sum = new GoodsSum(new GsPrice(qr.getDouble(1)), new GsQuantity(qr.getDouble(2)), new GsPrice(qr.getDouble(3)), qr.getInt(4), new GsPrice(qr.getDouble(5)));
              if (result[index] == null) result[index] = sum;
              else result[index].add(sum);
            }
          });

      // 0のものを入れる。
      for (int i = 0; i < result.length; i++) {
        // Periods without rows get an empty GoodsSum, so callers never receive null entries.
        if (result[i] == null) result[i] = new GoodsSum();
      }

      progRoot.done();
      return result;
    }

    public GoodsSum[] getGoodsSumArray(Long goodsId, CountingSpan countingSpan) {
      if (logger.isTraceEnabled()) logger.trace("getSumArray " + goodsId + ", " + countingSpan);
      return getGoodsSumArrayForRange(goodsId, countingSpan.getRange(), countingSpan.toDateSpan());
    }
    
    public GoodsSum[] getGoodsSumArrayForRange(Long goodsId, SumRange sumRange, DateSpan dateSpan) {
      // Array length is the period index of the span end plus one.
      int length = CountingRecord.countPeriods(sumRange, dateSpan, dateSpan.getEnd()) + 1;
      GoodsSum[] sums = new GoodsSum[length];

      // The goods id is concatenated into the SQL, and only the two dates are bound.
      String sql = "select sgd_date, sum(sgd_sales_price),sum(sgd_quantity),sum(sgd_cost_price),sum(sgd_customers), sum(sgd_gross_profit)" 
          + " from gs_sales_goods_detail_sum" 
          + " where sgd_date between ? and ? and sgd_goods_id=" + goodsId
          + " and sgd_range=" + sumRange.ordinal()
          + " group by sgd_date";
      QueryResult qr = session.queryResult(sql, dateSpan.getStart(), dateSpan.getEnd());
      try {
        while (qr.next()) {
          EDate date = qr.getDate(0);
          GsPrice salesPrice = new GsPrice(qr.getDouble(1));
          GsQuantity quantity = new GsQuantity(qr.getDouble(2));
          GsPrice costPrice = new GsPrice(qr.getDouble(3));
          int customers = qr.getInt(4);
          GsPrice grossProfit = new GsPrice(qr.getDouble(5));

          int index = CountingRecord.countPeriods(sumRange, dateSpan, date);
          // Rows are grouped by date, and each date's totals are stored at its period index.
          sums[index] = new GoodsSum(salesPrice, quantity, costPrice, customers, grossProfit);
          if (logger.isTraceEnabled()) logger.trace("date:" + date + ", index:" + index + ", salesPrice:" + salesPrice + ", quantity:" + quantity + ", costPrice:" + costPrice
              + ", customers:" + customers + ", grossProfit:" + grossProfit);
        }
      } finally {
        qr.close();
      }
      for (int i = 0; i < sums.length; i++)
        if (sums[i] == null) sums[i] = new GoodsSum();

      return sums;
    }
  }

  // Shared with SumMaker, which logs through it.
  private static final Logger logger = LoggerFactory.getLogger(SalesGoodsDetailSum.class);

  // Set of goods ids touched while building a day; merge unions another instance's ids into this
  // one.
  static class ChangeInfo extends com.cm55.gs.db.counting.ChangeInfo<ChangeInfo> {
    Set<Long> changedGoodsIds = new HashSet<Long>();

    @Override
    protected void merge(ChangeInfo changed) {
      changedGoodsIds.addAll(changed.changedGoodsIds);
    }
  }

  /**
   * 集計日付
   */
  @Column(comment = "日付。月集計時その月の１日。年集計時は１月１日")
  public EDate sgd_date;

  /**
   * 日、月、年等の集計範囲
   */
  @Column(comment = "集計範囲")
  public int sgd_range;

  public SumRange getRange() {
    // sgd_range stores a SumRange ordinal, so it must stay within the enum's values.
    return SumRange.values()[sgd_range];
  }

  public void setRange(SumRange range) {
    sgd_range = range.ordinal();
  }

  /**
   * 税込販売金額
   */
  @Column(comment = "税込販売金額", type = Double.class)
  public GsPrice sgd_sales_price = GsPrice.ZERO;

  /**
   * 販売商品ID
   */
  @Column(comment = "販売商品", references = Goods.class)
  public Long sgd_goods_id;

  /**
   * 商品数
   */
  @Column(comment = "販売数量", type = Double.class)
  public GsQuantity sgd_quantity = GsQuantity.ZERO;

  /**
   * 原価金額
   */
  @Column(comment = "原価金額", type = Double.class)
  public GsPrice sgd_cost_price = GsPrice.ZERO;

  /**
   * 粗利益
   */
  @Column(comment = "粗利額", type = Double.class)
  public GsPrice sgd_gross_profit = GsPrice.ZERO;

  /**
   * 購入のべ人数。
   */
  @Column(comment = "購入のべ人数")
  public int sgd_customers;

  /**
   * 時間帯。
   */
  @Column(comment = "時間帯")
  public int sgd_hour;

  /**
   * 曜日。
   */
  @Column(comment = "曜日")
  public int sgd_youbi;

  public Goods getGoods() {
    // Looks the goods record up through the session's goods store by sgd_goods_id.
    Goods.GoodsStore store = (Goods.GoodsStore) getSession().getStore(Goods.class);
    return store.getRecord(sgd_goods_id);
  }

  /**
   * 商品ごとの集計データ。
   */
  public static class GoodsSum {
    public GsPrice salesPrice = GsPrice.ZERO;
    public GsQuantity quantity = GsQuantity.ZERO;
    public GsPrice costPrice = GsPrice.ZERO;
    public int customers = 0;
    public GsPrice grossProfit = GsPrice.ZERO;

    /**
     * Constructors and add are private, so only the enclosing class creates or combines sums.
     */
    private GoodsSum() { }

    private GoodsSum(GsPrice salesPrice, GsQuantity quantity, GsPrice costPrice, int customers, GsPrice grossProfit) {
      this.salesPrice = salesPrice;
      this.quantity = quantity;
      this.costPrice = costPrice;
      this.customers = customers;
      this.grossProfit = grossProfit;
    }

    /**
     * Adds each total of the other sum into this one; getSumArray uses it to merge rows that fall
     * into the same period.
     */
    private void add(GoodsSum goodsSum) {
      salesPrice = salesPrice.add(goodsSum.salesPrice);
      quantity = quantity.add(goodsSum.quantity);
      costPrice = costPrice.add(goodsSum.costPrice);
      customers += goodsSum.customers;
      grossProfit = grossProfit.add(goodsSum.grossProfit);
    }

    public float getProfitRate() {
      // The base is gross profit plus cost; a zero base returns 0, and otherwise the percentOf
      // result is divided by 100.
      GsPrice price = grossProfit.add(costPrice);
      if (price.isZero()) return 0;
      return (float) (grossProfit.percentOf(price) / 100);
    }

    @Override
    public String toString() {
      return "salesPrice:" + salesPrice + ", quantity:" + quantity + ", costPrice:" + costPrice + ", customers:" + customers + ", grossProfit:"
          + grossProfit;
    }
  }

  /**
   * 商品ＩＤ、曜日、時間帯をキーとする情報
   */
  static class DayHourGoodsKey extends Triple<Integer, Integer, Long> {

    /**
     * Key order is day of week, hour, goods id; HashMap lookups in makeupForDay rely on Triple's
     * equality for these three values.
     */
    DayHourGoodsKey(Integer youbi, Integer hour, Long goodsId) {
      super(youbi, hour, goodsId);
    }

    public Integer getYoubi() {
      return first;
    }

    public Integer getHour() {
      return second;
    }

    public Long getGoodsId() {
      return third;
    }
  }
}
