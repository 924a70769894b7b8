/*
 * Maintains sales totals per bargain and goods item in gs_sales_bargain_sum, with one row per
 * bargain, goods, date and SumRange. BargainSumStore.makeupForDay rebuilds a day's rows from the
 * goods lines of valid trades that carry a bargain, and returns the goods ids it saw.
 * makeupForRange sums the stored rows of the next-lower range into one row per bargain and goods
 * pair, limited to those goods ids when change info is given. Both methods use SqlHelper and the
 * delete and newRecord helpers inherited from CountingStore.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.goods.Goods;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 取引情報より、特売ごと、商品ごとの売上情報を算出する
 */
@Table2(
  strategy=CacheMode.PRIMARY_ONLY,
  tableName="gs_sales_bargain_sum", entityType=BargainSum.BargainSumStore.class,
  schema="特売・商品ごとの売上",
  uniqueKeys={
      "0:sbs_date", "1:sbs_range"
  },
  sequence="sbs"
)
public class BargainSum extends CountingRecord {


  // Carries the goods ids touched by a day rebuild. merge unions them so changes from several days
  // can drive one range rebuild.
  static class BargainChangeInfo extends ChangeInfo<BargainChangeInfo> {
    Set<Long>goodsIds = new HashSet<>();
    @Override
    protected void merge(BargainChangeInfo info) {
      goodsIds.addAll(info.goodsIds);
    }
  }

  /**
   * 特売ごとの売上情報を取得するオブジェクト
   */
  public static class BargainSumStore extends CountingStore<BargainSum, BargainChangeInfo> {

    public BargainSumStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateColumn() {
      return "sbs_date";
    }

    @Override
    public String getRangeColumn() {
      return "sbs_range";
    }

    @Override
    protected BargainChangeInfo makeupForDay(ProgressInfo progRoot, EDate countingDate) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay " + countingDate);
      // Day rows are removed first, so a rerun replaces the date's totals.
      deleteRange(SumRange.DAY, countingDate);
      BargainChangeInfo changeInfo = new BargainChangeInfo();
      if (progRoot == null) progRoot = new ProgressInfo();

      // Accumulates one record per (bargain id, goods id) pair across all query rows before
      // anything is inserted.
      Map<Pair<Long, Long>, BargainSum>map = new HashMap<>();

      List<Object>params = new ArrayList<>();
      // Keeps traces on the counting date, valid trades, goods lines that carry a bargain, and
      // traces that joined a goods line at all.
      Session.Where where = new Session.Where();
      where.andWhere(countingDay.buildSqlCondition(countingDate, "trc_date", "trc_time", params));
      where.andWhere("ctd_valid=1");
      where.andWhere("ctg_bargain_id is not null");
      where.andWhere("CTG.f_id is not null");

      // Grouping also by trade id gives one row per trade per bargain and goods pair, so the map
      // below can count trades as customers. Example: two trades buying goods G under bargain B
      // for 300 and 200 give two rows, folded into one record of 500 with sbs_customers 2.
      String sql =
        "select ctg_bargain_id,ctg_goods_id,sum(ctg_real_price * ctg_quantity) from gs_trace TRC"+
        " left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"+
        " left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id"+
        where +
        " group by CTD.f_id,ctg_bargain_id,ctg_goods_id";

      QueryResult qr = session.queryResult(sql, params.toArray());
      try {
        while(qr.next()) {

          Pair<Long, Long>key = new Pair<>((Long)qr.getObject(0), (Long)qr.getObject(1));
          // Goods ids are collected here so that range rebuilds redo only these goods.
          changeInfo.goodsIds.add(key.second);

          BargainSum record =  map.get(key);
          if (record == null) {
            record = newRecord();
            record.sbs_date = countingDate;
            record.setRange(SumRange.DAY);
            record.sbs_bargain_id = key.first;
            record.sbs_goods_id = key.second;
            map.put(key,  record);
          }
          if (logger.isTraceEnabled()) logger.trace(countingDate+","+key.first+","+key.second+","+qr.getInt(2));
          // Adds this trade's amount to the pair's running total and counts the trade as one
          // customer.
          record.sbs_sales_price = record.sbs_sales_price.add(qr.getDouble(2));
          record.sbs_customers++;

        };
      } finally {
        qr.close();
      }

