/*
 * Builds a sales summary with one row per bargain-and-goods pair, summing tax-included sales and
 * customer counts from stored BargainSum records into the period columns that SummaryReport.ensure
 * prepares. build queries the records for the current range and dates and groups them by a key
 * pairing bargain with goods. It spreads each record over the column indices its date maps to,
 * then sorts the rows and puts a grand-total row first. openRow lets a row open its goods record
 * for editing.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.counting.BargainSum;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 特売・商品別の売上集計データを作成する。
 * 
 *
 */
public class SalesSummaryReport extends SummaryReport {

  private static final Logger log = LoggerFactory.getLogger(SalesSummaryReport.class);
  
  public SalesSummaryReport(Session session) {
    // Only these two items are tracked, so every cell carries tax-included sales and customers,
    // and the chart and Excel output iterate exactly this list.
    super(session, new ElementList(
      SummaryItem.SALES_INCL_TAX,
      SummaryItem.CUSTOMERS
    ), "特売・商品別売上集計");
  }
  
  /**
   * 構築する。
   */
  @Override
  protected void build(ProgressInfo progRoot) {
    if (progRoot==null) progRoot = new ProgressInfo();
    EDate startDate = getStartDate();
    EDate endDate = getEndDate();
    if (log.isTraceEnabled()) log.trace("doEnsure " + startDate + "," + endDate);
    
    ProgressInfo progArray = progRoot.addChild(null, 3);
    
    // 特売—商品の組み合わせで一意にローを決定する
    Map<BargainGoodsKey, SalesRow> keyToRow = new HashMap<>();
    // 集計テーブルから集計レコードを取得する。日付でフィルタリングする。
    BargainSum.BargainSumStore sumStore = (BargainSum.BargainSumStore)session.getRelated(BargainSum.class); 
    // The sbs_range filter compares against the enum ordinal, so only records stored at the
    // current range's granularity are read; the date bounds come from getStartDate and getEndDate,
    // which in moving-total month mode reach back eleven months before the first column.
    BargainSum[] recs = sumStore.getRecordsByQuery(progArray.addChild("集計レコード取得", 1),
      "select f_id from gs_sales_bargain_sum " + 
      " where sbs_range=" + getSumRange().ordinal() + " and sbs_date between ? and ?", 
      new Object[]{startDate, endDate}
    );
    
    ProgressInfo recProgress = progArray.addChild("キー・行マップ", recs.length);
    for (BargainSum rec: recs) {
      recProgress.inc();
      if (log.isTraceEnabled()) log.trace("rec:" + rec);
      Bargain bargain = rec.getBargain();
      Goods goods = rec.getGoods();
      BargainGoodsKey sc = new BargainGoodsKey(bargain, goods);
      // 該当する行
      SalesRow row = keyToRow.get(sc);
      // The first record seen for a key creates its row, titled with the bargain title and the
      // goods full name and carrying the goods id that openRow uses later.
      if (row == null) {
        row = new SalesRow(sc.second.f_id, sc.first.bgn_title + "：" + sc.second.getFullName()).withLevel(1);
        keyToRow.put(sc, row);
      }
      // このレコードの日付に対応するセルカラムを取得
      int indices[] = indicesFor(rec.sbs_date);
      
      // A record maps to one column, or in moving-total mode to up to twelve, and its amounts are
      // added to each of them.
      for (int index: indices) {
        ElementSums cell = row.getCell(index);
        cell.add(SummaryItem.SALES_INCL_TAX, rec.sbs_sales_price);
        cell.add(SummaryItem.CUSTOMERS, rec.sbs_customers);
      }
    }
    recProgress.done();
    
    this.rows = new ArrayList<SalesRow>(keyToRow.values());
    // Sorting uses SalesRow's natural order; the total row is inserted only after sorting, so it
    // always sits at index 0.
    Collections.sort(rows);
    
    SalesRow totalRow = new SalesRow("総合計").withLevel(0);
    // The total row is accumulated from every sorted row, so it sums all bargain-goods rows column
    // by column.
    for (SalesRow row: rows) totalRow.accumulate(row);
    rows.add(0, totalRow);
    
    progRoot.done();
  }

  @Override
  public void openRow(int index) {
    // Opens the goods store whatever storeClass holds, treating the row id as a goods id; a row
    // whose id is null is ignored.
    Long id = rows.get(index).id;
    if (id == null) return;
    Goods.GoodsStore store = (Goods.GoodsStore)session.getRelated(Goods.class);
    store.select(this, id);
  }
  
  /**
   * Grouping in build relies on Pair's equality and hashing over the bargain and goods pair.
   */
  private class BargainGoodsKey extends Pair<Bargain, Goods> {
    
    private BargainGoodsKey(Bargain bargain, Goods goods) {
      super(bargain, goods);
    }

  }
  
}
