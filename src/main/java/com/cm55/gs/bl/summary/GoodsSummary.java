/*
 * Builds a sales report for a chosen list of goods IDs, set with setIds, which also calls reset.
 * build queries the goods sums for the configured range and period, limited to those IDs, and a
 * row callback adds each matching record to that goods' SalesRow. Rows then follow the order of
 * the ID list, one per ID, with no total row. With a class tree set, it sums instead by the
 * tree's nodes (fillData), and getSalesEfficiency charts the rows' sales share and margin.
 */
package com.cm55.gs.bl.summary;

import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import com.cm55.gs.bl.chart.Chart;
import com.cm55.gs.db.counting.GoodsSalesSum;
import com.cm55.gs.db.counting.GoodsSalesSum.GoodsSalesSumMaker;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.RowCallback;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 商品別の集計を行う。指定されるIDの商品に応じて集計する。
 */
public final class GoodsSummary extends ClassifiedSummary {
	
	private static final Logger logger = LoggerFactory.getLogger(GoodsSummary.class);

	/** 集計対象とする商品のID */
	private Long[] selectedIds = new Long[0];

	public GoodsSummary(Session session) {
		super(session, new ElementList(
				SummaryItem.SALES_INCL_TAX,
				SummaryItem.COST_EXCL_TAX,
				SummaryItem.CUSTOMERS),
				"基本分類別売上集計");
	}

	/**
	 * Null is rejected only when assertions are on; an empty array skips the query and yields a
	 * report with no rows.
	 */
	void setIds(Long[] ids) {
		assert ids != null;
		selectedIds = ids;
		reset();
	}
	
	Long[] getIds() {
		return selectedIds;
	}
	
	/**
	 * Scans the current ID list and returns the position of the ID, or -1 when it is absent; every
	 * entry must be non-null, since equals is called on it.
	 */
	int indexOfId(Long id) {
		for (int i = 0; i < selectedIds.length; i++) {
			if (selectedIds[i].equals(id)) return i;
		}
		return -1;
	}

	@Override
	protected void build(ProgressInfo progRoot) {
		// 分類ツリーが設定されていれば、そのノードを行として集計する
		if (classTree != null) {
			super.build(progRoot);
			return;
		}
 
		EDate startDate = getStartDate(); // 集計開始日付
		EDate endDate = getEndDate(); // 集計終了日付
		
		// 集計期間内の商品別集計データを取得
		if (logger.isTraceEnabled()) logger.trace("doEnsure " + startDate + "," + endDate);
		GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
		
		// 商品IDに応じたSalesRowは一時的にMapによって参照する。
		final Map<Long, SalesRow> idToRow = new HashMap<Long, SalesRow>();
		if (selectedIds.length > 0) {
			
			// 対象となる集計レコードをロードする
			GoodsSalesSumMaker sumStore = (GoodsSalesSumMaker) session.getRelated(GoodsSalesSum.class);
			// The ID array is passed as the third bind value after the two dates. The loop below
			// reads idToRow once queryAsync returns, so every onRow call must have finished by
			// then.
			session.queryAsync(null, 
				"select f_id from gs_sales_goods_sum" +
					" where sgs_range=" + getSumRange().ordinal() + 
					" and sgs_date between ? and ?" + 
					" and sgs_goods_id in ([)",
				new Object[] { startDate, endDate, selectedIds },
				new RowCallback() {
				public void onRow(QueryResult qr) {
					Long id = (Long) qr.getObject(0);
					GoodsSalesSum rec = sumStore.findById(id);
					Long goodsId = rec.sgs_goods_id;
					SalesRow row = idToRow.get(goodsId);
					if (row == null) {
						row = new SalesRow(goodsId, goodsStore.findById(goodsId).getFullName());
						idToRow.put(goodsId, row);
					}
					
					// レコードから集計値を取得する
					int[] indices = indicesFor(rec.sgs_date);
					for (int index: indices) {
						ElementSums cell = row.getCell(index);
						cell.add(SummaryItem.SALES_INCL_TAX, rec.sgs_sales_price);
						cell.add(SummaryItem.COST_EXCL_TAX, rec.sgs_cost_price);
						cell.add(SummaryItem.GROSS_PROFIT, rec.sgs_gross_profit);
						cell.add(SummaryItem.CUSTOMERS, rec.sgs_customers);
						cell.add(SummaryItem.SALES_QUANTITY, rec.sgs_quantity);
					}
				}
			});
		}

		// IDリストの順番に応じた行を構成する
		rows = new ArrayList<>();
		for (int i = 0; i < selectedIds.length; i ++) {
			Long goodsId = selectedIds[i];
			SalesRow row = idToRow.get(goodsId);
			// An ID with no records in the period still gets a row showing only the goods name, so
			// the row count always equals the ID count; a repeated ID adds the same row object
			// twice.
			if (row == null) {
				row = new SalesRow(goodsStore.findById(goodsId).getFullName());
			}
			rows.add(row);
		}
	}

