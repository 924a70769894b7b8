/*
 * Shows one ValueModel as a horizontal stacked bar chart: each model row is a bar and each domain
 * column is a segment of it. A KindSelector picks which ValueDef is drawn. The sort and ratio
 * check boxes reshape the data, and their states are static, so a new view starts with the last
 * choice made in any view. The chart is rebuilt on a kind change, a checkbox change, setData or a
 * chart-setting event. Kind and sort changes also fire ChangeEvent, because they can change what
 * getSeries returns.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class ItemChart<D, S> extends BasePanel
{
  public static class StackedChartItem<D, T> extends BasePanel.BaseErrorDialog<ItemChart<D, T>, ValueModel<D, T>> {

    public StackedChartItem(Control parent) {
      super(parent, "グラフ", new ItemChart<D, T>());
    }

    /**
     * The dialog's input is passed straight to setData, which redraws the chart.
     */
    @Override
    protected void setInput(ValueModel<D, T> t) {
      ((ItemChart) panel).setData(t);
    }
  }

  private static final Logger log = LoggerFactory.getLogger(ItemChart.class);
  
  public ItemChart() {
    this(null);
  }

  public ItemChart(Item additional) {
    addChildren(chartPanel = new ChartDisplayPanel());
    addChildren(kindSelector = new KindSelector() {
      @Override
      protected void onKindChanged() {
    		if (ItemChart.log.isTraceEnabled()) ItemChart.log.trace("kindSelection");
        recreateChart();
        ItemChart.this.dispatch(new ChangeEvent());
      }
    });

    Item controlItem = new Layouts.ColumnLayout(
        new ItemList(new Item[] {
            new ButtonItem2("sortCheck", "ソート", "sortCheck"),
            new ButtonItem2("rateCheck", "比率", "rateCheck") }),
        kindSelector.getPanelItem(), null);

    if (additional != null) {
      // An extra item is laid out beside the controls, each taking half the width.
      controlItem = new GridItem(new Item[] { controlItem, additional }, new int[] { 50, 50 });
    }

    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null, chartPanel.getPanelItem(), controlItem));
    ChartSetting.eventBus.addWeakListener(ChartSetting.SettingEvent.class,this,"chartSettingChanged");
  }
 
  
  @EventHandler
  public void chartSettingChanged(ChartSetting.SettingEvent e) {
		// Skips redrawing once this view's window is closed.
		if (getShell().isDisposed()) return;
		recreateChart();
  }
  
  @Override
  protected void initialize() {
    // Restores the check box states last chosen in any ItemChart.
    sortCheck.setSelection(sortChecked);
    rateCheck.setSelection(rateChecked);
  }

  private static boolean sortChecked = true;
  private static boolean rateChecked = false;

  private ChartDisplayPanel chartPanel;

  private KindSelector kindSelector;

  public void setData(ValueModel<D, S> model) {
    this.model = model;
    // The kind list is refilled before redrawing, so getIndex in recreateChart sees a selection
    // that fits the new model.
    kindSelector.setModel(model);
    recreateChart();
  }

  private ValueModel<D, S> model = null;

  /**
   * チャートを見直す
   *
   */
  private void recreateChart() {
  	
  	if (model == null || model.isEmpty()) {
      chartPanel.clearChart();
      return;
    }
  	
  	if (model.isFull()) {
  		chartPanel.showTooManyDataMessage();
  		return;
  	}

  	ChartSetting setting = ChartSetting.load();
  	
    // -1 means no kind is selected, and an empty chart is shown then.
    int vi = kindSelector.getIndex();

    if (model == null || vi < 0) {
      chartPanel.showChart((JFreeChart) null);
      return;
    }

    Domain<?> d = model.getDomain();
    ValueDef vd = model.getValueDefs().get(vi);

    // The sorted rows are stored so getSeries can return the same order the chart uses.
    series = model.sortedRows(sortCheck.getSelection(), vd);

    DefaultCategoryDataset ds = new DefaultCategoryDataset();

    for (int row = 0; row < model.rowCount(); row++) {
      // The row total is the divisor for ratio mode, e.g. a cell of 30 in a row totalling 120
      // gives 25.0. A zero total gives NaN or infinity in double arithmetic.
      double rowSum = series[row].getRowValue(vd, true);

      for (int col = 0; col < d.count(); col++) {
        double colValue = series[row].getValueOf(col, vd, true);

        if (rateCheck.getSelection()) {
          // Domain names are the series (the stacked segments) and row names are the categories
          // (the bars).
          ds.setValue(colValue / rowSum * 100.0, d.getName(col), series[row].getName());
        } else {
          ds.setValue(colValue, d.getName(col), series[row].getName());
        }

      }
    }

    String title = model.getTitle();
    String axisLabel = vd.unit;
    if (rateCheck.getSelection()) {
      title += "（比率表示）";
      axisLabel += "（％）";
    }
    JFreeChart chart;
    if (setting.threeD) {
      chart = ChartFactory.createStackedBarChart3D(
        title, d.getTitle(), axisLabel, ds,
        PlotOrientation.HORIZONTAL, model.rowCount() > 1, true, false);
    }
    else {
      chart = ChartFactory.createStackedBarChart(
        title, d.getTitle(), axisLabel, ds,
        PlotOrientation.HORIZONTAL, model.rowCount() > 1, true, false);
    }

    chartPanel.showChart(chart);
  }

  private ValueModel.Row[] series;

  /**
   * ソート後の結果を返す。
   */
  public ValueModel.Row[] getSeries() {
    // Returns null until a chart has been built, and otherwise keeps the rows from the most recent
    // rebuild.
    return series;
  }

  // =========================================================================

  public class ChangeEvent {}

  @Bound
  public Button sortCheck;
  @EventHandler
  public void sortCheck(org.eclipse.swt.events.SelectionEvent e) {
  	if (log.isTraceEnabled()) log.trace("sortCheck");
    // Saved to the static field so later views start with this choice.
    sortChecked = sortCheck.getSelection();
    recreateChart();
    dispatch(new ChangeEvent());
  }  

  @Bound public Button rateCheck;
  @EventHandler
  public void rateCheck(org.eclipse.swt.events.SelectionEvent e) {
    // Unlike sorting, toggling the ratio fires no ChangeEvent, since the row order does not
    // change.
    rateChecked = rateCheck.getSelection();
    recreateChart();
  }

  // =========================================================================

  public static class View extends BasePanel.PopupPanel<ItemChart> implements BaseDialog.ResultDialog {
    public View(Control parentControl) {
      super(parentControl, "", new ItemChart<>());
    }
		/**
		 * The popup's result content is the ItemChart panel itself.
		 */
		public Object getContent() {return getPanel();}
  }
}
