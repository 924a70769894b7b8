/*
 * Builds daily, and then wider-range, purchase totals per supplier and goods item, stored as rows
 * of gs_buying_goods_sum. makeupForDay deletes the day's rows and re-sums that delivery date's
 * normal, return and each-deduction buying groups into one record per supplier and goods pair. It
 * returns the goods ids it touched. makeupForRange rebuilds a wider range by summing the records
 * one range below, limited to those goods ids when change info is given. The sumGoods and sumByDay
 * methods read the stored totals back for display or reporting.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup.GroupKind;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入先・商品別の仕入集計。
 */
@Table2(
  cacheMode=CacheMode.PRIMARY_ONLY, 
  tableName="gs_buying_goods_sum",
  store=BuyingGoodsSum.BuyingGoodsSumStore.class,
  description="仕入集計レコード",
  prefix="bgs",
  indexes= {
    "0:bgs_date", "1:bgs_range"
  }
)
public class BuyingGoodsSum extends CountingRecord {
  
  private static final Logger log = LoggerFactory.getLogger(BuyingGoodsSum.class);
  
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate bgs_date;
  
  @Column(description="集計範囲")
  public int bgs_range;
  
  @Column(description="仕入先ＩＤ", references=Supplier.class)
  public Long bgs_supplier_id;
  
  @Column(description="商品ＩＤ", references=Goods.class)
  public Long bgs_goods_id;
  
  @Column(description="仕入数量計",type=Double.class)
  public GsQuantity bgs_quantity;
  
  @Column(description="仕入金額計",type=Double.class)
  public GsPrice bgs_price;
  
  public SumRange getRange() {
    // bgs_range holds a SumRange ordinal, so it must be a valid index into SumRange.values() or
    // the array lookup throws.
    return SumRange.values()[bgs_range];
  }
  
  public void setRange(SumRange range) {
    this.bgs_range = range.ordinal();
  }

  // Goods ids whose day totals were rebuilt; merge takes the union, so ids from several days
  // combine into one set for the wider-range rebuild.
  static class GoodsChangeInfo extends ChangeInfo<GoodsChangeInfo> {    
    Set<Long> goodsIds = new HashSet<>();
    
    @Override
    protected void merge(GoodsChangeInfo that) {
      goodsIds.addAll(that.goodsIds);
    }
    
    @Override
    public String toString() {
      return "MyChangeInfo "+goodsIds.size();
    }
  }
  
  public static class BuyingGoodsSumStore extends CountingStore<BuyingGoodsSum, GoodsChangeInfo> {

    public BuyingGoodsSumStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateColumn() {
      return "bgs_date";
    }

    @Override
    public String getRangeColumn() {
      return "bgs_range";
    }
    