	/** 分類ツリーの集計。期間内の商品別集計を、商品の属するノードの行に加える */
	@Override
	protected void fillData(ProgressInfo progRoot, final SumRowBuilder nodeCounter) {
		Long[] ids = nodeCounter.getItemIds().toArray(new Long[0]);
		if (ids.length == 0) return;
		session.queryAsync(progRoot,
			"select sgs_goods_id, sgs_date, sgs_sales_price, sgs_cost_price, sgs_gross_profit, sgs_customers, sgs_quantity"
				+ " from gs_sales_goods_sum where sgs_range=? and sgs_date between ? and ? and sgs_goods_id in ([)",
			new Object[] { getSumRange().ordinal(), getStartDate(), getEndDate(), ids },
			new RowCallback() {
				public void onRow(QueryResult qr) {
					int[] indices = indicesFor(qr.getDate(1));
					for (SalesRow row: nodeCounter.rowsForItem(qr.getLong(0))) {
						for (int index: indices) {
							ElementSums cell = row.getCell(index);
							cell.add(SummaryItem.SALES_INCL_TAX, qr.getDouble(2));
							cell.add(SummaryItem.COST_EXCL_TAX, qr.getDouble(3));
							cell.add(SummaryItem.GROSS_PROFIT, qr.getDouble(4));
							cell.add(SummaryItem.CUSTOMERS, qr.getInt(5));
							cell.add(SummaryItem.SALES_QUANTITY, qr.getDouble(6));
						}
					}
				}
			});
	}

	/**
	 * 販売効率。商品ごとに、売上構成比(X)、粗利率(Y)、粗利構成比(Z)を持つチャート。
	 */
	public Chart getSalesEfficiency() {
		int count = getRowCount();
		String[] names = new String[count];
		double salesTotal = 0, profitTotal = 0;
		for (int i = 0; i < count; i++) {
			names[i] = getRow(i).getName();
			salesTotal += getRow(i).getTotal().getValue(SummaryItem.SALES_INCL_TAX);
			profitTotal += getRow(i).getTotal().getValue(SummaryItem.GROSS_PROFIT);
		}
		Chart chart = new Chart("販売効率", "売上構成比(%)", "粗利率(%)", names, new String[] { "販売効率" });
		for (int i = 0; i < count; i++) {
			ElementSums total = getRow(i).getTotal();
			Chart.SamplePoint p = chart.cell(i, 0);
			p.setX(salesTotal == 0 ? 0 : total.getValue(SummaryItem.SALES_INCL_TAX) * 100 / salesTotal);
			p.setY(total.getValue(SummaryItem.GROSS_MARGIN));
			p.setZ(profitTotal == 0 ? 0 : total.getValue(SummaryItem.GROSS_PROFIT) * 100 / profitTotal);
		}
		return chart;
	}
}
