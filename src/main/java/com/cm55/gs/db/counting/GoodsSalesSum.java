/*
 * Builds and reads per-goods sales totals in gs_sales_goods_sum, where each row is keyed by a
 * start date, a SumRange ordinal and a goods id. makeupForDay rebuilds the DAY rows for one date
 * from trade lines and return lines and returns the ids of the goods it touched. makeupForRange
 * takes that change info and re-sums the rows of the next lower range, between firstDate and
 * workingDate, into one row per goods dated firstDate. sumByGoods reads rows of a single range
 * back for a span ending today.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品ごとの集計テーブル。
 *
 */
@Table2(tableName="gs_sales_goods_sum",cacheMode=CacheMode.PRIMARY_ONLY,storeClass=GoodsSalesSum.GoodsSalesSumMaker.class, description="商品ごとの売上個数、金額",
  indices={"0:sgs_date", "1:sgs_range"},prefix="sgs"
)
public class GoodsSalesSum extends CountingRecord {

  private static final Logger logger = LoggerFactory.getLogger(GoodsSalesSum.class);


  // Collects the goods ids whose DAY rows were rebuilt, so a range rebuild can be limited to those
  // goods; merge takes the union of both sets.
  static class GoodsChangeInfo extends ChangeInfo<GoodsChangeInfo> {
    Set<Long> goodsIds = new HashSet<>();

    @Override protected void merge(GoodsChangeInfo other) {
      goodsIds.addAll(other.goodsIds);
    }
  }

  /**
   * 商品ごと集計値ストア
   */
  public static class GoodsSalesSumMaker extends CountingStore<GoodsSalesSum,GoodsChangeInfo> {


    public GoodsSalesSumMaker(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateColumn() {return "sgs_date";}
    @Override public String getRangeColumn() {return "sgs_range";}

    /**
     * Gives one DAY record per goods for countingDate, with sales added and returns subtracted,
     * and returns the ids of every goods written.
     */
    @Override protected GoodsChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay "+countingDate);

      // Drops the old DAY rows for this date first, so a rebuild replaces totals instead of adding
      // a second set of rows.
      deleteRange(SumRange.DAY, countingDate);
      // 集計値変更通知
      GoodsChangeInfo changed = new GoodsChangeInfo();

      // Falls back to a fresh ProgressInfo so the activity() and done() calls below never see
      // null.
      if (progRoot==null) progRoot=new ProgressInfo();

      // 集計し、集計テーブルに挿入する
      Map<Long, GoodsSalesSum> recordMap = new HashMap<>();
      {
        // buildSqlCondition appends the bind values for the day condition to params, in the same
        // order as its placeholders, so params.toArray() lines up with the finished SQL.
        List<Object> params = new ArrayList<>();
        Session.Where where = new Session.Where();
        where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
        where.andWhere("ctd_valid=1");
        where.andWhere("CTG.f_id is not null");

        // trade_goodsの集計値を、日付・商品毎に加算しレコードを生成、tradeに対するcustomersを集計し、日付・商品毎に加算する。
        String sql = "select "
            + " ctg_goods_id"
            +", sum(ctg_quantity"
            +"), sum(ctg_real_price * ctg_quantity"
            +"), sum(ctg_cost_price * ctg_quantity"
            +"), sum(ctg_gross_profit * ctg_quantity"
            +")"
            + " from gs_trace TRC"
            + " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
            + " left outer join gs_cust_trade_goods CTG"
            + " on CTD.f_id"
              +"=ctg_cust_trade_id"
            + where
            + " group by CTD.f_id, ctg_goods_id";
        // Grouping by CTD.f_id as well as goods gives one row per trade per goods; "CTG.f_id is
        // not null" drops traces whose outer joins found no goods line.
        QueryResult qr = session.queryResult(sql, params.toArray());

        try {
          while (qr.next()) {
            Long goodsId = (Long)qr.getObject(0);
            GsQuantity quantity = new GsQuantity(qr.getDouble(1));
            GsPrice salesPrice = new GsPrice(qr.getDouble(2));
            GsPrice costPrice = new GsPrice(qr.getDouble(3));
            GsPrice grossProfit = new GsPrice(qr.getDouble(4));
            // The first row for a goods creates its record and later rows add to it. Example:
            // goods 7 in two trades with quantities 2 and 3 ends with quantity 5 and sgs_customers
            // 2.
            GoodsSalesSum rec = recordMap.get(goodsId);
            if (rec==null) {
              rec = newRecord();
              rec.sgs_date = countingDate;
              rec.sgs_goods_id = goodsId;
              rec.setRange(SumRange.DAY);
              recordMap.put(goodsId, rec);
            }
            // 累積する
            rec.sgs_quantity = rec.sgs_quantity.add(quantity);
            rec.sgs_sales_price = rec.sgs_sales_price.add(salesPrice);
            rec.sgs_cost_price = rec.sgs_cost_price.add(costPrice);
            rec.sgs_gross_profit = rec.sgs_gross_profit.add(grossProfit);
            // Each result row is one trade, so sgs_customers counts the trades that bought this
            // goods on the day.
            rec.sgs_customers++;
            changed.goodsIds.add(goodsId);
            progRoot.activity();
          }
        } finally {qr.close();}

      }

      // 次に返品分を処理する
      {
        List<Object> params = new ArrayList<>();
        Session.Where where = new Session.Where();
        where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
        where.andWhere("ctd_valid=1");

        // Return quantities come from gs_cust_return_goods but are priced with the sold line's
        // real, cost and gross-profit values, so each returned unit removes the same amounts a
        // sale added.
        String sql = "select "
            + " ctg_goods_id"
            +", sum(crg_quantity"
            +"), sum(ctg_real_price * crg_quantity"
            +"), sum(ctg_cost_price * crg_quantity"
            +"), sum(ctg_gross_profit * crg_quantity"
            +")"
            + " from gs_cust_return_goods CRG"
            + " left outer join gs_cust_trade_goods CTG on CTG.f_id=crg_cust_trade_goods_id"
            + " left outer join gs_cust_trade CTD on CTD.f_id=crg_cust_trade_id"
            + " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id"
            + where
            + " group by CTD.f_id, ctg_goods_id";
        QueryResult qr = session.queryResult(sql, params.toArray());

        try {

          while (qr.next()) {
            Long goodsId = (Long)qr.getObject(0);
            GsQuantity quantity = new GsQuantity(qr.getDouble(1));
            GsPrice salesPrice = new GsPrice(qr.getDouble(2));
            GsPrice costPrice = new GsPrice(qr.getDouble(3));
            GsPrice grossProfit = new GsPrice(qr.getDouble(4));
            // A goods that only has returns on this date still gets a record, and its totals start
            // from zero and go negative. Example: 2 units returned gives sgs_quantity of -2.
            GoodsSalesSum rec = recordMap.get(goodsId);
            if (rec==null) {
              rec = newRecord();
              rec.sgs_date = countingDate;
              rec.sgs_goods_id = goodsId;
              rec.setRange(SumRange.DAY);
              recordMap.put(goodsId, rec);
            }
            // 累積する。返品の場合は減算。
            rec.sgs_quantity = rec.sgs_quantity.subtract(quantity);
            rec.sgs_sales_price = rec.sgs_sales_price.subtract(salesPrice);
            rec.sgs_cost_price = rec.sgs_cost_price.subtract(costPrice);
            rec.sgs_gross_profit = rec.sgs_gross_profit.subtract(grossProfit);
            // Each returned trade row also adds one to sgs_customers, the same as a sale row does.
            rec.sgs_customers++;
            changed.goodsIds.add(goodsId);
            progRoot.activity();
          }
        } finally {qr.close();}

      }
      // Records are written only after both passes, so each goods gets a single row holding its
      // net totals.
      for (GoodsSalesSum rec: recordMap.values()) {
        rec.write(null);
      }

      progRoot.done();

      // The touched goods ids are handed back to the caller for the range rebuild.
      return changed;
    }

