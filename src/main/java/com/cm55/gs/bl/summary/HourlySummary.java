/*
 * Builds the hourly sales report: it loads the stored per-hour sums for the configured range and
 * period, merges them into one SalesRow per hour, sorts those rows and puts a grand-total row on
 * top. build fills the inherited rows field, and each record may feed several cells, one for each
 * index indicesFor returns for its date.
 */
package com.cm55.gs.bl.summary;

import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import com.cm55.gs.db.counting.HourlySum;
import com.cm55.gs.db.counting.HourlySum.HourlySumMaker;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

/**
 * 時間帯別の売上集計を行う。
 * 
 */
public class HourlySummary extends SummaryReport {
	
	private static final Logger logger = LoggerFactory.getLogger(HourlySummary.class);
		
	public HourlySummary(Session session) {
		super(session, new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), "時間帯別売上集計");
	}
	
	/**
	 * 設定された期間内の時間別売上集計を行う。
	 * 
	 * <pre>
	 * 集計データの存在する時間ごとに行を生成し、時間順に並べる。
	 * 先頭には総合計の行を置く。
	 * </pre>
	 */
	@Override
	protected void build(ProgressInfo progRoot) {

		EDate startDate = getStartDate(); // 集計開始日付
		EDate endDate = getEndDate(); // 集計終了日付
		
		// 集計期間内の時間別集計データを取得する
		if (logger.isTraceEnabled()) logger.trace("doEnsure " + startDate + "," + endDate);
		HourlySumMaker sumStore = (HourlySumMaker) session.getRelated(HourlySum.class);
		HourlySum[] recs = sumStore.getRecordsByQuery(null, 
				"select f_id from gs_sales_hour_sum " +
				" where shs_range=" + getSumRange().ordinal() + 
				" and shs_date between ? and ?",
				new Object[] { startDate, endDate });
		
		// 時間別に集計データを入れる
		Map<Integer, SalesRow> hourToRow = new HashMap<Integer, SalesRow>();
		for (HourlySum rec: recs) {
			if (logger.isTraceEnabled()) logger.trace("rec:" + rec);
			
			// The hour is the row key, so records for the same hour merge into one row whatever
			// their date; hour 9 gets the label "09".
			SalesRow row = hourToRow.get(rec.shs_hour);
			if (row == null) {
				Formatter formatter = new Formatter();
				formatter.format("%02d", rec.shs_hour);
				row = new SalesRow(formatter.toString());
				row.withLevel(1);
				hourToRow.put(rec.shs_hour, row);
			}
			int[] indices = indicesFor(rec.shs_date);
			for (int index: indices) {
				ElementSums cell = row.getCell(index);
				cell.add(SummaryItem.SALES_INCL_TAX, rec.shs_sales_price);
				cell.add(SummaryItem.CUSTOMERS, rec.shs_customers);
			}
		}
		rows = new ArrayList<>(hourToRow.values());
		Collections.sort(rows);
		// The total is built after sorting and inserted at index 0, so it stays first and never
		// adds itself; with no records the report holds only this row.
		SalesRow totalRow = new SalesRow("総合計");
		totalRow.withLevel(0);
		for (SalesRow row: rows) totalRow.accumulate(row);
		rows.add(0, totalRow);
	}
}
