/*
 * Draws a RangeChart as one combined JFreeChart category chart. The first entry gives the main
 * chart, built by ChartFactory as bars or lines, in 3D if the setting asks for it. Each further
 * entry is laid over it as its own dataset with its own right-hand value axis and renderer. A
 * single colour counter runs across every series of every entry. The chart is rebuilt whenever
 * setModel is called and whenever a chart-setting event reaches chartSettingChanged.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.FormItem;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.awt.Color;

import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;

public class ChartView extends BasePanel {


	private static final Logger log = LoggerFactory.getLogger(ChartView.class);
	
	private ChartDisplayPanel chartPanel;

  /**
   * Series colours are used in this order and wrap around after the seventh.
   */
  private static final Color[] seriesColors = { Color.RED, Color.BLUE,
      Color.GREEN, Color.ORANGE, Color.CYAN, Color.GRAY, Color.MAGENTA };

  private RangeChart<?> model;

  public ChartView() {
    addChildren(chartPanel = new ChartDisplayPanel());
    panelItem = new FormItem(this, chartPanel.getPanelItem());
    ChartSetting.eventBus.addWeakListener(ChartSetting.SettingEvent.class,this,"chartSettingChanged");
  }
    
  
  @EventHandler
  public void chartSettingChanged(ChartSetting.SettingEvent e) {
		// The event can arrive after this view's window is closed, so nothing is drawn then.
		if (getShell().isDisposed()) return;
		recreateChart();
  }
  
	@Override
	protected void initialize() {}
	
	private final void release() {}
	

  private static Color getColor(final int i) {
    // Wraps around with modulo: i = 8 gives 8 % 7 = 1, which is BLUE.
    return seriesColors[i % seriesColors.length];
  }

  public void setModel(RangeChart<?> model) {
    this.model = model;
    recreateChart();
  }

  /**
   * チャートを見直す
   *
   */
  private void recreateChart() {
  	if (log.isTraceEnabled()) log.trace("recreateChart");
  	
    // No model, or an empty one, clears the display; a full model shows a message instead of a
    // chart.
    if (model == null || model.isEmpty()) {
      chartPanel.clearChart();
      return;
    }

    
    if (model.isFull()) {
    	chartPanel.showTooManyDataMessage();
    	return;
    }

    // Loading the setting first makes sure its theme is installed before the ChartFactory calls
    // below.
    ChartSetting setting = ChartSetting.load();

    Domain<?> domain = model.getDomain();

    int color = 0;

    // The model is not empty at this point, so entry 0 exists and becomes the main chart. Only the
    // first ValueDef of each entry's model is drawn.
    RangeChart.Entry e = model.getEntry(0);
    ValueModel<?, ?> vm1 = e.model;
    ChartKind ct1 = e.kind;

    /** メインとなる ValueModel のメインとなる表現 */
    ValueDef vd1 = vm1.getValueDefs().get(0);

    // 主となるdataset
    DefaultCategoryDataset mainDataset = new DefaultCategoryDataset();

    // Each row becomes a series keyed by its sample name, and each domain column becomes a
    // category keyed by its domain name.
    for (int row = 0; row < vm1.rowCount(); row++) {
      for (int col = 0; col < domain.count(); col++) {
        mainDataset.addValue(
                             vm1.getCellValue(row, col, vd1, true),
                             vm1.getSampleName(row), domain.getName(col));
      }
    }

    // 主となるJFreeChart
    JFreeChart mainChart;

    // 主となるChartTypeによってJFreeChartを生成。
    // ３Ｄ設定によって二種類。
    if (ct1 == ChartKind.BAR) {

      if (setting.threeD) {
      	if (log.isTraceEnabled()) log.trace("threeD");
        mainChart = ChartFactory.createBarChart3D(
                                                  model.getTitle(),
                                                  domain.getTitle(),
                                                  vd1.unit, mainDataset,
                                                  PlotOrientation.VERTICAL,
                                                  true, true, false);
      } else {
        mainChart = ChartFactory.createBarChart(
                                                model.getTitle(),
                                                domain.getTitle(),
                                                vd1.unit, mainDataset,
                                                PlotOrientation.VERTICAL,
                                                true, true, false);
      }

    }

    else if (ct1 == ChartKind.LINE) {
      if (setting.threeD) {
        mainChart = ChartFactory.createLineChart3D(
                                                   model.getTitle(),
                                                   domain.getTitle(),
                                                   vd1.unit, mainDataset,
                                                   PlotOrientation.VERTICAL,
                                                   true, true, false);
      }
      else {
        mainChart = ChartFactory.createLineChart(
                                                 model.getTitle(),
                                                 domain.getTitle(),
                                                 vd1.unit, mainDataset,
                                                 PlotOrientation.VERTICAL,
                                                 true, true, false);
      }
    } else
      throw new IllegalStateException();

    CategoryPlot plot = mainChart.getCategoryPlot();
    CategoryAxis ax = plot.getDomainAxis();
    // Category labels are rotated upward by π/6 (30 degrees) so long domain names don't overlap.
    ax.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

    CategoryItemRenderer mainRenderer = plot.getRenderer(0);
    for (int row = 0; row < vm1.rowCount(); row++) {

      // The counter keeps running into the overlay loop, so overlay series get colours after the
      // main series. With three main rows, the first overlay row starts at index 3, which is
      // ORANGE.
      mainRenderer.setSeriesPaint(row, getColor(color++));

    }

    /** 二つ目以降のデータセットを重ねる。 */
    for (int i = 1; i < model.entryCount(); i++) {

      // Entry i uses dataset index i and range axis index i, and mapDatasetToRangeAxis ties them
      // together, so each overlay is scaled on its own axis labelled with its unit.
      RangeChart.Entry ei = model.getEntry(i);
      ValueModel vm = ei.model;
      ChartKind ct = ei.kind;
      ValueDef vd = vm.getValueDefs().get(0);

      DefaultCategoryDataset ds = new DefaultCategoryDataset();

      for (int row = 0; row < vm.rowCount(); row++) {
        for (int col = 0; col < domain.count(); col++) {

          if (log.isTraceEnabled()) log.trace("sample:" + row + ", domain:" + col + ", valueDef:" + vd + ", name:" + vm.getSampleName(row));
      
          ds.addValue(vm.getCellValue(row, col, vd, true),
                      vm.getSampleName(row), domain.getName(col));
        }
      }

      // NumberAxis
      NumberAxis vd2ax = new NumberAxis(vd.unit);
      // The theme was applied when the main chart was made, so this axis takes the fonts and
      // colours it gave the main value axis (the dark theme's labels are light).
      ValueAxis themedAxis = plot.getRangeAxis();
      vd2ax.setLabelFont(themedAxis.getLabelFont());
      vd2ax.setLabelPaint(themedAxis.getLabelPaint());
      vd2ax.setTickLabelFont(themedAxis.getTickLabelFont());
      vd2ax.setTickLabelPaint(themedAxis.getTickLabelPaint());

      // Second RangeAxis
      plot.setRangeAxis(i, vd2ax);
      plot.setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_RIGHT);
      plot.setDataset(i, ds);
      plot.mapDatasetToRangeAxis(i, i);

      // ChartType
      AbstractCategoryItemRenderer cat = null;
      // The renderer is picked per entry, so a line overlay can sit on a bar chart and the
      // reverse. 3D renderers follow the same setting flag as the main chart.
      switch (ct) {
      case BAR:
        if (setting.threeD) {
          cat = new BarRenderer3D();
          if (log.isTraceEnabled()) log.trace("threeD");
        } else {
          cat = new BarRenderer();
        }
        break;
      case LINE:
        if (setting.threeD) {
          cat = new LineRenderer3D();
          if (log.isTraceEnabled()) log.trace("threeD");
        } else {
          cat = new LineAndShapeRenderer();
        }
        break;
      default:
        throw new IllegalStateException();
      }

      for (int row = 0; row < vm.rowCount(); row++) {
        cat.setSeriesPaint(row, getColor(color++));
      }

      plot.setRenderer(i, cat);

    }

    // FORWARD draws dataset 0 first, so overlays are painted on top of the main chart.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

    chartPanel.showChart(mainChart);
  }

  public static class CompositeChartItem extends BasePanel.AbstractPanelDialog<ChartView> {
    public CompositeChartItem(Control parent) {
      super(parent, "複合グラフ", new ChartView());
    }

    /**
     * The panel is initialized with the session and shell before the model is set and the chart
     * drawn, and only then is the dialog opened.
     */
    public void setModel(Session s, RangeChart model) {
      panel.init(s, getShell());
      panel.setModel(model);
      open(s);
    }
  }

  public static class ChartItem extends BasePanel.PopupPanel<ChartView> implements BaseDialog.ResultDialog {
    public ChartItem(Control parentControl) {
      super(parentControl, "", new ChartView());
    }
		/**
		 * The dialog's result content is the ChartView panel itself.
		 */
		public Object getContent() {return getPanel();}
  }
}