    @Override protected GoodsChangeInfo makeupForDay(ProgressInfo progRoot, final EDate countingDate) {
      
      if (log.isTraceEnabled()) log.trace("makeupForDay "+countingDate);
      
      if (progRoot == null) progRoot = new ProgressInfo();
      
      final GoodsChangeInfo changeInfo = new GoodsChangeInfo();
      
      // 当日集計レコードから拾ったGoodsIdを記録する
      Set<Long> goodsIdSet = new HashSet<>(Arrays.asList(session.queryArray(Long.class, "select bgs_goods_id from gs_buying_goods_sum where bgs_date=? and bgs_range="+SumRange.DAY.ordinal(), countingDate)));
      // The ids are captured before deleteRange runs below, so goods whose purchases disappeared
      // for the day still count as changed and get their month and year rows rebuilt.
      changeInfo.goodsIds.addAll(goodsIdSet);

      // Any existing day rows are removed first, so a rerun for the same date replaces them
      // instead of adding duplicates.
      deleteRange(SumRange.DAY, countingDate);
      
      // 加算レコードを格納
      class SumAccumulator {
        /**
         * Keyed by the (supplier, goods) pair, so the normal, return and deduction passes all fold
         * into the same record for a combination.
         */
        Map<Pair<Long, Long>, BuyingGoodsSum> map = new HashMap<>();
        
        private BuyingGoodsSum getOrCreate(Long supplierId, Long goodsId) {
          Pair<Long, Long> key = new Pair<>(supplierId, goodsId);
          BuyingGoodsSum record = map.get(key);
          if (record == null) {
            record = newRecord();
            record.bgs_date = countingDate;
            record.setRange(SumRange.DAY);
            record.bgs_supplier_id = supplierId;
            record.bgs_goods_id = goodsId;
            record.bgs_quantity = GsQuantity.ZERO;
            record.bgs_price = GsPrice.ZERO;
            map.put(key, record);
          }
          return record;
        }
        
        private void write() {
          // Records are inserted only once, after all three passes, so each stored row holds the
          // net value.
          for (BuyingGoodsSum rec: map.values()) rec.insert(null);
        }
      }
      SumAccumulator sumHolder = new SumAccumulator();
      
      //--------------------------------------------------------------------------------
      // 指定された日の区分が「通常」仕入を集計する
      //--------------------------------------------------------------------------------
      {
        // Worked example: a normal purchase of 10 units at 100 gives quantity 10 and price 1000. A
        // return of 2 at 100 then leaves quantity 8 and price 800. An each-deduction of 1 at 50
        // leaves quantity 8 and price 750.
        String sql =
          "select sbp_supplier_id, sbg_goods_id, sum(sbg_quantity), sum(sbg_unit_price * sbg_quantity) "+
          " from gs_supp_buying_group SBP" +
          " left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id" +
          " where sbp_delivery_date=? and sbp_buying_type="+GroupKind.NORMAL.ordinal()+
          " group by sbp_supplier_id,sbg_goods_id"
        ;
        
        QueryResult qr = session.queryResult(sql, countingDate);
        try {
          while (qr.next()) {
            
            Long supplierId = (Long)qr.getObject(0);
            Long goodsId = (Long)qr.getObject(1);
            Number quantityNo = qr.getNumber(2);
            Number priceNo = qr.getNumber(3);
            // With the left outer join, a group that has no goods rows yields null sums; such rows
            // are skipped, so no record is created for them.
            if (quantityNo == null || priceNo == null) continue;
            
            GsQuantity quantity = new GsQuantity(quantityNo);
            GsPrice price = new GsPrice(priceNo);
            
            BuyingGoodsSum record = sumHolder.getOrCreate(supplierId, goodsId);
            record.bgs_quantity = record.bgs_quantity.add(quantity);
            record.bgs_price = record.bgs_price.add(price);
            changeInfo.goodsIds.add(goodsId);
          }
        } finally {
          qr.close();
        }
      }

      //-------------------------------------------------------------------
      // 指定された日の区分が「返品」の達成総額、達成総数を差し引く。
      //-------------------------------------------------------------------
      {
        String sql =
          "select sbp_supplier_id, sbg_goods_id, sum(sbg_quantity), sum(sbg_unit_price * sbg_quantity) "+
          " from gs_supp_buying_group SBP" +
          " left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id" +
          " where sbp_delivery_date=? and sbp_buying_type="+GroupKind.RETURN.ordinal()+
          " group by sbp_supplier_id,sbg_goods_id"
        ;
        
        QueryResult qr = session.queryResult(sql, countingDate);
        try {
          while (qr.next()) {
            
            Long supplierId = (Long)qr.getObject(0);
            Long goodsId = (Long)qr.getObject(1);
            Number quantityNo = qr.getNumber(2);
            Number priceNo = qr.getNumber(3);
            if (quantityNo == null || priceNo == null) continue;
            
            GsQuantity quantity = new GsQuantity(quantityNo);
            GsPrice price = new GsPrice(priceNo);
            
            BuyingGoodsSum record = sumHolder.getOrCreate(supplierId, goodsId);
            // Returns reduce both quantity and price, and can take either below zero when no
            // normal purchase exists.
            record.bgs_quantity = record.bgs_quantity.subtract(quantity);
            record.bgs_price = record.bgs_price.subtract(price);
            changeInfo.goodsIds.add(goodsId);
          }
        } finally {
          qr.close();
        }
      }

      //--------------------------------------------------------------------------
      // 指定された日の区分「各自控除」の集計額を買上・達成総額より差し引く
      //--------------------------------------------------------------------------
      
      {
        String sql =
          "select sbp_supplier_id, sbg_goods_id, sum(sbg_quantity), sum(sbg_unit_price * sbg_quantity) "+
          " from gs_supp_buying_group SBP" +
          " left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id" +
          " where sbp_delivery_date=? and sbp_buying_type="+GroupKind.EACH_DEDUCTION.ordinal()+
          " group by sbp_supplier_id,sbg_goods_id"
        ;
        QueryResult qr = session.queryResult(sql, countingDate);
        try {
          while (qr.next()) {
            
            Long supplierId = (Long)qr.getObject(0);
            Long goodsId = (Long)qr.getObject(1);

            Number quantityNo = qr.getNumber(2);
            Number priceNo = qr.getNumber(3);
            if (quantityNo == null || priceNo == null) continue;
            
            GsQuantity quantity = new GsQuantity(quantityNo);
            GsPrice price = new GsPrice(priceNo);
            
            BuyingGoodsSum record = sumHolder.getOrCreate(supplierId, goodsId);
            // Only the price is reduced here; the quantity from the normal and return passes stays
            // as it is.
            record.bgs_price = record.bgs_price.subtract(price);
           
            changeInfo.goodsIds.add(goodsId);  
          }
        } finally {
          qr.close();
        }
      }
      sumHolder.write();
      return changeInfo;
    }
    
