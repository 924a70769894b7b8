/*
 * Bubble chart of sales efficiency: each goods item is a bubble placed by its sales share (X) and
 * gross margin (Y), sized by its gross-profit share when the bubble setting asks for it, else
 * fixed. The ChartSettingPanel beside it edits the stored setting, and each change redraws the
 * chart. EfficiencyChartWindow puts the panel in a popup whose result is the panel itself.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.gs.bl.chart.Chart;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.chart.ChartDisplayPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;

import java.awt.BasicStroke;

import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYZDataset;

/**
 * 販売効率チャート
 */
public class EfficiencyChartPanel extends BasePanel {

  /** 固定サイズ時のバブルの直径（X軸の幅に対する割合） */
  private static final double FIXED_BUBBLE = 0.02;

  /** 可変スケール時の軸の最小幅（％）。標本が一つでも軸が潰れないようにする */
  private static final double MIN_RANGE = 10;

  /**
   * These fields hold the two child panels and the chart last passed to showEfficiency, which
   * redraw reads again on each setting change.
   */
  private ChartDisplayPanel displayPanel;
  private ChartSettingPanel settingPanel;
  private Chart chart;

  public EfficiencyChartPanel() {
    addChildren(displayPanel = new ChartDisplayPanel());
    addChildren(settingPanel = new ChartSettingPanel());
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] {
        displayPanel.getPanelItem(), settingPanel.getPanelItem()
    }, new int[] { 75, 25 }));
  }

  @Override
  protected void initialize() {
    // Every change in the setting panel sends a SettingEvent, and the handler redraws the current
    // chart with the new setting.
    settingPanel.addListener(ChartSettingPanel.SettingEvent.class, this, "settingChanged");
  }

  /** 販売効率を表示する。nullなら消去 */
  public void showEfficiency(Chart value) {
    chart = value;
    redraw();
  }

  @EventHandler
  public void settingChanged(ChartSettingPanel.SettingEvent e) {
    redraw();
  }

  private void redraw() {
    // A null chart or one without samples clears the display instead of building an empty plot.
    if (chart == null || chart.getSampleCount() == 0) {
      displayPanel.clearChart();
      return;
    }
    ChartSettingPanel.Setting setting = settingPanel.getSetting();
    Chart.Aspect aspect = chart.aspect(0);
    // The fixed bubble size is 2% of the X span, with the span raised to at least 10. For example,
    // X from 0 to 40 gives 0.8, while an X span of 3 gives 10 × 0.02 = 0.2.
    double fixed = Math.max(aspect.getMaxX() - aspect.getMinX(), MIN_RANGE) * FIXED_BUBBLE;
    DefaultXYZDataset dataset = new DefaultXYZDataset();
    for (int i = 0; i < chart.getSampleCount(); i++) {
      Chart.SamplePoint p = aspect.sample(i);
      // bubbleScale is a percentage applied to each sample's Z. For example, Z 0.3 at scale 150
      // gives 0.45. When bubbles are not displayed, every sample gets the same fixed size.
      double z = setting.displayBubble ? p.getZ() * setting.bubbleScale / 100.0 : fixed;
      // Each sample becomes its own series holding one point named after the sample.
      dataset.addSeries(p.getName(), new double[][] { { p.getX() }, { p.getY() }, { z } });
    }
    JFreeChart jchart = ChartFactory.createBubbleChart(chart.title, chart.xTitle, chart.yTitle,
        dataset, PlotOrientation.VERTICAL, false, true, false);
    XYPlot plot = jchart.getXYPlot();
    // A negative stroke size is clamped to 0 before building the outline stroke.
    plot.getRenderer().setBaseOutlineStroke(new BasicStroke(Math.max(setting.strokeSize, 0)));
    if (setting.fixedScale) {
      // scaleValues holds the X minimum and maximum at indexes 0 and 1, and the Y minimum and
      // maximum at indexes 2 and 3.
      int[] s = setting.scaleValues;
      plot.getDomainAxis().setRange(s[0], s[1]);
      plot.getRangeAxis().setRange(s[2], s[3]);
    } else {
      // Without a fixed scale the axes auto-range, but never narrower than 10.
      plot.getDomainAxis().setAutoRangeMinimumSize(MIN_RANGE);
      plot.getRangeAxis().setAutoRangeMinimumSize(MIN_RANGE);
    }
    displayPanel.showChart(jchart);
  }

  public static class EfficiencyChartWindow extends PopupPanel<EfficiencyChartPanel> implements ResultDialog {
    public EfficiencyChartWindow(Control parentControl) {
      super(parentControl, "販売効率", new EfficiencyChartPanel());
    }
    @Override
    public Object getContent() {
      // The popup's result is the panel itself.
      return getPanel();
    }
  }
}
