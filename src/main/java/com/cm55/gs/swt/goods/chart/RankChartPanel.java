/*
 * Sales ranking of the goods under a class node: one bar per best-selling goods item, its sales
 * amount over the whole chosen span. RankChartWindow puts the panel in a popup whose result is
 * the panel itself.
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
 * 売上順位チャート
 */
public class RankChartPanel extends GoodsSalesChartBase {

  @Override
  protected RangeChart<?> createChart(String title, Domain<Object> domain) {
    String[] names = new String[goodsList.size()];
    for (int i = 0; i < names.length; i++) names[i] = (i + 1) + "." + goodsList.get(i).goods.getFullName();
    Domain<String> goodsDomain = new Domain<>("商品", names);
    ValueDef def = new ValueDef("売上金額", "円");
    ValueModel<String, String> model = new ValueModel<>(title + "　売上順位", goodsDomain, new ValueDefSet(def));
    model.setSample(0, "売上金額");
    for (int col = 0; col < names.length; col++) {
      model.setCellValue(0, col, def, goodsList.get(col).total);
    }
    RangeChart<String> chart = new RangeChart<>(model.getTitle(), goodsDomain);
    chart.add(model, ChartKind.BAR);
    return chart;
  }

  public static class RankChartWindow extends PopupPanel<RankChartPanel> implements ResultDialog {
    public RankChartWindow(Control parentControl) {
      super(parentControl, "売上順位", new RankChartPanel());
    }
    @Override
    public Object getContent() {
      return getPanel();
    }
  }
}
