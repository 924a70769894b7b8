/*
 * Builds the staff-by-sales-category sales report. build() loads the stored staff sums for the
 * report's range and date interval and keeps one level-1 row per staff and category pair. It adds
 * each record's sales and customer count to every column that indicesFor gives for the record's
 * date. The rows are then sorted, and a level-0 grand total row is placed first.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.counting.SalesStaffSum;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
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
 * 担当者販売区分別集計
 * 
 */
public class StaffSalesSummary extends SummaryReport {

  private static final Logger LOG = LoggerFactory.getLogger(StaffSalesSummary.class);
  
	public StaffSalesSummary(Session session) {
		super(session, 
				new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), 
				"スタッフ・販売区分別売上集計");		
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
		SalesStaffSum.SalesStaffSumStore salesStaffSumStore =
		    (SalesStaffSum.SalesStaffSumStore)session.getRelated(SalesStaffSum.class);
		
		// 集計レコード
		SalesStaffSum[] recs  = salesStaffSumStore.getRecordsByQuery(
		    null,
		    "select f_id from gs_sales_staff_sum  where sss_range="+getSumRange().ordinal()+" and sss_date between ? and ?",
		    new Object[] { startDate, endDate });
		
		// スタッフ・販売区分ごとの行
		Map<StaffCustomerKey,SalesRow> keyToRow = new HashMap<>();
		// Records for the same staff and category are merged into one row through the map keyed by
		// that pair.
		for (SalesStaffSum rec: recs) {
		  
			if (LOG.isTraceEnabled()) {
				LOG.trace("rec:" + rec);
			}
			
			// このスタッフ/販売区分についての行をマップから取得。無ければ作成
			Staff staff = rec.getStaff();
			SalesCategory category = rec.getCategory();
			// The lookup relies on the equality of the Pair it extends.
			StaffCustomerKey key = new StaffCustomerKey(staff, category);
			
			SalesRow row = keyToRow.get(key);
			if (row == null) {
				// The label joins the staff name and the category name; the row's level is 1 so it
				// sits under the total.
				row = new SalesRow(key.first.getName() + "：" + key.second.sct_name).withLevel(1);
				keyToRow.put(key, row);
			}

			// One record date can map to several columns, and the values are added to each of
			// them.
			for (int index: indicesFor(rec.sss_date)) {
			  
			  // 値を加算  
			  ElementSums sales = row.getCell(index);
			  sales.add(SummaryItem.SALES_INCL_TAX, rec.sss_sales_price);
			  sales.add(SummaryItem.CUSTOMERS, rec.sss_customers);
			}
		}
		
    this.rows = new ArrayList<>(keyToRow.values());
    // Sorting happens before the total row is inserted, so the total always stays at index 0.
    Collections.sort(rows);

    SalesRow totalRow = new SalesRow("総合計").withLevel(0);
    for (SalesRow row: rows) {
      // The total is the sum of all staff and category rows.
      totalRow.accumulate(row);
    }
    rows.add(0, totalRow);
	}
	
	private class StaffCustomerKey extends Pair<Staff, SalesCategory> {
	  
		private StaffCustomerKey(Staff staff, SalesCategory category) {
			super(staff, category);
		}		
	}
}
