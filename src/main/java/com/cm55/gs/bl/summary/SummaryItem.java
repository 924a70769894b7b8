/*
 * Defines the summary items as shared constants. Each pairs a title with the number of fraction
 * digits used when formatting its values; there is no equals override, so items compare by
 * identity.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.db.value.GsValue;

/**
 * 集計項目。
 * 
 *
 */
public class SummaryItem extends SumElement {
	
	/** 売上(込) */
	public final static SummaryItem SALES_INCL_TAX = new SummaryItem("売上(込)");
	
	/** 売上(別) */
	public final static SummaryItem SALES_EXCL_TAX = new SummaryItem("売上(別)");
	
	/** 原価(別)　*/
	public final static SummaryItem COST_EXCL_TAX = new SummaryItem("原価(別)");
	
	/** 粗利額 */
	public final static SummaryItem GROSS_PROFIT = new SummaryItem("粗利額");
	
	/** 粗利率 */
	public final static SummaryItem GROSS_MARGIN = new SummaryItem("粗利率", 2);
	
	/** 客数 */
	public final static SummaryItem CUSTOMERS = new SummaryItem("客数");
	
	/** 仕入(別) */
	public final static SummaryItem PURCHASE_EXCL_TAX = new SummaryItem("仕入(別)");
	
	/** 売上数量 */
	public final static SummaryItem SALES_QUANTITY = new SummaryItem("売上数量");
	
	/** 仕入数量 */
	public final static SummaryItem PURCHASE_QUANTITY = new SummaryItem("仕入数量");
	
	public SummaryItem(String desc) {
		this(desc, 0);
	}
	
	public SummaryItem(String desc, int fractions) {
		super(desc, fractions);
	}
	
	/**
	 * Items with fraction digits (GROSS_MARGIN is the only such constant) are formatted with that
	 * many digits and the true flag, then each '.' becomes the full-width '．'. All others use zero
	 * digits and false.
	 */
	public String format(double value) {
		if (fractionDigits > 0) return GsValue.format(value, fractionDigits, true).replace('.', '．');
		return GsValue.format(value, 0, false);
	}
}
