/*
 * Lists goods in a virtual table and provides create, edit, delete and extract-search actions,
 * alongside a history search tab and an info button. GoodsListLogic holds the ordered rows of
 * goods ids. fillTable renders a row on demand by mapping its index to an id and passing that id
 * through columnArray. The column arrangement comes from ColumnConfig events, which set
 * columnArray, and columnSource supplies the defaults, stores the chosen arrangement id in
 * SettingsStore and handles sorting. Selection is kept in step with the GoodsStore in both
 * directions. tableSelectionChanged selects the goods in the store, and goodsRecordSelection
 * selects the matching row. The selectionSuppressed flag stops the store's echo of this panel's
 * own selection.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.gui.varcol.GoodsColumnSource;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.bl.goodslist.GoodsListLogic;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ColumnConfig;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.SingleSelectTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.SingleItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GoodsListPanel extends BasePanel {

  static private final Logger logger = LoggerFactory.getLogger(GoodsListPanel.class);

  /**
   * Child panel that picks the column arrangement. It reports choices through ColumnSelectionEvent
   * and uses columnSource as its delegate.
   */
  private ColumnConfig columnArrayChooser;

  @Bound public SingleSelectTablePanel goodsTable;

  @Bound public Button editButton;

  @Bound public Button deleteButton;

  private GoodsInfoButton infoButton;

  private HistoryTab historyTab;
  
  @Bound public Button extractGoodsButton;

  private GoodsListLogic goodsLogic;

  /**
   * True only while tableSelectionChanged is calling goodsStore.select, so goodsRecordSelection
   * ignores the change this panel caused itself.
   */
  private boolean selectionSuppressed;

  /**
   * Non-null while an extract window is open. extractGoods refuses to open a second one, and
   * extractDialogClosing clears the field.
   */
  protected GoodsExtractWindow.ExtractSearchAction extractDialog;

  /**
   * Child panels are registered first because the layout below uses their panel items. The left
   * side holds the column chooser and the table. The bottom row holds the new/edit/delete buttons,
   * the history tab with the extract button, and the info button.
   */
  public GoodsListPanel() {
    addChildren(columnArrayChooser = new ColumnConfig(true));
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(historyTab = new HistoryTab());
    
    Item buttonsItem = new ItemList(new Item[] {
      new ButtonItem(null, "新規", "newGoods"),
      new ButtonItem("editButton", "編集", "editGoods"),
      new ButtonItem("deleteButton", "削除", "deleteGoods")});
  
    Item centerItem = new SingleItem(
        new ItemList(new Item[] {
            historyTab.getPanelItem(),
            new ButtonItem("extractGoodsButton", "抽出検索(&E)" , "extractGoods")}));
      
    Item infoItem = new ItemList(new Item[] {infoButton.getPanelItem()});
    
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null, 
      new LabeledItem(null, "", new Layouts.ColumnLayout(columnArrayChooser.getPanelItem(), new FieldItem("goodsTable", SingleSelectTablePanel.class), null)),
      new Layouts.ColumnLayout(buttonsItem, new SingleItem(centerItem), infoItem))
    );
  }  

  /**
   * Default column set, used when no saved arrangement is delivered with the selection event.
   */
  private static final Class<VarColumn<?, ?>>[] columnClasses
    = new Class[] {GoodsVarColumn.Code.class, GoodsVarColumn.Name.class, GoodsVarColumn.Maker.class, GoodsVarColumn.Jan.class,
          GoodsVarColumn.Staple.class, GoodsVarColumn.Inventory.class,
          GoodsVarColumn.SalesPrice.class, GoodsVarColumn.PurchasePrice.class};

  /**
   * The arrangement id is persisted per class under the key formed from this class name plus
   * "varColArray".
   */
  private VarColumnBase columnSource = new GoodsColumnSource() {

    @Override public VarColumn<?, ?>[] getColumns() {
      return VarColumn.createColumns(columnClasses);
    }

    private String columnArrayKey = GoodsListPanel.class.getName() + "varColArray";

    @Override public Long getId() {
      // Any stored value that is not a Long, including a missing one, is treated as no saved
      // arrangement.
      Object o = SettingsStore.getByKey(session, columnArrayKey);
      if (o instanceof Long) return (Long) o;
      return null;
    }

    @Override public void setId(Long value) {
      SettingsStore.putByKey(session, columnArrayKey, value);
    }

    // Sorts the current id array by the given columns. The row refresh and table redraw are queued
    // through MessageDialogs.invokeLater rather than run inline. A null progress object is
    // replaced so that sortIds and done() have a target.
    @Override public boolean isSortable(ProgressInfo progRoot, VarColumn<?, ?> columns[]) {
      if (progRoot == null) progRoot = new ProgressInfo();
      Long[] idArray = goodsLogic.getIdArray();
      sortIds(progRoot, columns, idArray);
      MessageDialogs.invokeLater(new Runnable() {
        @Override public void run() {
          // The same array instance that sortIds received is handed back to the logic as the new
          // row order.
          goodsLogic.refreshRows(idArray);
          goodsTable.redraw();
        }
      });
      progRoot.done();
      return true;
    }
  };

  private VarColArray columnArray;

  /**
   * Rebuilds every table column from the chosen arrangement. fillTable depends on columnArray,
   * which is set only here.
   */
  @EventHandler public void columnArraySelection(ColumnConfig.ColumnSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("columnArraySelection");
    goodsTable.removeAllColumns();
    goodsTable.setHeaderVisible(true);
    // 保存された配置が無ければ既定の列で表示する
    this.columnArray = e.columns != null? e.columns : new VarColArray(columnSource.getColumns());
    // The arrangement gets the session so getRowStrings can load goods data.
    columnArray.setSession(session);
    for (int i = 0; i < columnArray.size(); i++) {
      VarColumn column = columnArray.get(i);
      // Alignment is passed as the enum's ordinal.
      goodsTable.addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
    }
    goodsTable.redraw();
  }

  /**
   * Edit and delete need a selected row, so they are disabled when the selection index is
   * negative.
   */
  private void updateButtons() {
    int row = goodsTable.getSingleSelectionIndex();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @EventHandler public void fillTable(FillItemEvent e) {
    // Rows are filled lazily, with the row index mapped to a goods id and then to one string per
    // column.
    e.item.setText(columnArray.getRowStrings(goodsLogic.getRow(e.index).goodsId));
  }

  @Override protected void initialize() {

    goodsLogic = new GoodsListLogic(session);

    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // Lets store-wide goods selections from other windows move this table's selection.
    goodsStore.addListener(SelectionChange.class, this, "goodsRecordSelection");

    goodsTable.removeAllColumns();

    columnArrayChooser.addListener(ColumnConfig.ColumnSelectionEvent.class, this, "columnArraySelection");
    // columnSource needs the session for its SettingsStore reads and writes.
    columnSource.setSession(session);
    columnArrayChooser.setDelegate(columnSource);

    goodsTable.addListener(FillItemEvent.class, this, "fillTable");
    goodsTable.addListener(TableSelectionEvent.class, this, "tableSelectionChanged");
    // The rows are loaded before the item count is set, so the virtual table knows how many rows
    // to request.
    goodsLogic.reset();
    goodsTable.setItemCount(goodsLogic.size());
    goodsTable.redraw();
    updateButtons();
  }

  @EventHandler public void tableSelectionChanged(TableSelectionEvent e) {
    updateButtons();
    int row = goodsTable.getSingleSelectionIndex();
    if (row < 0) return;
    // The flag is set before select and cleared in finally, so an exception in select cannot leave
    // store events ignored.
    selectionSuppressed = true;
    try {
      GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
      Goods goods = goodsLogic.getRow(row).getGoods();
      goodsStore.select(this, goods);
    } finally {
      selectionSuppressed = false;
    }
  }

  /**
   * A placeholder goods record (registration date, next code, name "(new goods)") and its order
   * policy are written under a save point, then the edit window is opened. Only a non-null result
   * commits the save point and adds the row to the list.
   */
  @EventHandler public void newGoods(SelectionEvent e) {
    Goods newGoods = null;
    Transaction savePt = session.setSavePoint();
    try {

      GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
      newGoods = goodsStore.newRecord();

      newGoods.gds_registered_date = new EDate();
      newGoods.gds_code = goodsStore.nextCode();
      newGoods.gds_name = "(新規商品)";
      newGoods.write(null);

      OrderPolicyStore policyStore = (OrderPolicyStore) session.getStore(OrderPolicy.class);
      policyStore.findOrCreate(newGoods.f_id);
      
      Long resultId = new GoodsEditTabs.EditWindow(getShell()).edit(session, newGoods.f_id);
      // A null result is taken as cancellation. newGoods is cleared so the list is left unchanged
      // and commit is skipped.
      if (resultId == null) {
        newGoods = null;
      } else {
        savePt.commit();
      }

    } finally {
      // This runs on every path, including after commit. On cancel or an exception it is the only
      // call made on the save point.
      savePt.rollback();
    }

    if (newGoods != null) {
      // The new id's row index from the logic is selected, after the item count has grown to
      // include it.
      int row = goodsLogic.add(newGoods.f_id);
      goodsTable.setItemCount(goodsLogic.size());
      goodsTable.setSelection(row);
      updateButtons();
    }
  }

  @EventHandler public void editGoods(SelectionEvent e) {
    int row = goodsTable.getSingleSelectionIndex();
    if (row < 0) return;
    Goods goods = goodsLogic.getRow(row).getGoods();
    if (goods == null) return;
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
    // Only a redraw is needed, because cell text is read from the records each time a row is
    // filled.
    goodsTable.redraw();
  }

  @EventHandler public void deleteGoods(SelectionEvent e) {
    int row = goodsTable.getSingleSelectionIndex();
    if (row < 0) return;

    Goods goods = goodsLogic.getRow(row).getGoods();

    // A non-null message means other data refers to this goods. It is shown and the deletion stops
    // before any confirmation.
    String error = goods.checkReferences();
    if (error != null) {
      MessageDialogs.showWarning(getShell(), "削除できません。\n" + error);
      return;
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), goods.getFullName() + " を削除していいのですか？");
    if (!yes) return;

    // 削除
    if (!goodsLogic.delete(row)) {
      MessageDialogs.showWarning(getShell(), "削除できませんでした");
      return;
    }

    goodsTable.setItemCount(goodsLogic.size());
    goodsTable.redraw();
    // For example, deleting row 9 of 10 leaves 9 rows, so row 8 is selected. Deleting the only row
    // passes -1.
    int selectRow = row;
    if (row >= goodsLogic.size()) selectRow = row - 1;
    goodsTable.setSelection(selectRow); // 同じ行を選択。もとが最後だったら一行戻る

  }

  @EventHandler public void extractGoods(SelectionEvent e) {

    // Allows only one extract window at a time.
    if (extractDialog != null) return;
    
    extractDialog = new GoodsExtractWindow.ExtractSearchAction(getShell());
    extractDialog.addListener(com.cm55.grid.Dialog.ClosedEvent.class, this, "extractDialogClosing");
    extractDialog.open(session);
  }  
  
  @EventHandler public void extractDialogClosing() {
    extractDialog = null;
  }
  
  @EventHandler public void goodsRecordSelection(SelectionChange<Goods> e) {
    // Also skips selections that are not a single record, since only one row can be shown as
    // selected.
    if (selectionSuppressed) return;
    if (!e.isUnique()) return;
    if (logger.isTraceEnabled()) logger.trace("goodsRecordSelection " + e);
    int row = goodsLogic.indexOf(e.loadUnique().f_id);
    if (row < 0) return;
    goodsTable.setSelection(row);
    // Scrolls so the selected row sits at the top of the visible area.
    goodsTable.setTopIndex(row);
    updateButtons();
  }

  /**
   * Dialog wrapper that opens a new goods list panel titled "goods list".
   */
  public static class GoodsListFactory extends AbstractPanelDialog<GoodsListPanel> {
    public GoodsListFactory(Control parentControl) {
      super(parentControl, "商品一覧", new GoodsListPanel());
    }
 }

  @Override protected HelpLauncher getHelp() {
    // Help page path for this window.
    return new HelpLauncher("window/goods/GoodsList.html");
  }
}