    /**
     * Rebuilds the rows of range dated firstDate from the rows one level below in SumRange order.
     * A null changeInfo rebuilds every goods, otherwise only the goods in changeInfo.
     */
    @Override protected void makeupForRange(ProgressInfo progRoot, SumRange range, EDate firstDate, EDate workingDate, GoodsChangeInfo changeInfo) {
      if (logger.isTraceEnabled()) logger.trace("makeupForRange "+range+","+firstDate+","+workingDate);
      if (progRoot==null) progRoot=new ProgressInfo();

      // The anonymous callback can only capture an effectively final local, and progRoot was
      // reassigned above.
      final ProgressInfo finalProgRoot = progRoot;

      // 該当するレコードを削除する
      if (changeInfo==null) {
        // With no change info every row of this range at firstDate is removed; otherwise only rows
        // for the changed goods are removed, so the rows for other goods stay as they are.
        deleteRange(range, firstDate);
      } else {
        deleteRecords(range, firstDate, "sgs_goods_id in ([)", changeInfo.goodsIds.toArray(new Long[0]));
      }

      // 集計 SQLクエリ生成
      Session.Where where = new Session.Where();
      where.andWhere("sgs_range="+(range.ordinal()-1));
      where.andWhere("sgs_date between ? and ?");

      Object[]targetParam = null;
      // changeInfoがnullでなければ、対象となるものを制限する
      if (changeInfo!=null) {
        where.andWhere("sgs_goods_id in ([)");
        // The goods ids fill the "([)" placeholder of the in-list added just above.
        targetParam = changeInfo.goodsIds.toArray(new Long[0]);
        // An empty change set is replaced by a single 0, so the in-list is never given an empty
        // array.
        if (targetParam.length==0) targetParam = new Object[] {0};
      }


      // Bind values go in this order: firstDate and workingDate for the between, then the goods
      // array; targetParam is null when there is no in-list. Example: a range at ordinal 2 sums
      // rows with sgs_range=1 into one row per goods.
      session.queryAsync(null, "select sgs_goods_id"
          +","+"sum(sgs_quantity)"
          +",sum(sgs_sales_price)"
          +",sum(sgs_cost_price)"
          +",sum(sgs_customers), sum(sgs_gross_profit)"
          +" from gs_sales_goods_sum"
          + where
          +" group by sgs_goods_id",
          new Object[] {firstDate, workingDate, targetParam},
          new QueryResult.RowCallback(){
        @Override public void onRow(QueryResult qr) {
          finalProgRoot.activity();
          Long goodsId = (Long)qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          GsPrice salesPrice = new GsPrice(qr.getDouble(2));
          GsPrice costPrice = new GsPrice(qr.getDouble(3));
          int customers = qr.getInt(4);
          GsPrice grossProfit = new GsPrice(qr.getDouble(5));

          // Each grouped row becomes a new record dated firstDate and is inserted directly,
          // because the matching old rows were deleted above.
          GoodsSalesSum rec = newRecord();
          rec.sgs_date = firstDate;
          rec.setRange(range);
          rec.sgs_goods_id = goodsId;
          rec.sgs_quantity = quantity;
          rec.sgs_sales_price = salesPrice;
          rec.sgs_cost_price = costPrice;
          rec.sgs_customers = customers;
          rec.sgs_gross_profit = grossProfit;
          rec.insert(null);

        }});

      // Marks progress finished once queryAsync returns.
      progRoot.done();
    }

