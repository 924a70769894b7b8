/*
 * A classified summary that, after its rows are filled and summed, adds the derived ratios of
 * every node (sales share, gross margin, stock turnover and the yields built from them) through
 * PercentCalculator, each cell compared with the same cell of the top node's row.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * 構成比・回転率等の比率を持つ分類集計
 */
public abstract class RatioReport extends ClassifiedSummary {

  /** 売上構成比 */
  public static final SummaryItem SALES_PERCENT = new SummaryItem("構成比", 2);

  /** 平均在庫 */
  public static final SummaryItem AVERAGE_INVENTORY = new SummaryItem("平均在庫");

  /** 在庫回転率 */
  public static final SummaryItem STOCK_TURNOVER = new SummaryItem("回転率", 2);

  /** 在庫利回率 */
  public static final SummaryItem GROSS_MARGIN_TO_INVENTORY = new SummaryItem("利回率", 2);

  /** 売上構成比利回り */
  public static final SummaryItem SALES_GROSS_MARGIN_TO_INVENTORY = new SummaryItem("構成比利回", 2);

  protected RatioReport(Session session, ElementList elements, String title) {
    super(session, elements, title);
  }

  @Override
  protected void build(ProgressInfo progRoot) {
    if (classTree == null) {
      rows = new ArrayList<SalesRow>();
      return;
    }
    Node topNode = currentNode != null ? currentNode : classTree.getRoot();
    SumRowBuilder builder = new SumRowBuilder(topNode);
    fillData(progRoot, builder);
    builder.sumRows();
    new PercentCalculator(this, builder, builder.rowFor(topNode)).addTree(topNode);
    rows = builder.listRows(level);
  }
}
