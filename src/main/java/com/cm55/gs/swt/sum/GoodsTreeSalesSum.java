/*
 * Adds goods-specific extras to the node-selection sales summary: a goods info button and three
 * buttons that open the sales trend, rank and efficiency chart dialogs. Each chart is filled when
 * its dialog opens and refreshed while it stays open. Trend and rank follow changes of the time
 * span and of the selected class node, while efficiency follows each summary reset. Clicking a
 * goods item in the trend or rank chart opens that goods through the session's goods store. The
 * dialog class supplies a GoodsSummary, which the efficiency chart relies on.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemContainer;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.bl.summary.GoodsSummary;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.DialogButton;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.goods.chart.ChartEvents;
import com.cm55.gs.swt.goods.chart.EfficiencyChartPanel;
import com.cm55.gs.swt.goods.chart.RankChartPanel;
import com.cm55.gs.swt.goods.chart.UpwardChartPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 商品分類別に出力。
 */
public class GoodsTreeSalesSum extends NodeSelectSumPanel {

  private static final Logger log = LoggerFactory.getLogger(GoodsTreeSalesSum.class);

  ////////////////////////////////////

  private GoodsInfoButton infoButton;
  private DialogButton upwardChart;
  private DialogButton rankChart;
  private DialogButton efficiencyChart;

  @Override
  protected HelpLauncher getHelp() 
  {
    return new HelpLauncher("window/counting/GoodsTreeSalesSum.html");
  }
  
  /**
   * The buttons are registered as children before their panel items are placed in the layout
   * below.
   */
  public GoodsTreeSalesSum() {
    // まず子供として、各ボタンを作り、自分を親とする
    addChildren(infoButton = new GoodsInfoButton());

    // Each chart button fills its dialog as soon as it opens, so the chart does not wait for the
    // next span or node change.
    addChildren(upwardChart = new DialogButton("売上動向", UpwardChartPanel.UpwardChartWindow.class) {
      @Override
      protected void onDialogOpened() {
        refreshUpwardChart();
      }
    });

    addChildren(rankChart = new DialogButton("売上順位", RankChartPanel.RankChartWindow.class) {
      @Override
      protected void onDialogOpened() {
        refreshRankChart();
      }
    });

    addChildren(efficiencyChart = new DialogButton("販売効率", EfficiencyChartPanel.EfficiencyChartWindow.class) {
      @Override
      protected void onDialogOpened() {
        refreshEfficiencyChart();
      }
    });

    // 商品情報ボタンと販売効率ボタンをまとめる
    Item additional = new FormItem(this, new Layouts.CompositeItemBuilder(
        null,
        new LabeledItem(null, "商品情報", new ItemContainer.TopLeftAlign(new ItemGroup(
            infoButton.getPanelItem(),
            upwardChart.getPanelItem(),
            rankChart.getPanelItem()
        ))),
        new LabeledItem(null, "販売効率", efficiencyChart.getPanelItem())
    ));

    // Hands the handler view and the grouped extra buttons to the inherited layout.
    buildPanel(new GoodsHandlerView(), additional);
  }

  @Override
  protected void initialize() {
    // The inherited setup runs before the handlers below are attached to the inherited sumPanel
    // and nodeSelectPanel.
    super.initialize();
    
    // 期間が変更されると再作成する
    sumPanel.getUpperPanel().addListener(TimeSpanPanel.SettingSnapshot.class, new Object() {
      @EventHandler
      public void processEvent(TimeSpanPanel.SettingSnapshot e) {
        if (log.isTraceEnabled()) log.trace("TimeSpan changed");
        refreshUpwardChart();
        refreshRankChart();
      }
    });

    // 選択状態が変更されたらグラフを変更する
    nodeSelectPanel.addListener(NodeSelectPanel.NodeSelectEvent.class, new Object() {
      @EventHandler
      public void processEvent(NodeSelectPanel.NodeSelectEvent e) {
        if (log.isTraceEnabled()) log.trace("node selection changed");

        refreshUpwardChart();
        refreshRankChart();
      }
    });
  }

  /**
   * Does nothing until a summary exists, or while the trend dialog has no result panel.
   */
  private void refreshUpwardChart() {
    if (summary == null) return;
    UpwardChartPanel panel = (UpwardChartPanel)upwardChart.getDialogResult();
    if (panel == null) return;
    // The handler is bound again on each refresh (replacing the earlier one) so that clicks in the
    // chart reach goodsSelection, which is found by method name.
    panel.removeListener(ChartEvents.GoodsSelectEvent.class, this);
    panel.addListener(ChartEvents.GoodsSelectEvent.class, this, "goodsSelection");
    SpanDomain<?> domain = sumPanel.getUpperPanel().createSumCriteria();
    ClassTree.Node[] nodes = nodeSelectPanel.getSelectedNodes();
    // Only the first selected node is charted; with no selection or no span criteria the chart is
    // left as it was.
    if (domain != null && nodes.length > 0) {
      panel.showChart(domain, nodes[0]);
    }
  }

  private void refreshRankChart() {
    // Same steps as the trend chart, applied to the rank dialog.
    if (summary == null) return;
    RankChartPanel panel = (RankChartPanel)rankChart.getDialogResult();
    if (panel == null) return;
    panel.removeListener(ChartEvents.GoodsSelectEvent.class, this);
    panel.addListener(ChartEvents.GoodsSelectEvent.class, this, "goodsSelection");
    SpanDomain<?> domain = sumPanel.getUpperPanel().createSumCriteria();
    ClassTree.Node[] nodes = nodeSelectPanel.getSelectedNodes();
    if (domain != null && nodes.length > 0) {
      panel.showChart(domain, nodes[0]);
    }
  }

  private void refreshEfficiencyChart() {
    if (log.isTraceEnabled()) log.trace("showSalesEfficiency");
    if (summary == null) return;
    EfficiencyChartPanel panel = (EfficiencyChartPanel)efficiencyChart.getDialogResult();
    if (panel == null) return;
    // The cast holds only when the summary is a GoodsSummary, which the window's loadContent sets.
    panel.showEfficiency(((GoodsSummary)summary).getSalesEfficiency());
  }

  @Override
  protected void onReset() {
    refreshEfficiencyChart();
  }
  
  ///////////////////
  // イベント
  
  @EventHandler
  public void goodsSelection(ChartEvents.GoodsSelectEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("goodsSelection ... " + e.goods.getFullName());
    }
    // The store is looked up from the session on each click rather than kept in a field.
    Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getRelated(Goods.class);
    goodsStore.select(this, e.goods);
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Dialog
  /////////////////////////////////////////////////////////////////////////

  public static class GoodsTreeSalesSumWindow extends BasePanel.AbstractPanelDialog<GoodsTreeSalesSum> {

    public GoodsTreeSalesSumWindow(Control parentControl) {
      super(parentControl, "商品分類別売上集計", new GoodsTreeSalesSum());
    }

    @Override
    public void loadContent(Session session) {
      // The session is attached before the summary is created from it, and the saved window bounds
      // are restored last.
      panel.init(session, getShell());
      panel.setSummary(new GoodsSummary(session));
      restoreBounds(session);
    }
  }
}