    @Override
    protected void makeupForRange(ProgressInfo rootProgress, SumRange range, final EDate firstDate, final EDate lastDate, GoodsChangeInfo changeInfo) {

      if (log.isTraceEnabled()) log.trace("makeupForRange "+range+", "+firstDate+", "+lastDate+", "+changeInfo);
      
      // 変更商品ＩＤが指定されていれば、それらの商品のみ削除
      if (changeInfo == null) {
        // Without change info, every row of this range at firstDate is deleted; with it, only rows
        // for the changed goods ids are deleted, and only those are rebuilt below.
        deleteRange(range, firstDate);
      } else {
        deleteRecords(range, firstDate, "bgs_goods_id in ([)", changeInfo.goodsIds.toArray(new Long[0]));
      }

      if (rootProgress == null) rootProgress = new ProgressInfo();
      final ProgressInfo progRoot = rootProgress;
      
      // 一つ下位の範囲の期間内レコードから、この範囲のレコードをつくる
      
      Object[] goodsIdParam = null;
      // Source rows are those one range below this one (range.ordinal() - 1), so this depends on
      // SumRange listing DAY first and each wider range after the one it is built from.
      Where where = new Where();
      
      where.andWhere("bgs_range="+(range.ordinal() - 1));
      where.andWhere("bgs_date between ? and ?");
      if (changeInfo != null) {
        where.andWhere("bgs_goods_id in ([)");
        goodsIdParam = changeInfo.goodsIds.toArray(new Long[0]);
        // An empty id set is replaced by a single 0, so the goods filter is never handed an empty
        // array.
        if (goodsIdParam.length == 0) goodsIdParam = new Object[] { 0 };
      }
      // The parameters follow the order of the placeholders: firstDate, lastDate, then the id
      // array. goodsIdParam stays null when no goods clause was added. Each grouped row becomes
      // one record dated firstDate.
      session.queryAsync(null, "select bgs_supplier_id,bgs_goods_id, sum(bgs_quantity), sum(bgs_price) from gs_buying_goods_sum"+where+" group by bgs_supplier_id, bgs_goods_id", new Object[] {firstDate, lastDate, goodsIdParam}
        , new RowCallback() {
        @Override public void onRow(QueryResult qr) {
          BuyingGoodsSum record = newRecord();
          record.bgs_date = firstDate;
          record.setRange(range);
          record.bgs_supplier_id = (Long)qr.getObject(0);
          record.bgs_goods_id = (Long)qr.getObject(1);
          record.bgs_quantity = new GsQuantity(qr.getNumber(2));
          record.bgs_price = new GsPrice(qr.getNumber(3));
          record.insert(null);
          progRoot.activity();
        }
      });
      
      // done() is reached only after queryAsync has fed every row to the callback.
      progRoot.done();
    }
    
