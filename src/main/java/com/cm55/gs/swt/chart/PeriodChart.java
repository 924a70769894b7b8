/*
 * Shows one value of a ValueModel as a category chart whose categories are the model's domain
 * entries and whose series are its sample rows. Optionally, each value can be shown as a
 * percentage of its category's column total. A ChartKindPanel picks line, stacked area or stacked
 * bar, a KindSelector picks which ValueDef is plotted, and the rate checkbox switches percentage
 * mode on or off. Each of these controls, a settings change and setData all end in recreateChart,
 * which rebuilds the dataset and chart from scratch every time. The percentage flag is static, so
 * panels created later start with it.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.chart.ChartKindPanel.ChartKindEvent;
import com.cm55.gs.swt.chart.ChartSetting.SettingEvent;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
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

public class PeriodChart extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PeriodChart.class);
  
  /**
   * Shared by every instance: initialize copies it into the checkbox and rateChecked writes it
   * back, so the last choice survives when the panel is opened again.
   */
  private static boolean rateSelected;
  
  private ChartDisplayPanel chartView;

  private ValueModel model;

  private ChartKindPanel kindSelector;
  
  @Bound public Button rateCheck;
  
  private KindSelector chartSelector;

  public PeriodChart() {
    this(null);
  }
  
  /**
   * When additional is non-null it sits beside the controls with a 50/50 width split; the
   * no-argument constructor passes null, so only the controls are shown.
   */
  public PeriodChart(Item additional) {
    addChildren(kindSelector = new ChartKindPanel());
    addChildren(chartSelector = new KindSelector() {
      @Override
      protected void onKindChanged() {
        recreateChart();
      }
    });
    
    Item controlItem;
    // The checkbox is bound by the name "rateCheck" and fires "rateChecked"; these strings must
    // stay equal to the field and handler names below.
    controlItem = new ColumnLayout(
      new ColumnLayout(null, kindSelector.getPanelItem(), new ButtonItem2("rateCheck", "比率", "rateChecked")),
      chartSelector.getPanelItem(), null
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
    // Draws nothing once the shell is disposed, because the event can arrive after the window has
    // closed.
    if (getShell().isDisposed())  return;
    recreateChart();
  }
    
  @Override
  protected void initialize() {
    
    // ChartKindPanelからのイベントを処理する
    kindSelector.addListener(ChartKindEvent.class, new Object() {
      @EventHandler
      public void processEvent(ChartKindEvent e) {
        if (log.isTraceEnabled()) {
          log.trace("event from TransitionChartKindListPanel");
        }
        recreateChart();
      }
    });
    // Restores the shared percentage flag into the freshly bound checkbox.
    rateCheck.setSelection(rateSelected);
  }
  
  /**
   * A null or full model blanks the display at once and is not handed to the value selector.
   * Otherwise the selector learns the model's value definitions first, because recreateChart reads
   * the selector's index.
   */
  public void setData(ValueModel model) {
    this.model = model;
    if (model == null || model.isFull()) {
      chartView.showChart((JFreeChart)null);
      return;
    }
    this.chartSelector.setModel(model);
    recreateChart();
  }

  @EventHandler
  public void rateChecked(SelectionEvent e) {
    rateSelected = rateCheck.getSelection();
    recreateChart();
  }
  
  /**
   * A missing or empty model clears the view and a full model shows the too-many-data message.
   * Only otherwise do the current setting, value selector and kind selector produce a new chart.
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
      
      // The column total for category x is the denominator of percentage mode; it is read even
      // when that mode is off.
      double domainSum = model.getColumnTotal(x, valueDef);
      
      // 各系列データ
      for (int y = 0; y < model.rowCount(); y++) {
        /*
         *  凡例    sampleName
         *  分類軸  当分類軸の名称
         */
        double value = model.getCellValue(y, x, valueDef, true);
        
        
        
        if(rateCheck.getSelection() == false){
          dataset.addValue(value, model.getSampleName(y), domain.getName(x));
        }else{
          // Example: a cell of 30 in a column totalling 120 is plotted as 25. A zero total follows
          // double arithmetic and gives NaN or infinity.
          dataset.addValue(value/domainSum * 100, model.getSampleName(y), domain.getName(x));
        }

      }
    }    
    
    String chartTitle = model.getTitle();
    String rangeTitle = valueDef.unit;
    
    // The title suffixes are added only in percentage mode; the range-axis title starts from the
    // chosen value's unit.
    if(rateCheck.getSelection() == true){
      chartTitle += "（比率表示）";
      rangeTitle += "（％）";
    }
        
    JFreeChart chart;
    ChartKind kind = kindSelector.selectedKind();
    // Only LINE and STACKED_BAR follow the 3D setting; stacked area is always 2D, and any other
    // kind throws.
    switch(kind) {
      case LINE: {
        if (setting.threeD) {
          chart = ChartFactory.createLineChart3D(
            chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
          );
        } else {
          chart = ChartFactory.createLineChart(
            chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
          );
        }
        break;
      }
      case STACKED_AREA: {
        chart = ChartFactory.createStackedAreaChart(
          chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
        );
        break;
      }
      case STACKED_BAR: {
        if (setting.threeD) {
          chart = ChartFactory.createStackedBarChart3D(
            chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
          );
        } else {
          chart = ChartFactory.createStackedBarChart(
            chartTitle, domain.getTitle(), rangeTitle, dataset, PlotOrientation.VERTICAL, true, true, false
          );
        }
        break;
      }
      default: throw new IllegalStateException();
    }
    
    CategoryPlot myPlot = chart.getCategoryPlot();
    CategoryAxis domainAxis = myPlot.getDomainAxis();
    // Tilts category labels upward by π/6, that is 30 degrees.
    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
    
    NumberAxis rangeAxis = (NumberAxis)myPlot.getRangeAxis();
    // Makes range-axis ticks fall on whole numbers, in percentage mode as well.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    
    // Only the LINE charts have a LineAndShapeRenderer, so point markers are switched on just for
    // that kind; the cast would fail for the stacked kinds.
    if (kind == ChartKind.LINE) {
      // 折れ線
      LineAndShapeRenderer renderer = (LineAndShapeRenderer) myPlot.getRenderer();
      renderer.setShapesVisible(true);
      renderer.setShapesFilled(true);
    }
    
    chartView.showChart(chart);
    
  }

  /**
   * Puts a new panel without extra controls into a popup; getContent returns that panel as the
   * dialog's result.
   */
  public static class View extends PopupPanel<PeriodChart> implements ResultDialog {

    public View(Control parentControl) {
      super(parentControl, "",  new PeriodChart());
    }

    @Override
    public Object getContent() {
      return getPanel();
    }

  }

}
