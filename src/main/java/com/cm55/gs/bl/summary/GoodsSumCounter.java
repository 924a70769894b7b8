/*
 * Sums sold quantities per goods item and per column of a SumSpan, reading grouped rows from
 * gs_sales_goods_detail_sum. The result table is cached in rows. Changing the condition or the
 * goods IDs discards it, and size, getRow or an explicit load rebuild it on demand. Rows follow
 * the order of goodsIds, and each database row is added into every column its date maps to.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品の数量集計。
 */
public class GoodsSumCounter {

  private static final Logger logger = LoggerFactory.getLogger(GoodsSumCounter.class);
  
  /** データベースへのアクセス。 */
  private Session session;
  /** 検索の向かう範囲。 */
  private SumSpan condition;
  /** 検索対象の商品ID。 */
  private Long[] goodsIds = new Long[0];
  /** キャッシュされた集計テーブル。condition, goodsIdsに影響される。 */
  private GoodsQuantityRow rows[];

  public GoodsSumCounter(Session session) {
    this.condition = new SumSpan();
    this.session = session;
  }
  
  public void setCondition(SumSpan value) {
    this.condition = value;
    reset();
  }
  
  public SumSpan getCondition() {
    return condition;
  }

  /**
   * 対象となる商品IDを設定する。
   * @param goodsIds 商品ID配列
   */
  public void setGoodsIds(Long[] goodsIds) {
    
    assert goodsIds != null;
    this.goodsIds = goodsIds;
    reset();
  }
  
  private void reset() {
    rows = null;
  }
  
 
  /**
   * Runs a load with no progress reporting if the cache is invalid.
   */
  public int size() {

    // 内部データが未だ確定していない場合は、再取得を行う
    load(null);
    return rows.length;
  }
  
  public GoodsQuantityRow getRow(int row) {
    load(null);
    return rows[row];
  }
  
  /**
   * 内部リストが無効である場合、再取得を行う。
   */
  public void load(ProgressInfo progRoot) {
    
    // A null progress is replaced so the done calls below always have a target.
    if (progRoot == null) progRoot = new ProgressInfo();
    // Cached rows are reused, and the progress is simply completed.
    if (rows != null) {
      progRoot.done();
      return;
    }
    if (logger.isTraceEnabled()) logger.trace("ensuring ...");

    // SQL生成
    Where where = new Where();
    where.andWhere("sgd_range="+condition.getSumRange().ordinal());
    where.andWhere("sgd_date between ? and ?");
    where.andWhere("sgd_goods_id in ([)");
    StringBuilder sb = new StringBuilder();
    sb.append("select sgd_goods_id, sgd_date, sum(sgd_quantity)");
    sb.append(" from gs_sales_goods_detail_sum");
    sb.append(where.toString());
    sb.append("group by sgd_goods_id, sgd_date");

    // テーブル構築
    final Map<Long,GoodsQuantityRow> quantitiesMap = new HashMap<>();
    // Rows are created zero-filled before the query, so goods with no sales still appear with
    // zeros.
    rows = new GoodsQuantityRow[goodsIds.length];
    for (int i = 0; i < rows.length; i++) {
      GoodsQuantityRow quantities = new GoodsQuantityRow(goodsIds[i], condition.getColumnCount());
      rows[i] = quantities;
      // If goodsIds holds the same ID twice, the map keeps only the last row for it, so only that
      // row receives quantities.
      quantitiesMap.put(quantities.goodsId,  quantities);
    }

    // 検索
    EDate startDate = condition.getStartDate();
    EDate endDate = condition.getEndDate();
    
    
    if (logger.isTraceEnabled()) logger.trace("getSalesGoodsDetailSum:" +sb+", "+startDate+", "+endDate);
    
    // The bound values follow the placeholders in order: start date, end date, then the goods ID
    // array.
    session.queryAsync(progRoot, sb.toString(), new Object[]{startDate, endDate, goodsIds}, new RowCallback() {
      @Override
      public void onRow(QueryResult cursor) {
        Long goodsId = (Long)cursor.getObject(0);
        EDate date = cursor.getDate(1); 
        GsQuantity qty = new GsQuantity(cursor.getNumber(2));
        GoodsQuantityRow quantities = quantitiesMap.get(goodsId);
        // Rows for IDs outside the requested set are ignored.
        if (quantities == null) return;
        // A date may map to several columns or to none, and the quantity is added to each mapped
        // column.
        int[] columnIndices = condition.columnIndicesOf(date);
        for (int index: columnIndices) {
          quantities.quantities[index] = quantities.quantities[index].add(qty);
        }
      }
    });
    
    progRoot.done();
  }
  
  public class GoodsQuantityRow {

    public final Long goodsId;
    public final GsQuantity[] quantities;
    
    public GoodsQuantityRow(Long goodsId, int nDates) {
      this.goodsId = goodsId;
      this.quantities = new GsQuantity[nDates];
      for (int i = 0; i < nDates; i++) quantities[i] = GsQuantity.ZERO;
    }

    public Goods getGoods() {
      // Looks the record up through the session on every call; the row caches nothing.
      return session.getById(goodsId);
    }
    
    public GsQuantity getQuantity(int index) {
      return quantities[index];
    }

    /**
     * Sums all columns starting from ZERO, so a row with no columns totals ZERO.
     */
    public GsQuantity getTotal() {
      GsQuantity total = GsQuantity.ZERO;
      for (GsQuantity qty:  quantities) {
        total = total.add(qty);
      }
      return total;
    }
  }
 
}
