/*
 * Draws a pie chart of one ValueModel value across the samples, taken at one domain position
 * chosen in a DomainSelector, and shows the total in the title. The KindSelector picks the
 * ValueDef, and the sort checkbox asks the model for ordered slices. Every control, a settings
 * change and setData call recreateChart, which rebuilds the dataset and chart each time. The sort
 * choice is held in a static field, so new panels start with the last value. The nested view and
 * factory classes each put a new panel into a dialog or a popup.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.chart.ChartSetting.SettingEvent;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ListView.ListSelectionEvent;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.text.DecimalFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;

public class RateChart<D, T> extends BasePanel {

  /**
   * A dialog wrapper whose setInput passes the dialog's input straight to setData.
   */
  public static class PieChartView<D, T> extends BaseErrorDialog<RateChart<D, T>, ValueModel<D, T>> {
    public PieChartView(Control parent) {
      super(parent, "円グラフ", new RateChart<>());
    }
    @Override
    protected void setInput(ValueModel<D, T> input) {
      panel.setData(input);
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(RateChart.class);
    
  /** ソート・チェック */
  private static boolean sortSelected = true;
  
  
  private ChartDisplayPanel chartView;
  
  private KindSelector kindSelector;
  
  public DomainSelector domainSelector;

  @Bound public Button sortCheck;
  
  private ValueModel<D, T> model = null;

  public RateChart() {
    addChildren(chartView = new ChartDisplayPanel());
    addChildren(kindSelector = new KindSelector() {
      @Override
      protected void onKindChanged() {
        recreateChart();
      }
    });
    addChildren(domainSelector = new DomainSelector(true) {
      @Override
      protected void onDomainChanged() {
        recreateChart();
      }
    });
    
    // The sort checkbox is bound by the name "sortCheck", which is also its handler's name; the
    // kind and domain selectors split the row 40/60.
    Item controlItem = new ColumnLayout(
      new ButtonItem2("sortCheck", "ソート", "sortCheck"),
      new GridItem(new Item[] {kindSelector.getPanelItem(), domainSelector.getPanelItem()}, new int[] {40, 60}),
      null
    );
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
    
    // ソートチェックの初期化
    sortCheck.setSelection(sortSelected);
    
  }
  
  /**
   * Unlike the line panels, this always hands the model to the kind selector, even when it is null
   * or full. The domain selector is refreshed only for a non-null model, so a null model leaves
   * its earlier entries in place.
   */
  public void setData(ValueModel<D,T> model) {
    this.model = model;
    kindSelector.setModel(model);
    if (model != null) {
      domainSelector.setDomain(model.getDomain());
    }
    recreateChart();
  }
  
  private void recreateChart() {
    
    if (model == null || model.isEmpty()) {
      chartView.clearChart();
      return;
    }
    
    if (model.isFull()) {
      chartView.showTooManyDataMessage();
      return;
    }
    
    ChartSetting setting = ChartSetting.load();
    
    // If either selector reports a negative index, meaning nothing is selected, the chart is
    // blanked and no values are extracted.
    int domainIndex = domainSelector.getIndex();
    int kindIndex = kindSelector.getIndex();
    if (model == null || kindIndex < 0 || domainIndex < 0) {
      chartView.showChart((JFreeChart)null);
      return;
    }

    if (log.isTraceEnabled()) log.trace(
      "domainIndex:"+domainIndex+", kindIndex:"+kindIndex
    );  

    // 円グラフを作成してチャートとする
    DefaultPieDataset pieData = new DefaultPieDataset();

    // The domain index is lowered by one before it is passed, so selector entry 0 becomes -1 and
    // entry 3 becomes column 2; the last argument asks for sorted output.
    ValueModel.Extraction extractions[] = model.extractValues(domainIndex-1, model.getValueDefs().get(kindIndex), sortCheck.getSelection());

    double sum = 0;
    // Each extraction becomes one slice keyed by its sample as text. A null value still adds its
    // key but is left out of the sum.
    for (ValueModel.Extraction e: extractions) {
      pieData.setValue(e.sample+"", e.value);
      if (e.value != null) sum += e.value;
    }
    if (log.isTraceEnabled()) log.trace("createPieChart "+model.getTitle());
    DecimalFormat f1 = new DecimalFormat("#,###.##");
    // Example: values 1000.5 and 234.064 add up to 1234.564, which is shown as 合計:1,234.56.
    String title = model.getTitle() + "    合計:"+f1.format(sum);

    JFreeChart chart;
    // A null label format keeps the library's default section labels.
    String labelFormat = setting.getItemLabelFormat();
    if (setting.threeD) {
      chart = ChartFactory.createPieChart3D(title, pieData, false, true, false);
      PiePlot3D piePlot = (PiePlot3D) chart.getPlot();
      // 3D slices are drawn at 80% opacity.
      piePlot.setForegroundAlpha(0.8F);
      if (labelFormat != null) piePlot.setLabelGenerator( new StandardPieSectionLabelGenerator(labelFormat));
    } else {
      chart = ChartFactory.createPieChart(title, pieData, false, true, false);
      PiePlot piePlot = (PiePlot) chart.getPlot();
      if (labelFormat != null) piePlot.setLabelGenerator( new StandardPieSectionLabelGenerator(labelFormat));
    }

    chartView.showChart(chart);

  }

  @EventHandler
  public void sortCheck(SelectionEvent event) {
    sortSelected = sortCheck.getSelection();
    recreateChart();
  }
  
  /**
   * Both list-selection callbacks simply rebuild the chart from the current selector state.
   */
  public void onValueChanged(ListSelectionEvent event) {
    recreateChart();
  }
  
  public void onLayoutChanged(ListSelectionEvent event) {

    recreateChart();
  }
  
  public static class View extends PopupPanel<RateChart<?, ?>> implements ResultDialog {
    public View(Control parent) {
      super(parent, "",  new RateChart<>());
    }

    @Override
    public Object getContent() {
      return getPanel();
    }
  }
  
}
