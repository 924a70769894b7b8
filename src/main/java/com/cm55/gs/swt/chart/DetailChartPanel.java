/*
 * Shows one value of a ValueModel as a line chart, with one line per sample row across the model's
 * domain categories, drawn in 3D when the shared ChartSetting asks for it. The KindSelector picks
 * which ValueDef is plotted. Changing it, changing the settings or calling showData runs
 * recreateChart, which rebuilds the dataset and chart from scratch. An optional extra item can sit
 * beside the selector. The nested factory puts a panel without that item into a popup whose result
 * is the panel itself.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.chart.ChartSetting.SettingEvent;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class DetailChartPanel extends BasePanel {

  public static class DetailChartDialog extends PopupPanel<DetailChartPanel> 
    implements ResultDialog 
  {

    public DetailChartDialog(Control parentControl) {
      super(parentControl, "",  new DetailChartPanel());
    }

    @Override
    public Object getContent() {
      return getPanel();
    }

  }

  private static final Logger log = LoggerFactory.getLogger(DetailChartPanel.class);
  
  
  private ChartDisplayPanel chartView;

  private ValueModel model;

  private KindSelector chartSelector;

  public DetailChartPanel() {
    this(null);
  }
  
  /**
   * When additional is non-null it is placed beside the selector with a 50/50 width split; the
   * no-argument constructor passes null.
   */
  public DetailChartPanel(Item additional) {
    addChildren(chartSelector = new KindSelector() {
      @Override
      protected void onKindChanged() {
        recreateChart();
      }
    });
    
    Item controlItem;
    controlItem = new ColumnLayout(
      null, chartSelector.getPanelItem(), null
    );
    if (additional != null) controlItem = new GridItem(new Item[] {controlItem, additional}, new int[] {50, 50});
    
    addChildren(chartView = new ChartDisplayPanel());
    panelItem = new FormItem(this, new CompositeItemBuilder(null,
      chartView.getPanelItem(), controlItem
    ));
    ChartSetting.eventBus.addWeakListener(SettingEvent.class, this, "chartSettingChanged");
  }
  
  @EventHandler
  public void chartSettingChanged(SettingEvent e) {
    if (getShell().isDisposed())  return;
    recreateChart();
  }
    
  @Override
  protected void initialize() {
  }
  
  /**
   * A null or full model blanks the chart and is not handed to the selector. Otherwise the
   * selector receives the model before the rebuild, because recreateChart reads its index.
   */
  public void showData(ValueModel model) {
    this.model = model;
    if (model == null || model.isFull()) {
      chartView.showChart((JFreeChart)null);
      return;
    }
    this.chartSelector.setModel(model);
    recreateChart();
  }
  
  /**
   * A missing or empty model clears the view and a full model shows the too-many-data message.
   * Otherwise the dataset and chart are rebuilt from the current value selection and setting.
   */
  public void recreateChart() {            
    if (log.isTraceEnabled()) log.trace("recreateChart");
    
    if (model == null || model.isEmpty()) {
      chartView.clearChart();
      return;
    }
    
    if (model.isFull()) {
      chartView.showTooManyDataMessage();
      return;
    }
    

    ChartSetting setting = ChartSetting.load();
    
    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    
    Domain domain = model.getDomain();
    // The selector index chooses the ValueDef; an index outside the model's list makes List.get
    // throw.
    ValueDef valueDef = model.getValueDefs().get(chartSelector.getIndex());
    // 各分類軸データ
    for (int x = 0; x < domain.count(); x++) {
      double sum = model.getColumnTotal(x, valueDef);
      // 各系列データ
      for (int y = 0; y < model.rowCount(); y++) {
        /*
         *  凡例    sampleName
         *  分類軸  当分類軸の名称
         */
        double value = model.getCellValue(y, x, valueDef, true);
        // The series key is the sample name and the column key is the domain name.
        // DefaultCategoryDataset replaces the value for a repeated pair, so samples or categories
        // with the same name collapse into one.
        dataset.addValue(value, model.getSampleName(y), domain.getName(x));
      }
    }    
    
    String chartTitle = model.getTitle();
    String rangeTitle = valueDef.unit;
        
    JFreeChart chart;
      if (setting.threeD) {
        chart = ChartFactory.createLineChart3D(
          chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
        );
      } else {
        chart = ChartFactory.createLineChart(
          chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
        );
      }
    
    CategoryPlot myPlot = chart.getCategoryPlot();
    CategoryAxis domainAxis = myPlot.getDomainAxis();
    // Tilts category labels upward by π/6, that is 30 degrees.
    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
    
    NumberAxis rangeAxis = (NumberAxis)myPlot.getRangeAxis();
    // Makes range-axis ticks fall on whole numbers.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    
    // 折れ線
    LineAndShapeRenderer renderer = (LineAndShapeRenderer) myPlot.getRenderer();
    // Both the 2D and 3D line charts use a LineAndShapeRenderer, so the cast holds; each data
    // point gets a filled marker.
    renderer.setShapesVisible(true);
    renderer.setShapesFilled(true);

    chartView.showChart(chart);
    
  }


}