    /**
     * 指定された範囲に基づき指定された商品の合計を求める。
     * @param goodsIds 商品ＩＤ
     * @param span 集計範囲
     * @return Map&lt;商品ＩＤ,PriceQuantitySum&gt; 集計値のあるものだけが入っている
     */
    public Map<Long, PriceQuantitySum> sumGoods(Set<Long> goodsIds, SumSpan span) {
      // The period is the span ending today, so the result shifts with the current date.
      EDate today = new EDate();
      DateSpan dateSpan= span.spanEndingAt(today);
      return sumGoods(goodsIds, span.range, dateSpan);
    }

    /**
     * 指定された範囲に基づき指定された商品の合計を求める。
     * @param goodsIds 商品ＩＤ
     * @param span 集計範囲
     * @return Map&lt;商品ＩＤ,PriceQuantitySum&gt; 集計値のあるものだけが入っている
     */
    public Map<Long, PriceQuantitySum> sumGoods(Set<Long> goodsIds, CountingSpan span) {
      return sumGoods(goodsIds, span.getRange(), span.toDateSpan());
    }

    /**
     * Only rows stored at the given range are summed. Goods ids with no row in the period have no
     * entry in the map rather than a zero entry.
     */
    public Map<Long, PriceQuantitySum> sumGoods(Set<Long> goodsIds, SumRange range, DateSpan dateSpan) {
      
      final Map<Long, PriceQuantitySum> sumMap = new HashMap<>();
      
      session.queryAsync(null,
        "select bgs_goods_id,sum(bgs_price),sum(bgs_quantity) from gs_buying_goods_sum where bgs_date between ? and ? and bgs_goods_id in ([) and bgs_range="+range.ordinal()+" group by bgs_goods_id",
        new Object[] {dateSpan.getStart(), dateSpan.getEnd(), goodsIds.toArray(new Long[0])}, new RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long goodsId = (Long)qr.getObject(0);
          PriceQuantitySum sum = new PriceQuantitySum(new GsPrice(qr.getNumber(1)), new GsQuantity(qr.getNumber(2)));
          sumMap.put(goodsId, sum);
        }
      });
      return sumMap;
    }
    
    /**
     * 指定された商品について、日付別に集計する。
     */
    public PriceQuantitySum[] sumByDay(Long goodsId, CountingSpan span) {
      
      SumRange range = span.getRange();
      DateSpan dateSpan = span.toDateSpan();
      
      // One slot per period in the span, each indexed by countPeriods for its date; periods with
      // no stored rows stay null in the returned array.
      PriceQuantitySum[] result = new PriceQuantitySum[CountingRecord.countPeriods(range, dateSpan, dateSpan.getEnd())+1];
      
      QueryResult qr = session.queryResult("select bgs_date, sum(bgs_price),sum(bgs_quantity) from gs_buying_goods_sum " +
          "where bgs_date between ? and ? and bgs_goods_id="+goodsId+" and bgs_range="+range.ordinal()+
          " group by bgs_date", 
          dateSpan.getStart(), dateSpan.getEnd()
      );
      try {
        while (qr.next()) {
          EDate date = qr.getDate(0);
          GsPrice price = new GsPrice(qr.getNumber(1));
          GsQuantity quantity = new GsQuantity(qr.getNumber(2));
          result[CountingRecord.countPeriods(range, dateSpan, date)] = new PriceQuantitySum(price, quantity);
        }
      } finally {
        qr.close();
      }
      return result;
    }
    
  }
  
  /**
   * 金額と数量の集計値。
   */
  public static class PriceQuantitySum {
    /**
     * The constructor is private, so instances are made only by the enclosing class, as the
     * store's query callbacks do.
     */
    public final GsPrice price;
    public final GsQuantity quantity;
    private PriceQuantitySum(GsPrice price, GsQuantity quantity) {
      this.price = price;
      this.quantity = quantity;
    }
    @Override
    public String toString() {
      return "price:"+price+", quantity:"+quantity;
    }
  }
}
