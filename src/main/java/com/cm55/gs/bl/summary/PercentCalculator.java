/*
 * Walks a class tree and adds derived ratios to each node's row, comparing every cell with the
 * cell at the same position in the top row. calculateRatios handles one ElementSums at a time:
 * sales share, gross margin, annualised stock turnover, and two products built from these.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.br.ClassTree;

class PercentCalculator {
  final RatioReport outer;
  private final SumRowBuilder nodeCounter;
  private final SalesRow topRow;

  PercentCalculator(RatioReport outer, SumRowBuilder nodeCounter, SalesRow topRow) {
    this.outer = outer;
    this.nodeCounter = nodeCounter;
    this.topRow = topRow;
  }

  /**
   * Recurses depth first; because cells are paired by position with topRow's cells, a row must not
   * have more cells than topRow.
   */
  void addTree(ClassTree.Node node) {

    SalesRow row = nodeCounter.rowFor(node);
    calculateRatios(row.getTotal(), topRow.getTotal());
    int i = 0;
    for (ElementSums cell: row.cells) {
      calculateRatios(cell, topRow.cells.get(i++));
    }

    for (ClassTree.Node child: node.getChildArray()) addTree(child);
  }
    
  void calculateRatios(ElementSums sums, ElementSums topRow) {
    // 全体に占める構成比を計算
    double zensobaSales = topRow.getValue(SummaryItem.SALES_EXCL_TAX);
    double kousei = 0;
    if (zensobaSales != 0) {
      // Sales share as a percentage to two decimals: 2,500 of 10,000 gives round(2500.0)/100 =
      // 25.0; with a zero total the share is neither added nor used.
      kousei = Math.round(10000.0 * sums.getValue(SummaryItem.SALES_EXCL_TAX) / zensobaSales) / 100.0;
      sums.add(RatioReport.SALES_PERCENT, kousei);
    }

    // 粗利率を求める
    double rieki = sums.getValue(SummaryItem.GROSS_PROFIT);
    double shirael = sums.getValue(SummaryItem.COST_EXCL_TAX);
    double rieki5 = 0;
    if (rieki + shirael != 0) {
      // Profit 300 and cost 700 give round(3000.0)/100 = 30.0.
      sums.add(SummaryItem.GROSS_MARGIN, rieki5 = Math.round(10000.0 * rieki / (rieki + shirael)) / 100.0);
    }

    // 在庫回転率を求める
    double shirae = sums.getValue(SummaryItem.COST_EXCL_TAX);
    double zaiko = sums.getValue(RatioReport.AVERAGE_INVENTORY);
    double kaiten = 0;
    // Computed only when average inventory is at least 1 in magnitude: a monthly cost of 100
    // becomes 1,200 a year, and with inventory 200 the turnover is 6.
    if (Math.abs(zaiko) >= 1) {
      switch (outer.getSumRange()) {
      case MONTH:
        shirae = shirae * 12;
        break;
      case DAY:
        shirae = shirae * 365;
        break;
      }
      // 仕入は１年換算の値
      kaiten = shirae / zaiko;
      sums.add(RatioReport.STOCK_TURNOVER, kaiten);
    }

    // 在庫利回率を求める
    double riritsu = rieki5 * kaiten;
    // Margin times turnover, for example 30.0 × 6 = 180; it is 0 when either one was not computed.
    sums.add(RatioReport.GROSS_MARGIN_TO_INVENTORY, riritsu);

    // 売上構成比利回りを求める
    double kouseiriritsu = kousei * riritsu / 100.0;
    // Values are added rather than set, so each cell must pass through here only once.
    sums.add(RatioReport.SALES_GROSS_MARGIN_TO_INVENTORY, kouseiriritsu);
  }
}
