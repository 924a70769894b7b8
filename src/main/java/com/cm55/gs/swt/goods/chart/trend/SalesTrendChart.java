/*
 * Goods information window: the monthly sales trend of one goods item over the last twelve months,
 * sales amount as bars and sales quantity as a line, read from the goods sales sums.
 * SalesTrendWindow is the dialog the goods information button opens.
 */
package com.cm55.gs.swt.goods.chart.trend;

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
 * 商品の売上動向
 */
public class SalesTrendChart extends AbstractEditor<Goods> {

  /** 表示する月数 */
  static final int MONTHS = 12;

  /**
   * Created in the constructor and reused on every refresh; each refresh replaces the whole chart
   * it shows.
   */
  private ChartPanel<YearMonth, String> chartPanel;

  public SalesTrendChart() {
    super(Goods.class, false);
    addChildren(chartPanel = new ChartPanel<>());
    // The form item wraps only the chart panel's item, so the chart takes the editor's whole area.
    panelItem = new FormItem(this, chartPanel.getPanelItem());
  }

  @Override
  protected void refresh() {
    // With no goods record the chart is cleared and no query is issued.
    if (record == null) {
      chartPanel.showData((RangeChart<?>)null);
      return;
    }
    // plusMonths(1 - MONTHS) is plusMonths(-11), so the twelve columns run from eleven months back
    // up to and including the current month.
    Domain.MonthDomain domain = new Domain.MonthDomain("月", new YearMonth(new EDate()).plusMonths(1 - MONTHS), MONTHS);
    ValueDef amount = new ValueDef("売上金額", "円");
    ValueDef quantity = new ValueDef("売上数量");
    ValueModel<YearMonth, String> amountModel = new ValueModel<>(null, domain, new ValueDefSet(amount));
    ValueModel<YearMonth, String> quantityModel = new ValueModel<>(null, domain, new ValueDefSet(quantity));
    amountModel.setSample(0, "売上金額");
    quantityModel.setSample(0, "売上数量");
    // Every month is preset to zero, so a month with no sum row still shows a zero bar and a zero
    // point.
    for (int col = 0; col < domain.count(); col++) {
      amountModel.setCellValue(0, col, amount, 0);
      quantityModel.setCellValue(0, col, quantity, 0);
    }
    // Asks for this goods item's monthly sums (SumRange.MONTH passed by ordinal) from the domain's
    // start to its end; each row goes to onRow, which writes into the same two models the chart is
    // given below.
    session.queryAsync(null,
      "select sgs_date, sgs_sales_price, sgs_quantity from gs_sales_goods_sum"
        + " where sgs_goods_id=? and sgs_range=? and sgs_date between ? and ?",
      new Object[] { record.f_id, SumRange.MONTH.ordinal(), domain.getStart(), domain.getEnd() },
      new QueryResult.RowCallback() {
        @Override public void onRow(QueryResult qr) {
          // indexOf maps the row's date to its month column; a negative index means the date falls
          // outside the domain, and the row is dropped.
          int col = domain.indexOf(qr.getDate(0));
          if (col < 0) return;
          amountModel.setCellValue(0, col, amount, qr.getDouble(1));
          quantityModel.setCellValue(0, col, quantity, qr.getDouble(2));
        }
      });
    // Both models share the month domain, so bars for amount and line points for quantity line up
    // month by month.
    RangeChart<YearMonth> chart = new RangeChart<>(record.getFullName() + "　売上動向", domain);
    chart.add(amountModel, ChartKind.BAR);
    chart.add(quantityModel, ChartKind.LINE);
    chartPanel.showData(chart);
  }

  public static class SalesTrendWindow extends GoodsPanel implements ParamDialog {
    public SalesTrendWindow(Control parentControl) {
      super(parentControl, "売上動向", new SalesTrendChart());
    }
  }
}
