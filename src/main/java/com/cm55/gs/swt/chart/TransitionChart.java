/*
 * Chart of a total over time: setData draws the given RangeChart through a ChartView, a null
 * chart clears it. View puts a panel into a popup whose result is the panel itself.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;

import org.eclipse.swt.widgets.Control;

public class TransitionChart extends BasePanel {

  private ChartView chartView;

  public TransitionChart() {
    addChildren(chartView = new ChartView());
    panelItem = new FormItem(this, chartView.getPanelItem());
  }

  public void setData(RangeChart<String> chart) {
    chartView.setModel(chart);
  }

  public static class View extends PopupPanel<TransitionChart> implements ResultDialog {
    public View(Control parentControl) {
      super(parentControl, "", new TransitionChart());
    }

    @Override
    public Object getContent() {
      return getPanel();
    }
  }
}