    /**
     * Returns summed totals for the given goods over sumSpan, using only rows whose range equals
     * sumSpan.range. Goods with no rows in that span are left out of the map.
     */
    public Map<Long, GoodsSum> sumByGoods(Set<Long>goodsIdSet, SumSpan sumSpan) {
      Map<Long, GoodsSum> sumMap = new HashMap<>();

      // The date span is worked out relative to the current date, so results depend on the day
      // this method is called.
      DateSpan dateSpan = sumSpan.spanEndingAt(new EDate());
      session.queryAsync(null,
        "select sgs_goods_id,"+"sum(sgs_sales_price),sum(sgs_quantity),"
          + "sum(sgs_cost_price),sum(sgs_customers), sum(sgs_gross_profit)"
          + " from gs_sales_goods_sum"
          + " where sgs_date between ? and ?"
          + " and sgs_goods_id in ([)"
          + " and sgs_range"
            +"="+sumSpan.range.ordinal()
          + " group by sgs_goods_id",
        new Object[] {dateSpan.getStart(), dateSpan.getEnd(), goodsIdSet.toArray(new Long[0])},
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Long goodsId = (Long)qr.getObject(0);
            GoodsSum goodsSum = new GoodsSum(
              new GsPrice(qr.getDouble(1)),
              new GsQuantity(qr.getDouble(2)),
              new GsPrice(qr.getDouble(3)),
              qr.getInt(4),
              new GsPrice(qr.getDouble(5))
            );
            // Grouping by sgs_goods_id gives each goods at most one row, so each put adds a new
            // key and replaces nothing.
            sumMap.put(goodsId, goodsSum);
          }
        }
      );
      return sumMap;
    }
  }

  /** 日付。月集計時その月の１日。年集計時は１月１日 */
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate sgs_date;

  /** 集計範囲 */
  @Column(description="集計範囲")
  public int sgs_range;


  // Inverse of setRange: sgs_range stores the SumRange ordinal, so values outside the enum's range
  // throw here.
  public SumRange getRange() {return SumRange.values()[sgs_range];}
  public void setRange(SumRange range) {
    sgs_range = range.ordinal();
  }

  /** 税込販売金額 */
  @Column(description="税込販売金額", type=Double.class)
  public GsPrice sgs_sales_price = GsPrice.ZERO;

  /** 商品。GoodsのID */
  @Column(foreignClass=Goods.class, description="販売商品")
  public Long sgs_goods_id;

  /** 数量をDoubleで */
  @Column(description="販売数量", type=Double.class)
  public GsQuantity sgs_quantity = GsQuantity.ZERO;

  /** 原価金額 */
  @Column(description="原価金額", type=Double.class)
  public GsPrice sgs_cost_price = GsPrice.ZERO;

  /**
   * 粗利額
   */
  @Column(description="粗利額", type=Double.class)
  public GsPrice sgs_gross_profit = GsPrice.ZERO;

  /**
   * 購入のべ人数
   */
  @Column(description="購入のべ人数")
  public int sgs_customers;


  // Resolves the Goods through the record's session, using the stored foreign-key id.
  public Goods getGoods() {
    return getSession().getById(sgs_goods_id);
  }

  /**
   * 合計値
   */
  public static class GoodsSum {
    public final GsPrice salesPrice;
    public final GsQuantity quantity;
    public final GsPrice costPrice;
    public final int customers;
    public final GsPrice grossProfit;
    /**
     * Private, so instances are only built by sumByGoods from one grouped result row.
     */
    private GoodsSum(GsPrice salesPrice, GsQuantity quantity, GsPrice costPrice, int customers, GsPrice grossProfit) {
      this.salesPrice=salesPrice;
      this.quantity=quantity;
      this.costPrice=costPrice;
      this.customers=customers;
      this.grossProfit=grossProfit;
    }
  }

}
