/*
 * Shows sales quantities per goods item for a chosen time span and a chosen set of classification
 * nodes, with a total column and one column per period. The constructor places the time-span panel
 * above a node selector and a table, and initialize creates the single GoodsSumCounter that holds
 * the condition, the goods ids and the loaded rows. A node selection or a time-span change pushes
 * new input into that counter, reloads it under a progress dialog, and then rebuilds the table's
 * columns and item count. The table takes its row texts from fillEvent. The export button hands
 * the same counter to the nested Exporter, which turns it into a print table.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.bl.summary.GoodsSumCounter;
import com.cm55.gs.bl.summary.SumSpan;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel;
import com.cm55.gs.swt.classtree.NodeSelectPanel.NodeSelectEvent;
import com.cm55.gs.swt.sum.TimeSpanPanel.SettingSnapshot;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品別売上数量集計ウィンドウ
 *
 */
public class GoodsSalesQtySumPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GoodsSalesQtySumPanel.class);

  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/GoodsSalesQtySum.html");
  }

  /**
   * Set to a GoodsHandlerView in the constructor; its selection events decide which goods ids are
   * counted.
   */
  protected NodeSelectPanel nodeSelectPanel;
  private TimeSpanPanel timeSpanPanel;
  @Bound public Label2 cautionLabel;
  @Bound public FillableTablePanel sumTable;
  @Bound public Button exportButton;

  /**
   * Created in initialize rather than in the constructor because it needs the session; every
   * handler below reads and writes this one instance, so none of them may run before initialize.
   */
  private GoodsSumCounter goodsSumCounter;

  public GoodsSalesQtySumPanel() {
    addChildren(nodeSelectPanel = new GoodsHandlerView());
    addChildren(timeSpanPanel = new TimeSpanPanel());

    Item left = new LabeledItem(null, "分類選択", nodeSelectPanel.getPanelItem());

    // The table sits above a row holding the caution label and the export button; the button's
    // "export" action name matches the export method below.
    Item right  = new LabeledItem(
      null, "集計", new ColumnLayout(null,
      new FieldItem("sumTable", FillableTablePanel.class),
      new CompositeItemBuilder(null,
        new LabelItem("cautionLabel",""),    // 注意メッセージ表示用
        new ButtonItem("exportButton","ｴｸｽﾎﾟｰﾄ", "export"))));

    // The selector and the summary area share the width in the ratio 30 to 70.
    Item main = new HorizontalLayout(new Item[] { left, right }, new int[] { 30, 70 });

    panelItem = new FormItem(this, new ColumnLayout(timeSpanPanel.getPanelItem(), main, null));
  }


  /**
   * The counter's condition is seeded from the time-span panel before the listeners are bound, so
   * the first refreshTable already shows the period columns for the current setting, even though
   * no goods are selected yet.
   */
  @Override
  protected void initialize() {

    // 上の条件に合わせて新しいGoodsSumCounter生成
    goodsSumCounter = new GoodsSumCounter(session);

    // 上の設定を指定する
    goodsSumCounter.setCondition(timeSpanPanel.getSetting().toSumRecord());

    // 時間幅イベント
    timeSpanPanel.addListener(SettingSnapshot.class,this,  "timeSpanChanged");

    // テーブル内容イベント
    sumTable.addListener(FillItemEvent.class, this, "fillEvent");

    // テーブルカラム設定
    refreshTable();

    cautionLabel.setForeground(Colors.COLOR_RED);

    nodeSelectPanel.addListener(
      NodeSelectEvent.class,
      new Object() {
        @EventHandler
        public void processEvent(NodeSelectEvent e) {
          if (log.isTraceEnabled()) log.trace("nodeSelectPanel event "+e);
          // With a duplicatable classification tree, the same goods can be counted under more than
          // one node, so the label warns that the totals double-count.
          if (e.classTree.ctr_duplicatable) {
            cautionLabel.setText("※重複可能分類です。合計値が重複しているため正しくありません");
          } else {
            cautionLabel.setText("");
          }
          setSelectedNodes(e.nodes);
        }
      });
  }

  /**
   * Gathers the item ids of each selected node and of all its descendants, depth first, then
   * reloads and redraws. Ids are appended without removing duplicates, so an id reached through
   * two selected nodes appears twice. An empty node array gives an empty id array.
   */
  private void setSelectedNodes(Node[] nodes) {
    List<Long> ids = new ArrayList<>();
    for (Node node: nodes) {
      // The anonymous class only provides a recursive local helper that can add to the captured
      // ids list.
      new Object() {
        void collect(Node node) {
          ids.addAll(Arrays.asList(node.getItemIds()));

          for (Node child: node.getChildArray()) {
            collect(child);
          }
        }
      }.collect(node);
    }

    // The order matters: ids first, then load, then refresh, because refreshTable reads the
    // counter's size after loading.
    goodsSumCounter.setGoodsIds(ids.toArray(new Long[0]));
    loadData();
    refreshTable();
  }

  /**
   * Runs the counter's load inside a ProgressDialog, so load reports through that dialog's
   * ProgressInfo. The result stays in the counter, which is why the callback returns null.
   */
  private void loadData() {
    new ProgressDialog(
      getShell(), "データ取得中").run(new Invoker.Callback<Object>() {
        @Override
        public Object execute(ProgressInfo progress) {
          goodsSumCounter.load(progress);
          return null;
        }
      });
  }


  /**
   * Follows the same set, load, refresh order as a node selection; the columns can change because
   * they come from the new condition's column names.
   */
  @EventHandler
  public void timeSpanChanged(SettingSnapshot e) {
    goodsSumCounter.setCondition(e.setting.toSumRecord());
    loadData();
    if (log.isTraceEnabled()) log.trace("slots "+goodsSumCounter.size());
    refreshTable();
  }

  /**
   * Rebuilds every column from scratch as code, name, total, then one column per condition column
   * name, so period column i matches getQuantity(i) in fillEvent. The export button is enabled
   * only when the counter holds at least one row.
   */
  private void refreshTable() {
    SumSpan condition = goodsSumCounter.getCondition();
    int dataWidth = 80;
    sumTable.clear();
    sumTable.setHeaderVisible(true);
    sumTable.addColumn("ｺｰﾄﾞ", 80, 2);
    sumTable.addColumn("商品", 200, 0);
    sumTable.addColumn("合計", dataWidth, 2);
    for (String columnName: condition.getColumnNames()) {
      sumTable.addColumn(columnName, dataWidth, 2);
    }
    sumTable.setItemCount(goodsSumCounter.size());
    sumTable.redraw();
    exportButton.setEnabled(goodsSumCounter.size() > 0);

  }

  /**
   * 数量を文字列にして表示する。
   * <p>
   * 0の場合は何も表示しない
   */
  @EventHandler
  public void fillEvent(FillItemEvent e) {
    // Any index at or past the counter's size is ignored, which leaves that table item as it was.
    if (e.index >= goodsSumCounter.size()) return;

    SumSpan condition = goodsSumCounter.getCondition();
    ArrayList<String> texts = new ArrayList<>();
    GoodsSumCounter.GoodsQuantityRow slot = goodsSumCounter.getRow(e.index);

    texts.add(""+slot.getGoods().gds_code);
    texts.add(slot.getGoods().getFullName());

    // Zero quantities are shown as blanks: a zero total adds "", and a non-zero total adds its
    // toString text.
    GsQuantity total = slot.getTotal();
    if (total.isZero()) {
      texts.add("");
    } else {
      texts.add(total.toString());
    }

    // The loop runs to the condition's column count, the same source refreshTable uses, so the
    // texts line up with the columns.
    for (int i = 0; i < condition.getColumnCount(); i++) {
      GsQuantity qEntry = slot.getQuantity(i);
      if (qEntry.isZero()) {
        texts.add("");
      } else {
        texts.add(qEntry.toString());
      }
    }
    e.item.setText(texts.toArray(new String[0]));
  }

  /**
   * The Exporter is passed as a class and the counter as the data, and that counter arrives as the
   * counter argument of getTables.
   */
  @EventHandler
  public void export(SelectionEvent e) {
    new ExportDialog<>(getShell(), new GoodsExportPanel<>()).exportData(session, Exporter.class, goodsSumCounter);
  }

  /**
   * A persistent export definition whose goods columns come from the inherited columns field; the
   * quantity columns are appended after them.
   */
  @Persistent
  static public class Exporter extends GoodsExporter<GoodsSumCounter> {
    private static final long serialVersionUID = 1L;

    @Override
    public String getDefaultTitle() {
      return "「合計数量、期間内数量」の各列が自動で追加されます";
    }

    @Override
    public Table2[] createTables(ProgressInfo progress, Session s, GoodsSumCounter counter) {
      if (log.isTraceEnabled()) log.trace("getTables ");
      // A missing progress object is replaced with a new one, so the calls below never need a null
      // check.
      if (progress == null) progress = new ProgressInfo();
      progress.addChild(null, 2);
      Table2 table = buildTable(progress, s, counter);
      progress.done();
      return new Table2[] { table };
    }

    /**
     * Builds the columns as the configured goods columns, then a total, then one column per
     * period. It then adds one table row per counter row, with the cells in that same order.
     */
    private Table2 buildTable(ProgressInfo progress, Session s, GoodsSumCounter counter) {

      if (progress == null) progress = new ProgressInfo();

      SumSpan sumSpan = counter.getCondition();
      Table2 resultTable = new Table2();

      // GoodsExporterのcolumns変数から自動取得する
      VarColArray varColArray = this.columns.getFirst();
      varColArray.setSession(s);

      // カラムを作る
      List<Column> columnList = new ArrayList<>();
      for (VarColumn<?,?> vc: varColArray) {
        // The column's alignment enum is passed to Column as its ordinal.
        columnList.add(new Column(vc.getTitle(), -vc.getWidth(), vc.getAlignment().ordinal()));
      }
      columnList.add(new Column("合計", 3, 2));
      for (String columnName: sumSpan.getColumnNames()) {
        columnList.add(new Column(columnName, 3, 2));
      }
      resultTable.setColumns(columnList.toArray(new Column[0]));

      // データをとる
      ProgressInfo progressOne = progress.addChild(null, counter.size());
      for (int i = 0; i < counter.size(); i++) {
        progressOne.inc();
        GoodsSumCounter.GoodsQuantityRow slot = counter.getRow(i);
        Row row = resultTable.addRow();

        // 変数からデータを取得
        Object[] datas = varColArray.getRowData(slot.getGoods().f_id);
        for (Object data: datas) {
          row.addCell().setObject(data);
        }

        // 合計値セル
        row.addCell().setObject(slot.getTotal());

        for (int c = 0; c < sumSpan.getColumnCount(); c++) {
          GsQuantity qEntry = slot.getQuantity(c);
          row.addCell().setObject(qEntry);
        }
      }

      progress.done();
      return resultTable;
    }

  }

  /**
   * Wraps a new panel in a dialog with the window title.
   */
  public static class GoodsSalesQtySumWindow extends AbstractPanelDialog<GoodsSalesQtySumPanel> {
    public GoodsSalesQtySumWindow(Control parentControl) {
      super(parentControl, "商品別販売数量集計", new GoodsSalesQtySumPanel());
    }
  }

}
