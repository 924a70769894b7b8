/*
 * General chart panel of the counting windows. showData draws a RangeChart as a combined chart, or
 * a single ValueModel as a line chart over its domain (one line per sample row), through a
 * ChartView. ChartDialog puts a panel into a popup whose result is the panel itself. Setting is the
 * stored base of the bubble-chart settings.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.widgets.Control;

public class ChartPanel<D, S> extends BasePanel {

  private ChartView chartView;

  public ChartPanel() {
    addChildren(chartView = new ChartView());
    panelItem = new FormItem(this, chartView.getPanelItem());
  }

  /** 複数データのチャートを表示する。nullなら消去 */
  public void showData(RangeChart<?> chart) {
    chartView.setModel(chart);
  }

  /** 一つのデータを折れ線で表示する。nullなら消去 */
  public void showData(ValueModel<D, S> model) {
    RangeChart<D> chart = null;
    if (model != null) {
      chart = new RangeChart<D>(model.getTitle(), model.getDomain());
      chart.add(model, ChartKind.LINE);
    }
    chartView.setModel(chart);
  }

  public static class ChartDialog extends PopupPanel<ChartPanel<?, ?>> implements ResultDialog {
    public ChartDialog(Control parentControl) {
      super(parentControl, "", new ChartPanel<>());
    }

    @Override
    public Object getContent() {
      return getPanel();
    }
  }

  /** バブルチャートの設定 */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** バブルの大きさを売上貢献度で表すか（falseなら固定サイズ） */
    public boolean displayBubble;

    /** バブルの大きさの倍率（％） */
    public int bubbleScale = 100;

    /** 線の太さ */
    public int strokeSize = 1;

    /** 横縦スケールを固定するか */
    public boolean fixedScale;

    /** 固定スケール時のX最小、X最大、Y最小、Y最大 */
    public int[] scaleValues = { 0, 100, 0, 100 };
  }
}
