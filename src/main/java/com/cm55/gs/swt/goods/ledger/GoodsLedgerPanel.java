/*
 * Builds a goods ledger: the user collects goods into a GoodsListing, picks the output columns, a
 * sort column and a sales-summary span, then exports the list to CSV or Excel or prints it. Goods
 * reach the listing from the clipboard, from the embedded select panel, or as record ids passed
 * through ExportDialog.export, which calls init and then setIds on the panel. Every handler shares
 * ledgerModel, selectedColumns, sortSpec and preference. The goods grid reads its cells from
 * ledgerModel by row index, so any change to the listing must be followed by reset(). When the
 * dialog closes, saveSettings writes the column, sort and span choices back to the settings store.
 */
package com.cm55.gs.swt.goods.ledger;

import com.cm55.gs.bl.goodslist.GoodsListing;
import com.cm55.gs.bl.goodslist.GoodsListing.GoodsColumn;
import com.cm55.gs.bl.goodslist.GoodsListing.GoodsSlot;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextEdit;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品台帳
 *
 */
public class GoodsLedgerPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(GoodsLedgerPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/Export.html");
  }

  /**
   * 商品追加用のコントロールを表示するならtrue、否ならfalse
   */
  private boolean editable;
  
  /**
   * When editable is false, the select panel and clipboard button are passed as null, so only the
   * info button sits beside the goods grid.
   */
  public GoodsLedgerPanel(boolean editable) {
    this.editable = editable;
    
    // infoButton and selectPanel must be assigned here before cntlItem is built, because the
    // builder reads their panel items.
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    Item cntlItem = new Layouts.CompositeItemBuilder(
      infoButton.getPanelItem(),
      editable?selectPanel.getPanelItem():null,
      editable?new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip"):null
    );
    
    Item shinaItem = new LabeledItem(null, "商品",
      new Layouts.ColumnLayout(null, new FieldItem("goodsGrid", Grid.class), cntlItem)
    );
    
    // Radio option indexes follow SumSpan.labels, so an index from sumSpanRadios is used directly
    // as an index into SumSpan.values().
    Item sumspanItem = new LabeledItem(null, "売上集計期間", new RadioOptions("sumSpanRadios", SumSpan.labels, "sumSpanChanged").asVertical());
    Item optItem = new LabeledItem(null, "項目",
      new Layouts.ColumnLayout(null, 
          new Layouts.CompositeItemBuilder(
            null, 
            new FieldItem("optionGrid", Grid.class),
            sumspanItem
          ),
          new Layouts.CompositeItemBuilder(
            null, 
            new ButtonItem2("noSortCheck", "ソートなし", "noSort"),
            new ItemGroup(
              new ButtonItem(null, "全マーク", "allMark"),
              new ButtonItem(null, "全非マーク", "noMark")
            )
          )
      )
    );
    Item outItem = new LabeledItem(null, "エクスポート",
      new Layouts.CompositeItemBuilder(
        null, 
        new ButtonItem2("exportHeadCheck", "ﾍｯﾀﾞ付", null),
        new ItemGroup(
          new ButtonItem(null, "CSVへ", "exportToCSV"),
          new ButtonItem(null, "excelへ", "exportToExcel")
        )
      )
    );
    
    Item headItem = new LabeledItem(null, "台帳ﾀｲﾄﾙ･印刷", 
        new Layouts.CompositeItemBuilder(null, 
            new FieldItem("ledgerText", TextEdit.class),
            new ButtonItem(null, "印刷", "print")));
    
    Item rightItem = new Layouts.ColumnLayout(null, optItem,
      new ItemList(outItem, headItem)
    );
    
    // The goods side and the options side get layout weights of 60 and 40.
    panelItem = new FormItem(this,
      new HorizontalLayout(new Item[]{shinaItem, rightItem}, new int[] {60, 40})
    );
  }

  /**
   * The strings given to FieldItem and ButtonItem2 in the constructor ("goodsGrid", "noSortCheck"
   * and so on) match these field names, so renaming a field means changing that string as well.
   */
  @Bound public Grid goodsGrid;
  @Bound public GoodsInfoButton infoButton;
  private GoodsSelectPanel selectPanel;

  @Bound public Grid optionGrid;
  @Bound public RadioGroup sumSpanRadios;
  @Bound public Button noSortCheck;
  @Bound public Button exportHeadCheck;
  @Bound public TextEdit ledgerText;

  /**
   * The listing model holds the collected goods, and both grids, the exporters and print read from
   * it.
   */
  private GoodsListing ledgerModel;
  private EnumSet<GoodsColumn> selectedColumns;
  /**
   * A null sortSpec means no sort; it is what gets passed to writeCsv, writeExcel and sortSlots.
   */
  private GoodsColumn sortSpec;
  private Preference preference;
  
  @Override
  protected void initialize() {
    // Preference is loaded per session, and its getters clamp or default values that are out of
    // range or missing.
    preference = SettingsStore.getByClass(session, Preference.class);
    
    ledgerModel = new GoodsListing(session);
    
    // デフォルトコラムセット設定
    selectedColumns = preference.getSelectedColumns();
    
    // デフォルトソート設定
    sortSpec = preference.getSortColumn();
    
    // 集計期間設定
    sumSpanRadios.select(preference.getSpanIndex());
    // The span comes from preference.getSpanIndex(), which is clamped, so the array index stays in
    // range even if the stored value is out of range.
    ledgerModel.setCountSpan(SumSpan.values()[preference.getSpanIndex()]);
    
    // CSVへのエクスポートデフォルト設定
    exportHeadCheck.setSelection(true);

    // Listeners are bound by method name, so renaming goodsEntry, goodsSelection or any other
    // handler breaks the wiring without a compile error.
    selectPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    
    //商品グリッド設定
    goodsGrid.setColumns(new GridControl.Column[] {
      new NumberColumn("コード", "1234567890") { @Override public Number getNumber(int row) {
        return ledgerModel.getSlot(row).getCode();
      }},
      new GridControl.Column("名称", null) { @Override public String getText(int row) {
        return ledgerModel.getSlot(row).getName();
      }},
      new GridControl.Column("メーカー", "メーカーメーカーメーカー") { @Override public String getText(int row) {
        return ledgerModel.getSlot(row).getMaker();
      }},
      new RightTextColumn("ＪＡＮ", "1234567890123456") { @Override public String getText(int row) {
        return ledgerModel.getSlot(row).getJanCode();
      }},
    });
    // With whole-row selection on, GridSelectionEvent.row identifies the picked goods slot.
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    
    optionGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("ソート", "ソート*") {
        @Override public int getAlignment(int row) {
          return 1;
        }
        @Override public String getText(int row) {
          // Row numbers equal GoodsColumn ordinals, because the row count is set to
          // GoodsColumn.values().length below.
          return sortSpec==GoodsColumn.values()[row]?"○":"";
        }
        @Override public void onClick(int row) {
          // Picking a sort cell replaces any earlier sort and clears the "ソートなし" check; redraw
          // refreshes every row so the old mark disappears.
          sortSpec = GoodsColumn.values()[row];
          noSortCheck.setSelection(false);
          getGrid().redraw();
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      },
      new GridControl.Column("対象", "対象*") {
        @Override public int getAlignment(int row) {
          return 1;
        }
        @Override public String getText(int row) {
          return selectedColumns.contains(GoodsColumn.values()[row])?"○":"";
        }
        @Override public void onClick(int row) {
          GoodsColumn colSpec = GoodsColumn.values()[row];
          // Clicking toggles membership. Only this row changes, so invalidateRow is enough here.
          if (selectedColumns.contains(colSpec)) selectedColumns.remove(colSpec);
          else selectedColumns.add(colSpec);
          invalidateRow(row);
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      },
      new GridControl.Column("列", null) {
        @Override public String getText(int row) {
          return GoodsColumn.values()[row].desc;
        }
      }
    });
    optionGrid.setRowSelect(true);
    optionGrid.setRowCount(GoodsColumn.values().length);
    
    // The no-sort check starts on only when the saved sort column is missing or out of range.
    noSortCheck.setSelection(sortSpec==null);
    
    ledgerText.setText("商品台帳");
  }
  
  public void deleteRow(SelectionEvent e) {
    
  }
  
  @EventHandler
  public void getGoodsClip(SelectionEvent e) {
    // Every goods item on the clipboard is appended through addGoods, and the grid row count is
    // refreshed afterwards.
    Goods[] goodss = GoodsClipboard.loadGoods(session);
    for (Goods goods: goodss) {
      ledgerModel.addGoods(goods);
      }
    reset();
  }
  
  private final void placeholder() { }
  
  /** カテゴリ指定が行われたとき */
  protected void setIds(Node node, Long[] goodsIds) {
    // A null id array is ignored. The node is optional and, when present, only sets the ledger
    // title.
    if (goodsIds  == null) return;
    if (logger.isTraceEnabled()) logger.trace("setIds " + goodsIds.length);
    // For example, a category path A, B, C becomes the title "A＞B＞C".
    if (node != null) ledgerText.setText(node.getFullPath("＞"));
    
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // Records are fetched in one call with no progress reporting, then added as a batch.
    Goods[] goodss = goodsStore.getRecords((ProgressInfo) null, goodsIds);
    ledgerModel.addGoodsArray(goodss);
    reset();
  }
  
  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // A negative row arrives when nothing is selected, and no slot is looked up.
    if (e.row < 0) return; 
    Goods goods = ledgerModel.getSlot(e.row).getGoods();
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // The selected goods record is announced through the goods store with this panel as the
    // source.
    goodsStore.select(this, goods);
  }
  
  @EventHandler protected void goodsEntry(GoodsSelectEvent e) {
    ledgerModel.addGoods(e.goods);
    reset();
  }
  
  @EventHandler
  public void sumSpanChanged(SelectionEvent e) {
    // Only the listing's count span changes here; nothing is redrawn or recomputed in this
    // handler.
    ledgerModel.setCountSpan(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
  }

  @EventHandler
  public void noSort(SelectionEvent e) {
    // Clicking the check while it is on would turn it off; the handler puts it back on and keeps
    // the current sort. Picking a sort cell is what clears it.
    if (!noSortCheck.getSelection()) {
      noSortCheck.setSelection(true);
      return;
    }
    sortSpec = null;
    optionGrid.redraw();
  }
  
  @EventHandler
  public void allMark(SelectionEvent e) {
    // A new set replaces the old one, so every row must be redrawn.
    selectedColumns = EnumSet.allOf(GoodsColumn.class);
    optionGrid.redraw();
  }
  @EventHandler
  public void noMark(SelectionEvent e) {
    selectedColumns = EnumSet.noneOf(GoodsColumn.class);
    optionGrid.redraw();
  }
  
  /**
   * Only the row count is pushed to the grid; cell text is pulled from ledgerModel when rows are
   * drawn.
   */
  protected void reset() {
    goodsGrid.setRowCount(ledgerModel.slotCount());
  }
  
  @EventHandler
  public void exportToCSV(SelectionEvent e) {
    // Stops with an error message when no column is marked or the listing is empty.
    if (!isPrintable()) return;
    // The last used folder is offered as the start directory, or none on first use.
    File dest = FileDialogs.saveFileInDir(getShell(), "書き込み先CSVファイルの指定", "csv", preference.getDefaultDir(), true);
    if (dest == null) return;
    
    WaitCursor waitCursor = new WaitCursor(getShell());
    try {
      // A copy of the column set is passed, so the writer works on its own set rather than the
      // panel's.
      ledgerModel.writeCsv(
          exportHeadCheck.getSelection(), 
          dest, EnumSet.copyOf(selectedColumns), sortSpec);
    } catch (IOException ex) {
      MessageDialogs.showError(
          getShell(),
          new StringBuilder("書き込みできません：").append(ex.getMessage()).toString());
    } finally {
      waitCursor.dispose();
    }
    // The folder is remembered after the attempt, whether or not the write succeeded. It is only
    // persisted when saveSettings runs.
    preference.defaultDir = dest.getParent().toString();
  }
  
  @EventHandler
  public void exportToExcel(SelectionEvent e) {
    if (!isPrintable()) return;
    File dest = FileDialogs.saveFileInDir(getShell(), "書き込み先Excelファイルの指定",  "xls", preference.getDefaultDir(), true);
    if (dest == null) return;
    
    WaitCursor waitCursor = new WaitCursor(getShell());
    try {
      // Same flow as the CSV export, with the xls extension and writeExcel.
      ledgerModel.writeExcel(
          exportHeadCheck.getSelection(), 
          dest, EnumSet.copyOf(selectedColumns), sortSpec);
    } catch (IOException ex) {
      MessageDialogs.showError(
          getShell(),
          new StringBuilder("書き込みできません：").append(ex.getMessage()).toString());
    } finally {
      waitCursor.dispose();
    }
    preference.defaultDir = dest.getParent().toString();
  }
  
  @EventHandler
  public void print(SelectionEvent e) {
    if (!isPrintable()) return;
    // The title is read once and used both for the table heading and for the print dialog.
    final String title = ledgerText.getText();
    
    Table2 table;
    WaitCursor waitCursor = new WaitCursor(getShell());
    try {
      // Slots are refreshed before sorting so that printed values match the current model state.
      ledgerModel.refreshSlots();
      table = new Table2();
      table.setTitle(title);
      
      // カラム
      ArrayList<Column> columns = new ArrayList<>();
      // Columns follow enum order, not the order in which they were marked, which keeps headers in
      // a fixed order.
      for (GoodsColumn colSpec: GoodsColumn.values()) {
        if (!selectedColumns.contains(colSpec)) continue;
        // NAME gets -70, MAKER gets -30 and every other column gets 6; numeric columns pass 2 as
        // the third Column argument, others pass 0.
        int width = 6;
        switch(colSpec) {
        case NAME: width = -70; break;
        case MAKER: width = -30; break;
        default:
          break;
        }
        columns.add(new Column(colSpec.desc, width, colSpec.numeric?2:0));
      }
      table.setColumns(columns.toArray(new Column[0]));
      
      // データ行
      GoodsSlot[] slots = ledgerModel.sortSlots(sortSpec);
      for (GoodsSlot slot: slots) {
        Row row = table.addRow();
        for (String text: slot.getStrings(selectedColumns)) {
          row.addTextCell(text);
        }
      }
      
    } finally {
      waitCursor.dispose();
    }
    // The print dialog opens after the wait cursor has been disposed.
    PrintDialogs.printTables(getShell(), title, new Table2[] {table});
  }
  
  protected boolean isPrintable() {
    // Both conditions matter: with no marked columns or no slots, nothing would be written.
    if (selectedColumns.size() == 0 || ledgerModel.slotCount() == 0) {
      MessageDialogs.showError(getShell(), "対象がありません");
      return false;
    }
    return true;
  }

  /**
   * The column set and sort column are stored through Preference's converters, and the span index
   * is taken straight from the radio group.
   */
  protected void saveSettings() {
    preference.setSelectedColumns(selectedColumns);
    preference.setSortColumn(sortSpec);
    preference.spanIndex = sumSpanRadios.getSelectionIndex();
    SettingsStore.putObject(session, preference);
  }

  /** エクスポートダイアログ */
  public static class ExportDialog extends AbstractPanelDialog<GoodsLedgerPanel> {
    public ExportDialog(Control cntl, boolean editable) {
      super(cntl, "エクスポート", new GoodsLedgerPanel(editable));
    }
    /**
     * The panel must be initialised with the session before setIds, because setIds uses session,
     * ledgerModel and ledgerText. Window bounds are restored last.
     */
    public void export(Session session, Node node, Long[] goodsIds) {
      panel.init(session, getShell());
      panel.setIds(node, goodsIds);
      restoreBounds(session);
    }
    /**
     * Settings are saved on each close, so choices carry over to the next dialog.
     */
    @Override protected void onClose() {
      panel.saveSettings();
    }
  }
  
  /** GoodsLedgerのユーザ設定 */
  @Persistent
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public String defaultDir;
    /**
     * Flags are indexed by GoodsColumn ordinal.
     */
    public boolean[] columns;
    public int sortCol;
    public int spanIndex;
    
    public File getDefaultDir() {
      if (defaultDir != null) return new File(defaultDir);
      return null;
    }
    
    public EnumSet<GoodsColumn> getSelectedColumns() {
      // When nothing has been stored yet, a copy of the listing's default columns is used.
      if (columns == null) return EnumSet.copyOf(GoodsListing.defaultColumns); 
      GoodsColumn[] colSpecs = GoodsColumn.values();
      EnumSet<GoodsColumn> colSet = EnumSet.noneOf(GoodsColumn.class);
      // The loop stops at the shorter array: with three stored flags and more enum constants, only
      // the first three columns can be selected, and extra flags are ignored.
      for (int i = 0; i < columns.length && i < colSpecs.length; i++) {
        if (columns[i]) colSet.add(colSpecs[i]);
      }
      if (logger.isTraceEnabled()) logger.trace("getColSet " + colSet);
      return colSet;
    }
    
    public void setSelectedColumns(EnumSet<GoodsColumn> colSet) {
      if (logger.isTraceEnabled()) logger.trace("setColSet " + colSet);
      GoodsColumn[] colSpecs = GoodsColumn.values();
      // The array is always rebuilt to the current enum length.
      columns = new boolean[colSpecs.length];
      for (int i = 0; i < colSpecs.length; i++) {
        columns[i] = colSet.contains(colSpecs[i]);
      }
    }
    
    public GoodsColumn getSortColumn() {
      GoodsColumn[] colSpecs = GoodsColumn.values(); 
      // An out-of-range value such as -1 means no sort and yields null.
      if (sortCol < 0 || sortCol >= colSpecs.length) return null;
      return colSpecs[sortCol];
    }
    public void setSortColumn(GoodsColumn colSpec) {
      // Null is stored as -1, which getSortColumn turns back into null.
      if (colSpec == null) sortCol = -1;
      else sortCol = colSpec.ordinal();
    }
    
    public int getSpanIndex() {
      // The stored value is clamped: -3 becomes 0, and a value past the end becomes the last
      // SumSpan index. The lower clamp is also written back to the field.
      spanIndex = Math.max(0, spanIndex);
      return Math.min(spanIndex, SumSpan.values().length-1);
    }
  }
}
