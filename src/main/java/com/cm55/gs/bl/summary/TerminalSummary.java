/*
 * Builds the per-terminal sales report from the stored terminal sums for the configured range and
 * period: one SalesRow per terminal, with a grand-total row first. Each record adds its sales and
 * customer count to every cell indicesFor returns for its date. The finished list goes into the
 * inherited rows field.
 */
package com.cm55.gs.bl.summary;

import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import com.cm55.gs.db.counting.TerminalSalesSum;
import com.cm55.gs.db.counting.TerminalSalesSum.TerminalSalesSumMaker;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TerminalSummary extends SummaryReport {
	
	private static final Logger logger = LoggerFactory.getLogger(TerminalSummary.class);

	public TerminalSummary(Session session) {
		super(session, new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), "端末別売上集計");
	}

	@Override
	protected void build(ProgressInfo progRoot) {

		EDate startDate = getStartDate(); // 集計開始日付
		EDate endDate = getEndDate(); // 集計終了日付
		
		// 集計期間内の端末別集計データを取得する
		if (logger.isTraceEnabled()) logger.trace("doEnsure " + startDate + "," + endDate);
		TerminalSalesSumMaker sumStore = (TerminalSalesSumMaker) session.getRelated(TerminalSalesSum.class);
		TerminalSalesSum[] recs = sumStore.getRecordsByQuery(null, 
				"select f_id from gs_sales_terminal_sum " +
				" where sts_range=" + getSumRange().ordinal() + 
				" and sts_date between ? and ?",
				new Object[] { startDate, endDate });
		
		// 端末別に集計データを入れる
		Map<Terminal, SalesRow> terminalToRow = new HashMap<Terminal, SalesRow>();
		for (TerminalSalesSum rec: recs) {
			if (logger.isTraceEnabled()) logger.trace("rec:" + rec);
			
			// 端末に対応するSalesRowを取得する
			Terminal terminal = rec.getTerminal();
			// Grouping relies on Terminal's equals and hashCode; the row takes the terminal's name
			// when the terminal is first seen.
			SalesRow row = terminalToRow.get(terminal);
			if (row == null) {
				row = new SalesRow(terminal.trm_name).withLevel(1);
				terminalToRow.put(terminal, row);
			}
			
			// 該当日付に対応する各セルに全集計値を加算する
			int[] indices = indicesFor(rec.sts_date);
			for (int index: indices) {
				ElementSums cell = row.getCell(index);
				cell.add(SummaryItem.SALES_INCL_TAX, rec.sts_sales_price);
				cell.add(SummaryItem.CUSTOMERS, rec.sts_customers);
			}
		}
		
		// 端末別のSalesRowを順序不定のリストにする
		ArrayList<SalesRow> rowList = new ArrayList<>(terminalToRow.values());
		// 総合計行
		SalesRow totalRow = new SalesRow("総合計").withLevel(0);
		// Terminal rows keep HashMap iteration order, which is not sorted. The total sums them
		// before it is placed at index 0, so it is never counted into itself; with no records only
		// the total row remains.
		for (SalesRow row: rowList) totalRow.accumulate(row);
		rowList.add(0, totalRow);
		rows = rowList;
	}
}
