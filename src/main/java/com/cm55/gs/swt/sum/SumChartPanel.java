/*
 * Offers four buttons, each opening a chart dialog, and fills each open chart from the current sum
 * model. Each button's onDialogOpened sets the dialog title and calls the matching show method.
 * showCharts calls all four, so a model passed to setModel reaches already open charts only
 * through showCharts. Each show method does nothing while no model is set or while its button has
 * no dialog result.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.gs.bl.sum.SumModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chart.ItemChart;
import com.cm55.gs.swt.chart.PeriodChart;
import com.cm55.gs.swt.chart.RateChart;
import com.cm55.gs.swt.chart.TransitionChart;
import com.cm55.gs.swt.dialog.DialogButton;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class SumChartPanel<T extends SumModel> extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SumChartPanel.class);

  // ---------------------------------------------------------------------------
  //
  // インスタンス変数
  //
  // ---------------------------------------------------------------------------
  //
  private DialogButton totalRateTab;

  private DialogButton totalTransitionTab;

  private DialogButton itemMonthlyTab;

  private DialogButton periodMonthlyTab;

  /**
   * Stays null until setModel is called, which makes every show method return early.
   */
  private T model;

  public SumChartPanel() {

    addChildren(totalRateTab = new DialogButton("合計比率", RateChart.View.class) {
      @Override
      protected void onDialogOpened() {
        dialog.setTitle("合計比率");
        showTotalRate();
      }
    });

    addChildren(totalTransitionTab = new DialogButton("合計推移", TransitionChart.View.class) {
      @Override
      protected void onDialogOpened() {
        dialog.setTitle("合計推移");
        showTotalTransition();
      }
    });

    addChildren(itemMonthlyTab = new DialogButton("項目毎分析", ItemChart.View.class) {
      @Override
      protected void onDialogOpened() {
        dialog.setTitle("項目毎分析");
        showSampleChart();
      }
    });

    addChildren(periodMonthlyTab = new DialogButton("期間毎分析", PeriodChart.View.class) {
      @Override
      protected void onDialogOpened() {
        dialog.setTitle("期間毎分析");
        showContentTransition();
      }
    });

    // The four buttons are laid out together as one item group, in the order they were created.
    panelItem = new FormItem(this, new ItemGroup(new Item[] { //
        totalRateTab.getPanelItem(), //
        totalTransitionTab.getPanelItem(), //
        itemMonthlyTab.getPanelItem(), //
        periodMonthlyTab.getPanelItem() })//
    );
  }

  @Override
  protected void initialize() {

  }

  /**
   * Only stores the model; no chart is updated here.
   */
  public void setModel(T model) {
    this.model = model;
  }

  /**
   * Refreshes the charts in the fixed order rate, transition, item, period; any chart whose button
   * has no dialog result is skipped.
   */
  public void showCharts() {
    if (log.isTraceEnabled()) log.trace("mayShowCharts");
    showTotalRate();
    showTotalTransition();
    showSampleChart();
    showContentTransition();
  }

  public void showTotalRate() {
    if (model == null) return;

    // A null dialog result means there is no chart to fill, so the method returns.
    RateChart<String, String> panel = (RateChart) totalRateTab.getDialogResult();
    if (panel == null) return;

    if (log.isTraceEnabled()) log.trace("showTotalRate");
    panel.setData(model.getGeneralChartModel());
  }

  public void showTotalTransition() {
    if (model == null) return;

    TransitionChart panel = (TransitionChart) totalTransitionTab.getDialogResult();
    if (panel == null) return;

    if (log.isTraceEnabled()) log.trace("showTotalTransition");

    // This chart alone is fed getChartModel; the other three receive getGeneralChartModel.
    panel.setData(model.getChartModel());
  }

  public void showSampleChart() {
    if (model == null) return;

    ItemChart panel = (ItemChart) itemMonthlyTab.getDialogResult();
    if (panel == null) return;

    if (log.isTraceEnabled()) log.trace("showSampleChart");
    panel.setData(model.getGeneralChartModel());
  }

  public void showContentTransition() {
    if (model == null) return;

    PeriodChart panel = (PeriodChart) periodMonthlyTab.getDialogResult();
    if (panel == null) return;

    if (log.isTraceEnabled()) log.trace("showContentTransition");
    panel.setData(model.getGeneralChartModel());
  }
}
