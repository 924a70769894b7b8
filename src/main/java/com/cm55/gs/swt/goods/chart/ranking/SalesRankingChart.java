/*
 * Goods information window: the monthly sales rank of one goods item among all goods over the
 * last twelve months (1 is the best seller; a month without sales of it has no rank), read from
 * the goods sales sums. SalesRankingWindow is the dialog the goods information button opens.
 */
package com.cm55.gs.swt.goods.chart.ranking;

import com.cm55.grid.FormItem;
import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

import org.eclipse.swt.widgets.Control;

/**
 * 商品の売上順位
 */
public class SalesRankingChart extends AbstractEditor<Goods> {

  /** 表示する月数 */
  static final int MONTHS = 12;

  /**
   * The chart panel is keyed by YearMonth, one column per month of the domain.
   */
  private ChartPanel<YearMonth, String> chartPanel;

  public SalesRankingChart() {
    super(Goods.class, false);
    addChildren(chartPanel = new ChartPanel<>());
    panelItem = new FormItem(this, chartPanel.getPanelItem());
  }

  @Override
  protected void refresh() {
    // With no goods item loaded, the chart is cleared.
    if (record == null) {
      chartPanel.showData((RangeChart<?>)null);
      return;
    }
    // The domain covers the current month and the 11 before it; for example, if the current month
    // is March, it runs from April of the previous year through March.
    Domain.MonthDomain domain = new Domain.MonthDomain("月", new YearMonth(new EDate()).plusMonths(1 - MONTHS), MONTHS);
    ValueDef rank = new ValueDef("売上順位", "位");
    ValueModel<YearMonth, String> model = new ValueModel<>(null, domain, new ValueDefSet(rank));
    model.setSample(0, "売上順位");
    // その月の商品の売上金額を上回る商品の数＋１が順位
    session.queryAsync(null,
      "select b.sgs_date, count(a.f_id) from gs_sales_goods_sum b"
        + " left join gs_sales_goods_sum a on a.sgs_range=b.sgs_range and a.sgs_date=b.sgs_date"
        + " and a.sgs_sales_price > b.sgs_sales_price"
        + " where b.sgs_goods_id=? and b.sgs_range=? and b.sgs_date between ? and ?"
        + " group by b.sgs_date",
      new Object[] { record.f_id, SumRange.MONTH.ordinal(), domain.getStart(), domain.getEnd() },
      new QueryResult.RowCallback() {
        @Override public void onRow(QueryResult qr) {
          int col = domain.indexOf(qr.getDate(0));
          if (col < 0) return;
          // Rank is the count plus one; for example, 2 goods items selling more give rank 3.
          model.setCellValue(0, col, rank, qr.getInt(1) + 1);
        }
      });
    // The chart title is the goods item's full name followed by the rank label.
    RangeChart<YearMonth> chart = new RangeChart<>(record.getFullName() + "　売上順位", domain);
    chart.add(model, ChartKind.LINE);
    chartPanel.showData(chart);
  }

  public static class SalesRankingWindow extends GoodsPanel implements ParamDialog {
    public SalesRankingWindow(Control parentControl) {
      super(parentControl, "売上順位", new SalesRankingChart());
    }
  }
}
