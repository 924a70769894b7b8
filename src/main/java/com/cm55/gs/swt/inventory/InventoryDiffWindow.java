/*
 * Builds a stock difference check panel: the user picks two dates, runs a check that loads a
 * StockDiff model under a progress dialog, then views, filters, prints, exports or copies the
 * per-goods results. StockDiff is the state shared by everything here: the grid columns, summary
 * label, chart dialog, print table and exporter all read it by row index. Each option handler
 * changes one model setting and then refreshes the row count, label and chart. A successful run
 * disables the execute button, and only a date change clears the results and enables it again.
 * Grid row selection is pushed to the session goods store, store selections scroll the grid, and a
 * flag stops the panel reacting to its own selections.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.StockDiff;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.dialog.DialogButton;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.export2.ExportPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.HistoryTab;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.ItemList;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫差異チェックパネルである。
 */
public class InventoryDiffWindow extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(InventoryDiffWindow.class);
  
  /**
   * Date for the first side ("対象１") of the comparison; its DateChangedEvent feeds
   * StockDiff.setFromDate.
   */
  private DatePanel fromSelector;
  
  /**
   * Date for the second side ("対象２"); its DateChangedEvent feeds StockDiff.setToDate.
   */
  private DatePanel toSelector;
  
  private GoodsHandlerView categoryTree;
  
  private HistoryTab goodsPanel;
  
  /**
   * Created in initialize, so it is still null while the constructor runs; showChart tests for
   * null before using it.
   */
  private StockDiff diffModel;
  
  /**
   * The selected index equals the ordinal of StockDiff.DiffFilter, both when seeded in initialize
   * and when read back in conditionChanged.
   */
  @Bound public RadioGroup conditionRadios;
  
  @Bound public Grid diffGrid;
  
  @Bound public Label2 diffLabel;
  
  /**
   * Disabled after a successful check; only clear, which runs on a date change, enables it again.
   */
  @Bound public Button executeButton;
  
  @Bound public Button unmatchedCheck;
  
  /**
   * True only during diffSelection's call to goodsStore.select, so goodsSelection ignores any
   * store notification delivered inside that call.
   */
  private boolean ignoreGoodsSelection;
  
  private GoodsInfoButton infoButton;
  
  private DialogButton chartItem;
  
  public InventoryDiffWindow() {
    addChildren(categoryTree = new GoodsHandlerView());
    addChildren(fromSelector = new DatePanel(false));
    addChildren(toSelector = new DatePanel(true));
    addChildren(goodsPanel = new HistoryTab());
    addChildren(infoButton = new GoodsInfoButton());
    // When the chart dialog opens it is filled at once from the current model through showChart;
    // later refreshes come from the handlers that call showChart.
    addChildren(chartItem = new DialogButton("差異ｸﾞﾗﾌ", ChartPanel.ChartDialog.class) {
      @Override
      protected void onDialogOpened() {
        dialog.setTitle("差異グラフ");
        showChart();
      }
    });
    
    // The last string of each ButtonItem, RadioOptions and ButtonItem2 matches an @EventHandler
    // method of this panel, and the first matches a @Bound field of the same name, so renaming one
    // side breaks the link.
    Item checkTable = new Layouts.CompositeItemBuilder(null,
      new ItemGroup(new Item[]{
        new LabeledItem(null, "対象１", fromSelector.getPanelItem()),
        new LabeledItem(null, "対象２", toSelector.getPanelItem())
      }),
      new LabeledItem(null, "実行",
        new ButtonItem("executeButton", "チェック実行", "execute")
      )
    );
    
    Item optionTable = new Layouts.CompositeItemBuilder(null,
      new LabeledItem(null, "オプション", new RadioOptions("conditionRadios", StockDiff.DiffFilter.DESCRIPTIONS, "conditionChanged")),
      new LabeledItem(null, "移動履歴", new ButtonItem2("unmatchedCheck", "移動履歴と一致しないもののみ", "unmatchedChecked"))
    );
    
    // Area under the grid: the summary label, the info and chart buttons, then the history tab and
    // the clipboard, print and export buttons.
    Item diffPanel = new ItemList(new Item[]{
      new LabelItem("diffLabel", ""),
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[]{
          infoButton.getPanelItem(),
          chartItem.getPanelItem()
        }),
        null,
        new ItemGroup(new Item[]{
          goodsPanel.getPanelItem(),
          new ButtonItem(null, "ｸﾘｯﾌﾟへ", "toClip"),
          new ButtonItem(null, "印刷", "print"),
          new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export")
        }))
    });
    
    // The class tree and the goods list share the width 20:80, with the grid placed above
    // diffPanel.
    Item diffGrid = new Layouts.ColumnLayout(null,
      new HorizontalLayout(new Item[]{
        new LabeledItem(null, "分類", categoryTree.getPanelItem()),
        new LabeledItem(null, "商品リスト",
          new Layouts.ColumnLayout(null,
            new FieldItem("diffGrid", Grid.class),
            diffPanel
          )
        )
      }, new int[]{20, 80}),
      null
    );
    
    // The date/execute row and the option row sit above the tree-and-grid area.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(new ItemList(new Item[]{checkTable, optionTable}), diffGrid, null));
    
  }

  @Override protected void initialize() {
    
    // The selectors start from the model's own dates, so whatever defaults StockDiff holds are
    // shown first.
    diffModel = new StockDiff(session);
    
    fromSelector.setDate(diffModel.getFromDate());
    fromSelector.addListener(DatePanel.DateChangedEvent.class, this, "fromSelection");
    toSelector.addListener(DatePanel.DateChangedEvent.class, this, "toSelection");
    toSelector.setDate(diffModel.getToDate());
    
    categoryTree.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");

    // The radio group and check box mirror the model's current filter and onlyChanged setting, so
    // the controls start in step with the model.
    conditionRadios.select(diffModel.getFilter().ordinal());
    unmatchedCheck.setSelection(diffModel.isOnlyChanged());
    
    // Each column computes its text on demand from diffModel.getSlot(y), so the grid keeps no copy
    // of the data; setRowCount with diffModel.size() decides which y values are requested.
    diffGrid.setColumns(new Column[]{
      new RightTextColumn("ｺｰﾄﾞ", "123456789") {
        @Override
        protected String getText(int y) {return ""+diffModel.getSlot(y).getGoods().gds_code;}
      },
      new Column("商品", null) {
        @Override
        protected String getText(int y) {
          Goods g = diffModel.getSlot(y).getGoods();
          return g.getFullName();
        }
      },
      new Column("JAN", "123456789012345") {
        @Override
        protected String getText(int y) {
          Goods g = diffModel.getSlot(y).getGoods();
          return g.getJanString();
        }
      },
      new RightTextColumn("数量1", "前数量*") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).getFromQuantity().toString();}
      },
      new RightTextColumn("数量2", "後数量*") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).getToQuantity().toString();}
      },
      new RightTextColumn("差異", "差異＊*") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).getDiffQuantity().toString();}
      },
      new RightTextColumn("移動", "移動＊*") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).getMovedQuantity().toString();}
      },
      new RightTextColumn("正味", "移動＊*") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).getNetQuantity().toString();}
      },
      
      new TextColumn("ＵＦ", "ＵＦ＊") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).hasUnderflow() ? "＊" : "";}
      },
      new TextColumn("棚卸", "棚卸＊") {
        @Override
        protected String getText(int y) {return diffModel.getSlot(y).hasStocktake() ? "○" : "";}
      }
    });
    
    diffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "diffSelection");
    diffGrid.setRowSelect(true);
    
    // 商品ストアのチェンジを受信する
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // Listens to selection changes in the session goods store, including those this panel makes
    // itself in diffSelection.
    goodsStore.addListener(SelectionChange.class, this, "goodsSelection");
    
  }
  
  /** 印刷する */
  @EventHandler
  public void print(SelectionEvent e) {
    
    // 印刷準備中ダイアログを表示し、印刷用の表を作成する
    Table2 table =
      new ProgressDialog(getShell(), "印刷準備中").
        run(new Invoker.Callback<Table2>() {
          // Runs createTable under the progress dialog, which passes in its ProgressInfo so
          // per-row progress is shown.
          @Override public Table2 execute(ProgressInfo progress) {
            return createTable(progress);
          }
        });
        
    // The finished table is passed to the print dialog as the only table of the job.
    PrintDialogs.printTables(getShell(), "差異チェック", new Table2[]{table});
  
  }
  
  /** ｴｸｽﾎﾟｰﾄ処理 */
  @EventHandler
  public void export(SelectionEvent e) {
    // Nothing is exported while the model holds no rows, either before a check or when the current
    // filters leave none.
    if (diffModel.size() == 0) return;
    
    new ExportDialog<>(getShell(), new GoodsExportPanel<InventoryDiffExporter, StockDiff>()).exportData(session, InventoryDiffExporter.class, diffModel);
  }
  
  /**
   * Builds a print table with the same ten columns, in the same order, as the grid, adding one row
   * per slot in the model.
   */
  private Table2 createTable(ProgressInfo progRoot) {
    
    // Uses a standalone ProgressInfo when called without one, so the body can call addChild and
    // done unconditionally.
    progRoot = progRoot == null ? new ProgressInfo() : progRoot;
    
    Table2 table = new Table2();
    table.setTitle("在庫差異チェック");

    table.setColumns(new com.cm55.gs.print.Column[]{
      new com.cm55.gs.print.Column("コード", 4, 2),
      new com.cm55.gs.print.Column("商品名", -100, 0),
      new com.cm55.gs.print.Column("JAN", 7, 2),
      new com.cm55.gs.print.Column("数量1", 3, 2),
      new com.cm55.gs.print.Column("数量2", 3, 2),
      new com.cm55.gs.print.Column("差異", 3, 2),
      new com.cm55.gs.print.Column("移動", 3, 2),
      new com.cm55.gs.print.Column("正味", 3, 2),
      new com.cm55.gs.print.Column("UF", 1, 1),
      new com.cm55.gs.print.Column("棚卸", 1, 1)
    });
    
    // データを追加する
    ProgressInfo counter = progRoot.addChild(null, diffModel.size());
    // The child counter is sized to diffModel.size() and advanced once per row; for example, 250
    // slots give 250 inc calls.
    for (int i = 0; i < diffModel.size(); i++) {
      counter.inc();
      StockDiff.GoodsSlot slot = diffModel.getSlot(i);
      Goods goods = slot.getGoods();
      Row row = table.addRow();
      
      // Cells receive the raw values (code and quantity objects) rather than text, whereas the
      // grid calls toString on them.
      row.addCell().setObject(goods.gds_code);
      row.addCell().setObject(goods.getFullName());
      row.addCell().setObject(goods.getJanString());
      row.addCell().setObject(slot.getFromQuantity());
      row.addCell().setObject(slot.getToQuantity());
      row.addCell().setObject(slot.getDiffQuantity());
      row.addCell().setObject(slot.getMovedQuantity());
      row.addCell().setObject(slot.getNetQuantity());
      row.addCell().setObject(slot.hasUnderflow() ? "＊" : "");
      row.addCell().setObject(slot.hasStocktake() ? "○" : "");
    }
    
    progRoot.done();

    return table; 
    
  }
    
  /**
   * Invalidates the shown results after a date change: it empties the grid, redraws the chart,
   * clears the label and lets the user run the check again.
   */
  private void clear() {
    diffGrid.setRowCount(0);
    showChart();
    diffLabel.setText("");
    executeButton.setEnabled(true);
  }
  
  /** 日付１が選択された */
  @EventHandler
  public void fromSelection(DatePanel.DateChangedEvent e) {
    diffModel.setFromDate(e.date);
    clear();
  }
  
  /** 日付２が選択された */
  @EventHandler
  public void toSelection(DatePanel.DateChangedEvent e) {
    diffModel.setToDate(e.date);
    clear();
  }
  
  /** チェックを実行する */
  @EventHandler
  public void execute(SelectionEvent e) {
    // If load throws, its message is shown in an error dialog and the grid, label and button are
    // left unchanged.
    try {
      new ProgressDialog(getShell(), "調査中").run(new Invoker.Callback<Object>() {
        @Override public Object execute(ProgressInfo progress) {
          diffModel.load(progress);
          return null;
        }
      });
      
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), ex.getMessage());
      return;
    }
    
    // After a successful load the grid, chart and summary follow the model, and the button stays
    // disabled until a date changes.
    diffGrid.setRowCount(diffModel.size());
    showChart();
    diffLabel.setText(diffModel.getSummary());
    executeButton.setEnabled(false);
  }
  
  /** オプションが選択された*/
  @EventHandler
  public void conditionChanged(SelectionEvent e) {
    // Maps the radio index back to a filter by ordinal; for example, index 2 gives
    // DiffFilter.values()[2]. load is not called again: the handler only re-reads the size,
    // summary and chart from the model.
    diffModel.setFilter(StockDiff.DiffFilter.values()[conditionRadios.getSelectionIndex()]);
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    showChart();
  }
  
  /** チェックボタンが選択された */
  @EventHandler
  public void unmatchedChecked(SelectionEvent e) {
    // Uses the same refresh sequence as conditionChanged, driven by the check box state.
    diffModel.setOnlyChanged(unmatchedCheck.getSelection());
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    showChart();
  }
  
  /** 分類が選択された */
  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent e) {
    // Passes the tree's selected nodes to the model, then refreshes in the same way.
    diffModel.setNodes(e.nodes);
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    showChart();
  }
  
  /** 商品が選択された */
  @EventHandler
  public void diffSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means no row is selected, so nothing is sent to the store.
    if (e.row < 0) return;
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);

    // The flag is set before select and cleared in finally, so an exception from select cannot
    // leave goodsSelection permanently ignoring the store.
    ignoreGoodsSelection = true;
    try {
      goodsStore.select(this, diffModel.getSlot(e.row).getGoods().f_id);
    } finally {
      ignoreGoodsSelection = false;
    }
      
  }
  
  /** グラフを表示する */
  public void showChart() {
    if (logger.isTraceEnabled()) logger.trace("showChart model:"+diffModel);
    if (diffModel == null) return;
    
    // The dialog result is null while no chart dialog is open, and then nothing is drawn; the cast
    // assumes the dialog holds a ChartPanel<String, String>.
    ChartPanel<String, String> panel = (ChartPanel<String, String>) chartItem.getDialogResult();
    
    if (logger.isTraceEnabled()) logger.trace("showChart panel:"+panel);
    if (panel == null) return;
    
    panel.showData(diffModel.createSampleChartModel());
  }
  
  /** 商品がセレクトされた */
  @EventHandler
  public void goodsSelection(SelectionChange<Goods> change) {
    // 自身が発した選択、または単一選択でない場合は無視する
    if (ignoreGoodsSelection) return;
    // Only a selection of a single goods is followed; a null from loadUnique also ends the
    // handler.
    if (!change.isUnique()) return;
    Goods goods = change.loadUnique();
    if (goods == null) return;
    
    // グリッド上を選択する 
    int y = diffModel.indexOfGoods(goods.f_id);
    // Goods that are not in the model's current list are ignored.
    if (y < 0) return;
    // Selects the row and scrolls it to the top so the matched goods is visible.
    diffGrid.setSelection(y, 0);
    diffGrid.showRowAtTop(y);
  }
  
  /** クリップボードへ */
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Copies the ids of every goods in the model's list, not only the selected row.
    GoodsClipboard.getInstance().addRecords(session, diffModel.getGoodsIds());
  }
  
  /**
   * Dialog that hosts a new InventoryDiffWindow under the title "在庫差異チェック".
   */
  public static class DiffWindowHolder extends AbstractPanelDialog<InventoryDiffWindow> {

    public DiffWindowHolder(Control parent) {
      super(parent, "在庫差異チェック", new InventoryDiffWindow());
    }
    
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/InventoryDiff.html");
  }
}
