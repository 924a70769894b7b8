/*
 * An item a sales summary sums (sales, cost, profit, customers ...), as the summary screens name
 * it: a title and the fraction digits it is shown with. The summary items of
 * com.cm55.gs.bl.summary.SummaryItem are the elements; the named constants here are those items.
 */
package com.cm55.gs.bl.sum;

import com.cm55.gs.bl.summary.SummaryItem;

/**
 * 集計要素
 */
public abstract class SumElement implements SumElementItems {

  /** 表題 */
  public final String title;

  /** 小数点以下桁数 */
  public final int fractionDigits;

  protected SumElement(String title, int fractionDigits) {
    this.title = title;
    this.fractionDigits = fractionDigits;
  }
}

/**
 * 集計画面が用いる要素の名前。インタフェースに置くことで、SummaryItemの初期化と循環しない。
 */
interface SumElementItems {
  /** 売上(込) */
  SummaryItem SALES = SummaryItem.SALES_INCL_TAX;
  /** 売上数量 */
  SummaryItem QUANTITY = SummaryItem.SALES_QUANTITY;
  /** 原価(別) */
  SummaryItem COST = SummaryItem.COST_EXCL_TAX;
  /** 粗利額 */
  SummaryItem PROFIT = SummaryItem.GROSS_PROFIT;
  /** 粗利率 */
  SummaryItem PROFIT_RATE = SummaryItem.GROSS_MARGIN;
  /** 客数 */
  SummaryItem CUSTOMERS = SummaryItem.CUSTOMERS;
}
