/*
 * Shows this period's sales results next to the same months one year earlier, for a chosen goods
 * category and month range. A category view sends node-selection events, and the month button
 * sends a new span. Both update the SalesTable model and then call reset. reset reloads the model
 * under a progress dialog, rebuilds the columns for the span, and fills the table with a flat
 * row-major string array. It then redraws any chart dialog that is open. The span is stored per
 * session through SettingsStore, and initialize must run before any event because it creates
 * setting and predictionModel.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ColorProvider;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.summary.ElementList;
import com.cm55.gs.bl.summary.SalesTable;
import com.cm55.gs.bl.summary.ElementSums;
import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.bl.summary.SummaryItem;
import com.cm55.gs.bl.summary.SalesRow;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.chart.DetailChartPanel;
import com.cm55.gs.swt.dialog.DialogButton;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.select.month.MonthSpanSelector;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 実績・予測パネル
 *
 */
public class AchievePredictionPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(AchievePredictionPanel.class);

  private GoodsHandlerView categoryPanel;

  @Bound public Label2 monthLabel;
  @Bound public SimpleTablePanel sumTable;
  @Bound public Label warningLabel;
  @Bound public ChartControlPanel chartControlPanel;

  private SalesTable predictionModel;

  private Setting setting;

  /**
   * Persisted setting holding the month span; the default covers the current month plus the five
   * before it, so six months (for example, current month June gives January to June).
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public MonthSpan monthSpan;

    public Setting() {
      YearMonth now = new YearMonth();
      this.monthSpan = new MonthSpan(now.plusMonths(-5), now);
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/AchievePrediction.html");
  }

  public AchievePredictionPanel() {
    addChildren(categoryPanel = new GoodsHandlerView());
    addChildren(chartControlPanel = new ChartControlPanel());

    // The string names in the layout ("monthLabel", "sumTable", "warningLabel") match the @Bound
    // fields, and the button names "monthSelection" and "export" match the @EventHandler methods
    // below. The 30/70 pair splits the width between the category view and the rest.
    FormItem root = new FormItem(this,
        new HorizontalLayout(new Item[] { //
            // 分類選択
            new LabeledItem(null, "分類選択", categoryPanel.getPanelItem()), //

            // 最下部コンポーネント
            new Layouts.ColumnLayout( //
                new LabeledItem(null, "集計月範囲", new Layouts.CompositeItemBuilder(
                    // 月範囲指定ボタン
                    new ButtonItem(null, "設定", "monthSelection"), //
                    // 月範囲表示
                    new LabelItem("monthLabel", ""), null)), //
                new LabeledItem(null, "集計", //
                    new Layouts.ColumnLayout(null, //
                        // テーブル
                        new FieldItem("sumTable", SimpleTablePanel.class), //
                        new ItemGroup(new Item[] {
                            // ワーニングラベル
                            new SpacerItem("warningLabel", ""), //
                            // 下部ボタン郡
                            new ActionItem(new ItemGroup(new Item[] {
                                // チャートコントロールアイテム
                                chartControlPanel.getPanelItem(), //

                                // export
                                new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export")

                            })) //
                        }))), //
                null) }, //
            new int[] { 30, 70 }));
    panelItem = root;
  }

  @Override
  protected void initialize() {
    // The setting is loaded before the model is built so that the stored span becomes the model's
    // initial span.
    this.setting = SettingsStore.getByClass(session, Setting.class);
    categoryPanel.addListener(NodeSelectPanel.NodeSelectEvent.class, new Object() {
      @EventHandler
      public void processEvent(NodeSelectPanel.NodeSelectEvent event) {

        if (logger.isTraceEnabled())
          logger.trace("nodeSelectPanel event " + event);

        // 選択ノードをセット
        predictionModel.setClassTree(event.classTree);

        // itemを設定
        if (event.nodes.length > 0) {
          // Only the first selected node becomes the top node; an event with no nodes keeps the
          // previous top node but still reloads.
          predictionModel.setTopNode(event.nodes[0]);
        }

        // 重複時にはwarningLabelに表示
        if (event.classTree.ctr_duplicatable) {
          // For a classification whose goods may belong to several nodes, totals count the same
          // sales more than once, so a warning is shown.
          warningLabel.setText("※重複可能分類です。合計値が重複しているため正しくありません");
        } else {
          warningLabel.setText("");
        }

        // モデル更新
        reset();
      }
    });

    predictionModel = new SalesTable(session);
    predictionModel.setSpan(setting.monthSpan);
    monthLabel.setText(setting.monthSpan + "");
  }

  @EventHandler
  public void monthSelection(SelectionEvent event) {
    // The selector allows at most twelve months; a null result means the user cancelled, and
    // nothing changes.
    MonthSpan monthSpan = new MonthSpanSelector(getShell(), SpanType.BOTH).setMaxMonths(12).open(session, null);
    if (monthSpan == null)
      return;

    monthLabel.setText(monthSpan.toString());
    predictionModel.setSpan(monthSpan);
    setting.monthSpan = monthSpan;
    // A failed save is ignored: the new span stays in effect for the model and label but may not
    // be there next session.
    try {
      SettingsStore.putObject(session, setting);
    } catch (DbException ex) {
      // 無視する
    }
    reset();
  }

  /**
   * データのロード、更新処理
   */
  private void reset() {

    // 集計実行
    try {
    // If loading is aborted, a message is shown and reset returns before touching the table, so
    // the previous columns and data stay.
    new ProgressDialog(getShell(), "集計中", true).run(
        new Callback<Object>() {
          public Object execute(ProgressInfo info) {
            predictionModel.load(info);
            return null;
          }
        });
    } catch (ProgressInfo.ProgressException e) {
      MessageDialogs.showInfo((Control) getShell(), "集計は中止されました");
      return;
    }

    // テーブルカラム設定
    int w = 80;
    ArrayList<ColumnDefinition> colList = new ArrayList<ColumnDefinition>();
    colList.add(new ColumnDefinition("名称", 200, 0));
    colList.add(new ColumnDefinition("項目", 60, 1));
    colList.add(new ColumnDefinition("前年分計", w, 2));
    colList.add(new ColumnDefinition("月範囲計", w, 2));
    colList.add(new ColumnDefinition("成長率", w, 2));
    MonthSpan monthSpan = this.predictionModel.getSpan();
    // The month loop runs from start to end inclusive, adding last year's same month, this month
    // and a growth rate for each. A January–June span gives 5 fixed plus 18 monthly columns, 23 in
    // all.
    for (YearMonth m = monthSpan.getStart(); m.compareTo(monthSpan.getEnd()) <= 0; m = m.plusMonths(1)) {
      YearMonth lastYear = new YearMonth(m.getYear() - 1, m.getMonth());
      colList.add(new ColumnDefinition(lastYear.toString(), w, 2));
      colList.add(new ColumnDefinition(m.toString(), w, 2));
      colList.add(new ColumnDefinition("成長率", w, 2));
    }
    sumTable.setColumns(colList.toArray(new ColumnDefinition[0]));

    // 表示する集計要素、行の色は要素数ごとに切り替える
    final ElementList elements = new ElementList(SumElement.SALES, SumElement.COST,
        SumElement.CUSTOMERS, SumElement.PROFIT);
    // Each node takes elements.size() consecutive rows, so the colour changes per node, not per
    // line: with 4 elements, rows 0–3 use colour 0, rows 4–7 colour 1, cycling through ROW_COLORS.
    sumTable.setRowColoring(new ColorProvider() {
      int elementSize = elements.size();

      @Override
      public Color colorAt(int row) {
        row = row / elementSize;
        return Colors.ROW_COLORS[row % Colors.ROW_COLORS.length];
      }
    });

    // データ作成
    ArrayList<String> dataList = new ArrayList<String>();

    // Each model row becomes four table rows, one per element; only the first carries the node
    // name so the group reads as one node.
    int nodePathCount = predictionModel.getRowCount();
    for (int i = 0; i < nodePathCount; i++) {
      SalesRow row = predictionModel.getRow(i);
      boolean nodeNameOutput = false;
      for (SummaryItem element : elements) {

        // ノード名称
        if (!nodeNameOutput) {
          dataList.add(row.getName());
          nodeNameOutput = true;
        } else {
          dataList.add("");
        }

        // 項目
        dataList.add(element.title);

        // 前年分計
        dataList.add(row.getTotal().formatElementAt(element, 1));

        // 月範囲計
        dataList.add(row.getTotal().getText(element));

        // 成長率
        double lastYearTotal = row.getTotal().getValueAt(element, 1);
        // Value index 1 is treated as last year and index 0 as the current range, matching the
        // 前年分計 and 月範囲計 columns.
        double periodTotal = row.getTotal().getValueAt(element, 0);
        // A zero last-year value shows "----" instead of dividing by zero.
        if (lastYearTotal == 0) {
          dataList.add("----");
        } else {
          // Growth rate is (current − last) / last × 100, rounded: 200 to 250 gives 25%, 200 to
          // 150 gives −25%.
          int rate = (int) Math.round((periodTotal - lastYearTotal) / lastYearTotal * 100);
          dataList.add(rate + "%");
        }

        // 各月
        for (ElementSums cell : row.padCells(this.predictionModel.getColumnCount())) {

          // 前年月
          dataList.add(cell.formatElementAt(element, 1));

          // 当年月
          dataList.add(cell.getText(element));

          // 成長率
          lastYearTotal = cell.getValueAt(element, 1);
          // padCells uses the model's column count; each cell adds three strings, so that count
          // must equal the months in the span or the flat data shifts out of line with the header.
          periodTotal = cell.getValueAt(element, 0);
          if (lastYearTotal == 0) {
            dataList.add("----");
          } else {
            int rate = (int) Math.round((periodTotal - lastYearTotal) / lastYearTotal * 100);
            dataList.add(rate + "%");
          }

        }

      }
    }
    // The flat array is read row by row: each table row supplies 5 + 3 × months strings.
    sumTable.setFlatData(dataList.toArray(new String[0]));

    // チャートの表示
    chartControlPanel.showCharts();
  }

  @EventHandler
  public void export(SelectionEvent event) {
  }

  /**
   * Two buttons, each opening a chart dialog that is filled from predictionModel when it opens.
   * showCharts redraws both after a reload, and each draw is skipped while the model is null or
   * the button has no dialog result.
   */
  public class ChartControlPanel extends BasePanel {

    private DialogButton totalTransitionPanel;
    private DialogButton detailTransitionPanel;

    public ChartControlPanel() {
      addChildren(totalTransitionPanel = new DialogButton("合計推移", ChartPanel.ChartDialog.class) {
        @Override
        protected void onDialogOpened() {
          dialog.setTitle("合計推移");
          showTotalTransition();
        }
      });
      addChildren(detailTransitionPanel = new DialogButton("詳細推移", DetailChartPanel.DetailChartDialog.class) {
        @Override
        protected void onDialogOpened() {
          dialog.setTitle("詳細推移");
          showDetailTransition();
        }
      });

      FormItem formItem = new FormItem(this,
          new ItemGroup(new Item[] {totalTransitionPanel.getPanelItem(), detailTransitionPanel.getPanelItem()}));
      panelItem = formItem;
    }

    @Override
    protected void initialize() {
    }

    public void showCharts() {
      if (logger.isTraceEnabled())
        logger.trace("mayShowCharts");
      showTotalTransition();
      showDetailTransition();
    }

    public void showTotalTransition() {
      if (predictionModel == null)
        return;
      ChartPanel totalTransitionPanel = (ChartPanel) this.totalTransitionPanel.getDialogResult();
      // A null dialog result means there is no chart panel to draw into, so nothing is built.
      if (totalTransitionPanel == null)
        return;
      if (logger.isTraceEnabled())
        logger.trace("showTotalTransition");
      // The total dialog gets the growth chart, while the detail dialog below gets the general
      // chart.
      totalTransitionPanel.showData(predictionModel.createGrowthChart());
    }

    public void showDetailTransition() {
      if (predictionModel == null)
        return;
      DetailChartPanel detailTransitionPanel = (DetailChartPanel) this.detailTransitionPanel.getDialogResult();
      if (detailTransitionPanel == null)
        return;
      if (logger.isTraceEnabled())
        logger.trace("showTransition");
      detailTransitionPanel.showData(predictionModel.createGeneralChart());
    }
  }

  public static class AchievePredictionFactory
      extends BasePanel.AbstractPanelDialog<AchievePredictionPanel> {
    public AchievePredictionFactory(Control parent) {
      // Each factory wraps a new panel instance in a dialog titled 実績・予測.
      super(parent, "実績・予測", new AchievePredictionPanel());
    }
  }

}
