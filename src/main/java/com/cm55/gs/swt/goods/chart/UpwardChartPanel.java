/*
 * Sales trend of the best-selling goods under a class node: one line per goods item across the
 * periods of the chosen span. UpwardChartWindow puts the panel in a popup whose result is the
 * panel itself.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.swt.BaseDialog.ResultDialog;

import org.eclipse.swt.widgets.Control;

/**
 * 売上動向チャート
 */
public class UpwardChartPanel extends GoodsSalesChartBase {

  @Override
  protected RangeChart<?> createChart(String title, Domain<Object> domain) {
    ValueDef def = new ValueDef("売上金額", "円");
    ValueModel<Object, String> model = new ValueModel<>(title + "　売上動向", domain, new ValueDefSet(def));
    for (int row = 0; row < goodsList.size(); row++) {
      GoodsSales gs = goodsList.get(row);
      model.setSample(row, gs.goods.getFullName());
      for (int col = 0; col < gs.sales.length; col++) {
        model.setCellValue(row, col, def, gs.sales[col]);
      }
    }
    RangeChart<Object> chart = new RangeChart<>(model.getTitle(), domain);
    chart.add(model, ChartKind.LINE);
    return chart;
  }

  public static class UpwardChartWindow extends PopupPanel<UpwardChartPanel> implements ResultDialog {
    public UpwardChartWindow(Control parentControl) {
      super(parentControl, "売上動向", new UpwardChartPanel());
    }
    @Override
    public Object getContent() {
      return getPanel();
    }
  }
}
