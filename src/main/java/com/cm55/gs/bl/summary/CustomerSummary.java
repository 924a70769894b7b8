/*
 * Fills customer summary rows with tax-included sales and customer counts read from
 * gs_sales_customer_sum for the current range and date span. Each database row goes to the
 * builder's rows for its customer ID, or to a single row from unspecifiedCustomerRow when the ID
 * is null. The amounts are added into every column its date maps to.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 
 * 顧客別、日付単位に売上額を集計する。
 * <p>
 * 無所属顧客の場合は、「不特定顧客」。
 * <p>
 * 
 * 集計行は、item(顧客ID)に依存する情報である。
 */
public class CustomerSummary extends ClassifiedSummary {
  private static final Logger logger = LoggerFactory.getLogger(CustomerSummary.class);
  
  public CustomerSummary(Session session) {
    super(session, new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), "集計");
  }
  
  @Override
  protected void fillData(ProgressInfo progRoot, final SumRowBuilder nodeCounter) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    Where where = new Where();
    where.andWhere("scs_range="+getSumRange().ordinal());
    where.andWhere("scs_date between ? and ?");
    session.queryAsync(
      progRoot,
      "select scs_customer_id, scs_date, scs_sales_price, scs_trade_count from gs_sales_customer_sum" + where,
      new Object[] {getStartDate(), getEndDate() },
      new RowCallback() {
        @Override
        public void onRow(QueryResult rowCursor) {
          
          Long customerId = (Long)rowCursor.getObject(0);
          SalesRow[] rows;
          if (customerId != null) {
            
            rows = nodeCounter.rowsForItem(customerId);
            // Customers for which the builder has no rows are skipped.
            if (rows.length == 0) return;
          } else {
            // 顧客なし
            rows = new SalesRow[]{nodeCounter.unspecifiedCustomerRow(" (不特定顧客)")};
          }
          
          EDate date = rowCursor.getDate(1);
          GsPrice salesPrice = new GsPrice(rowCursor.getNumber(2));
          int tradeCount = rowCursor.getInt(3);
          // A date may fall into several columns, and each of them receives the amounts.
          int[] colIndices = indicesFor(date);
          
          for (SalesRow row: rows) {
            for (int colIndex: colIndices) {
              ElementSums acc = row.getCell(colIndex);
              acc.add(SummaryItem.SALES_INCL_TAX, salesPrice);
              // The trade count is what is accumulated as the CUSTOMERS value.
              acc.add(SummaryItem.CUSTOMERS, tradeCount);
            }
          }
        }
      });
    progRoot.done();
  }
  
  
}
