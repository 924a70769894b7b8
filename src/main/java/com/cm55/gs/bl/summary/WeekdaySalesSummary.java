/*
 * Builds the weekday sales report. build() loads the stored weekday sums for the report's range
 * and date interval into a level-0 total row followed by seven level-1 weekday rows. It adds each
 * record's sales and customers to every column that indicesFor gives for its date, and then adds
 * the seven weekday rows into the total.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.counting.WeekdaySum;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * 曜日別売上集計
 * 
 */
public class WeekdaySalesSummary extends SummaryReport {

  private static final Logger LOG = LoggerFactory.getLogger(WeekdaySalesSummary.class);
  
	public WeekdaySalesSummary(Session session) {
		super(session, 
				new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), 
				"曜日別売上集計");		
	}
	
	/**
	 * 実際の帳簿を求める。
	 * @param progRoot
	 */
	@Override
	protected void build(ProgressInfo progRoot) {
	  
	  EDate startDate = getStartDate();
	  EDate endDate = getEndDate();
	  
	  if (LOG.isTraceEnabled()) {
	    LOG.trace("doEnsure " + startDate + "," + endDate);
	  }
	  
		WeekdaySum.WeekdaySumMaker weekdaySumMaker =
		    (WeekdaySum.WeekdaySumMaker)session.getRelated(WeekdaySum.class);
		
		WeekdaySum[] recs  = weekdaySumMaker.getRecordsByQuery(
		    null,
		    "select f_id from gs_sales_youbi_sum "
		    +" where sys_range="+getSumRange().ordinal()+" and sys_date between ? and ?",
		    new Object[] { startDate, endDate });		
		// Room for the total row plus the seven weekday rows.
		this.rows = new ArrayList<>(8);
		
		rows.add(new SalesRow("総合計").withLevel(0));
		for (int i = 0; i < 7; i++)  rows.add(new SalesRow(EDate.WEEKDAY_NAMES[i]).withLevel(1));
		// A record's weekday value is offset by one to skip the total row at index 0, so value 0
		// lands in row 1.
		for (WeekdaySum rec: recs) {
		  
			if (LOG.isTraceEnabled()) {
				LOG.trace("rec:" + rec);
			}
			
			// 曜日の行
			SalesRow row = rows.get(rec.sys_youbi + 1);
			
			// One date can feed several columns, and the values are added to each.
			for (int index: indicesFor(rec.sys_date)) {
			  
			  // 値を加算  
			  ElementSums sales = row.getCell(index);
			  sales.add(SummaryItem.SALES_INCL_TAX, rec.sys_sales_price);
			  sales.add(SummaryItem.CUSTOMERS, rec.sys_customers);
			}
		}
		
		// 総合計行を構築
		for (int i = 1; i < rows.size(); i++) {
		  // The total is built only after every record is added, by summing rows 1 through 7 into
		  // row 0.
		  rows.get(0).accumulate(rows.get(i));
		}
	}
}