      // データベースに記録
      for (BargainSum rec: map.values()) {
        if (logger.isTraceEnabled()) logger.trace("... "+rec.sbs_date+","+rec.sbs_bargain_id+","+rec.sbs_goods_id+","+rec.sbs_sales_price);
        rec.insert(null);
      }
      return changeInfo;
    }

    @Override
    protected void makeupForRange(
      ProgressInfo progRoot,
      SumRange range,
      EDate firstDate, EDate lastDate,
      BargainChangeInfo changeInfo
    ) {
      // Without change info the whole period at firstDate is rebuilt. Otherwise only rows of the
      // changed goods are deleted, across all bargains.
      if (changeInfo == null) deleteRange(range, firstDate);
      else {
        deleteRecords(range, firstDate, "sbs_goods_id in ([)", changeInfo.goodsIds.toArray(new Long[0]));
      }
      if (progRoot == null) progRoot = new ProgressInfo();
      if (logger.isTraceEnabled()) logger.trace("makeupForRange "+range+","+firstDate+","+lastDate);

      Object []goodsParam = null;
      Session.Where where = new Session.Where();
      where.andWhere("sbs_range="+(range.ordinal()-1));
      where.andWhere("sbs_date between ? and ?");
      // With change info, the select is limited to the same goods ids that were deleted, so rows
      // for other goods, which stay in place, are not inserted again. An empty id set is replaced
      // by the single value 0 so the in-list is never empty.
      if (changeInfo != null) {
        goodsParam = changeInfo.goodsIds.toArray(new Long[0]);
        if (goodsParam.length == 0) goodsParam = new Object[] {0};
        where.andWhere("sbs_goods_id in ([)");
      }
      // Each result row sums the rows of the range whose ordinal is one lower, over firstDate to
      // lastDate, for one bargain and goods pair. It is inserted dated firstDate, and the lower
      // rows' customer counts are simply added.
      session.queryAsync(
        null,
        "select sbs_bargain_id,sbs_goods_id, sum(sbs_sales_price),sum(sbs_customers) from gs_sales_bargain_sum"+
        where +
        " group by sbs_bargain_id, sbs_goods_id",
        new Object[] {firstDate, lastDate, goodsParam},
        new QueryResult.RowCallback() {
          public void onRow(QueryResult qr) {
            BargainSum record = newRecord();
            record.sbs_date = firstDate;
            record.setRange(range);
            record.sbs_bargain_id = (Long)qr.getObject(0);
            record.sbs_goods_id= (Long)qr.getObject(1);
            record.sbs_sales_price = new GsPrice(qr.getDouble(2));
            record.sbs_customers = qr.getInt(3);
            record.insert(null);
            if (logger.isTraceEnabled()) logger.trace(" ... "+record.sbs_sales_price+","+record.sbs_customers);
          }
        });

      progRoot.done();
    }

  }

  private static final Logger logger = LoggerFactory.getLogger(BargainSum.class);

  /**
   * 集計日付。月集計時、その月の１日、年集計時は１月１日
   */
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate sbs_date;

  /**
   * 集計範囲
   */
  @Column(description="集計範囲")
  public int sbs_range;

  // Reads the stored ordinal back through SumRange.values(), so stored rows depend on the enum's
  // declaration order.
  public SumRange getRange() { return SumRange.values()[sbs_range]; }
  public void setRange(SumRange range) {
    this.sbs_range = range.ordinal();
  }

  /**
   * 売上金額（税込）
   */
  @Column(description="税込販売金額", type=Double.class)
  public GsPrice sbs_sales_price = GsPrice.ZERO;

  @Column(description="特売定義ＩＤ", refersTo=Bargain.class)
  public Long sbs_bargain_id;

  @Column(description="商品ＩＤ", refersTo=Goods.class)
  public Long sbs_goods_id;

  /**
   * 客数
   */
  @Column(description="客数")
  public int sbs_customers;

  // Resolves the referenced bargain through the session's related BargainStore.
  public Bargain getBargain() {
    Bargain.BargainStore store = (Bargain.BargainStore)getSession().getRelated(Bargain.class);
    return store.findById(sbs_bargain_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore)getSession().getRelated(Goods.class);
    return store.findById(sbs_goods_id);
  }
}
