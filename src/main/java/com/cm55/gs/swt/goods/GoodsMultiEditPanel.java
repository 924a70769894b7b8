/*
 * Keeps a duplicate-free list of goods IDs and edits whichever one is selected in the table. IDs
 * come from the select panel, the counting dialog or the goods clipboard, and all of them pass
 * through addGoodsId. The table is virtual: fillTable renders each row from columnArray on demand.
 * Selecting a row goes through showGoodsAt, which saves the goods being edited before loading the
 * next one and refuses goods locked at another terminal. columnStore persists the chosen column
 * layout and reorders the list when sorting. release must be called on close to save the last
 * edit.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.gui.varcol.GoodsColumnSource;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.panel.classtree.ColumnConfig;
import com.cm55.gs.swt.panel.classtree.ColumnConfig.ColumnSelectionEvent;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.goods.actions.GoodsOperations;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow.CountingDialog;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.SingleSelectTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class GoodsMultiEditPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(GoodsMultiEditPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/MultiEdit.html");
  }

  private ColumnConfig columnSelector;

  @Bound public SingleSelectTablePanel goodsTable;

  private GoodsInfoButton infoButton;

  private GoodsSelectPanel selectPanel;

  private GoodsOperations goodsPicker;

  private GoodsEditTabs.GoodsEditTabsEdit goodsEditor;

  /**
   * Row i of goodsTable shows selectedIds.get(i), and the table's item count is set to this list's
   * size; addGoodsId keeps the list free of duplicates.
   */
  private List<Long> selectedIds = new ArrayList<Long>();

  public GoodsMultiEditPanel() {

    addChildren(columnSelector = new ColumnConfig(true));
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());

    addChildren(goodsEditor = new GoodsEditTabs.GoodsEditTabsEdit());
    addChildren(goodsPicker = new GoodsOperations() {
      @Override
      protected void onPick() {
        // The pick works on an array copy of the list as it stands when the pick runs.
        ids = selectedIds.toArray(new Long[0]);
      }
    });

    Item listItem = new LabeledItem(null, "商品リスト", new Layouts.ColumnLayout(this.columnSelector.getPanelItem(),
        new FieldItem("goodsTable", SingleSelectTablePanel.class),
        new Layouts.CompositeItemBuilder(
            new ItemGroup(infoButton.getPanelItem(), goodsPicker.getPanelItem()),
            selectPanel.getPanelItem(),
            new ItemGroup(new ButtonItem(null, "商品抽出", "extract"), new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip"),
                new ButtonItem(null, "ｸﾘｯﾌﾟへ", "putGoodsClip"),
                new ButtonItem(null, "クリア", "clearList")))));

    Item editItem = new LabeledItem(null, "商品編集", goodsEditor.getPanelItem());

    panelItem = new FormItem(this, new GridItem(new Item[] { listItem, editItem }, new int[] { 30, 70 }));
  }

  @Override
  protected void initialize() {
    // Columns are rebuilt in columnArraySelection once the selector reports a layout; fillTable
    // depends on columnArray, which is assigned only there.
    goodsTable.removeAllColumns();
    
    columnSelector.addListener(ColumnSelectionEvent.class, this, "columnArraySelection");
    // columnStore receives the panel's session before the selector is given it as delegate.
    columnStore.setSession(session);
    columnSelector.setDelegate(columnStore);
        
    goodsTable.addListener(FillItemEvent.class, this, "fillTable");
    goodsTable.addListener(TableSelectionEvent.class, this, "selectionChanged");

    selectPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    selectPanel.setFocus();
  }

  private final void doNothing() {
  }

  /**
   * Column source for the selector. Default columns come from columnClasses. The chosen layout's
   * ID is kept in the settings store under a key built from this class's name. Sorting reorders
   * selectedIds.
   */
  private VarColumnBase columnStore = new GoodsColumnSource() {
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public VarColumn<?, ?>[] getColumns() {
      return VarColumn.createColumns(columnClasses);
    }

    private String storageKey = GoodsMultiEditPanel.class.getName() + "varColArray";

    @Override
    public Long getId() {
      // Anything other than a Long under the key, including no entry, reads as no saved layout.
      Object o = SettingsStore.getByKey(session, storageKey);
      if (o instanceof Long)
        return (Long) o;
      return null;
    }

    @Override
    public void setId(Long value) {
      SettingsStore.putByKey(session, storageKey, value);
    }

    @Override
    public boolean isSortable(ProgressInfo progRoot, VarColumn<?, ?>[] columns) {
      // The sort runs on a copy, and the result is installed later on the UI thread. That step
      // also clears the table selection and ends editing, because showGoodsAt(-1) saves the open
      // goods. The method always reports true.
      if (progRoot == null)
        progRoot = new ProgressInfo();
      Long[] idArray = selectedIds.toArray(new Long[0]);
      sortIds(progRoot, columns, idArray);
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          selectedIds = new ArrayList<>(Arrays.asList(idArray));
          goodsTable.setSelection(new int[0]);
          showGoodsAt(-1);
          goodsTable.redraw();
        }
      });
      progRoot.done();
      return true;
    }

  };

  @EventHandler
  public void columnArraySelection(ColumnSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("columnArraySelection");
    goodsTable.removeAllColumns();
    goodsTable.setHeaderVisible(true);

    // 保存された配置が無ければ既定の列で表示する
    this.columnArray = e.columns != null? e.columns : new VarColArray(columnStore.getColumns());
    columnArray.setSession(session);
    for (int i = 0; i < columnArray.size(); i++) {
      VarColumn column = columnArray.get(i);
      // The column's alignment is passed to the table as its enum ordinal.
      goodsTable.addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
    }
    goodsTable.redraw();
  }

  protected VarColArray columnArray;
  
  @SuppressWarnings({ "unchecked"})
  private static final Class<VarColumn<?,?>>[] columnClasses = 
      new Class[] { GoodsVarColumn.Name.class, GoodsVarColumn.Code.class,
          GoodsVarColumn.Maker.class, GoodsVarColumn.Jan.class,
          GoodsVarColumn.Maker.class };
  
  @EventHandler
  public void fillTable(FillItemEvent e) {
    if (logger.isTraceEnabled()) logger.trace("fillTable " + e);
    // Called for each row the virtual table needs; e.index is the position in selectedIds, and the
    // text comes from the current column layout.
    e.item.setText(columnArray.getRowStrings(selectedIds.get(e.index)));
  }

  @EventHandler
  public void goodsEntry(GoodsSelectEvent e) {
    // A goods already in the list is not added again; its existing row is selected and opened
    // instead.
    int index = addGoodsId(e.goods.f_id);
    goodsTable.setItemCount(selectedIds.size());
    goodsTable.setSelection(new int[] { index });
    if (logger.isTraceEnabled()) logger.trace("goodsEntry " + index);
    showGoodsAt(index);
    selectPanel.setFocus();
  }

  @EventHandler
  public void extract(SelectionEvent e) {
    try {
      // A null or empty result leaves the list untouched, and the finally block still returns
      // focus to the select panel.
      Long[] ids = new CountingDialog(getShell()).execute(session);
      if (ids == null || ids.length == 0)
        return;
      int oldSize = this.selectedIds.size();
      for (Long id : ids)
        addGoodsId(id);
      // The table changes only when at least one new ID was appended, and the first appended row
      // is opened. For example, 4 rows plus 3 IDs of which 1 is already listed gives size 6 and
      // selects row 4.
      if (oldSize < selectedIds.size()) {
        goodsTable.setItemCount(selectedIds.size());
        // 新しいアイテムを選択
        goodsTable.setSelection(oldSize, oldSize);
        showGoodsAt(oldSize);
      }
    } finally {
      selectPanel.setFocus();
    }
  }

  private int addGoodsId(Long goodsId) {
    int index = selectedIds.indexOf(goodsId);
    if (index >= 0)
      return index;
    index = selectedIds.size();
    selectedIds.add(goodsId);
    // The picker is told the full list only when the list grows.
    goodsPicker.idsSelected(null, selectedIds.toArray(new Long[0]));
    return index;
  }

  @EventHandler
  public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] selectingGoods = GoodsClipboard.loadGoods(session);
      if (selectingGoods.length == 0)
        return;
      int oldSize = this.selectedIds.size();
      for (Goods goods : selectingGoods) {
        addGoodsId(goods.f_id);
      }

      if (oldSize < selectedIds.size()) {
        goodsTable.setItemCount(selectedIds.size());
        // 新しいアイテムを選択
        goodsTable.setSelection(oldSize, oldSize);
        showGoodsAt(oldSize);
      }
    } finally {
      selectPanel.setFocus();
    }
  }

  @EventHandler
  public void putGoodsClip(SelectionEvent e) {
    try {
      if (selectedIds.size() == 0)
        return;
      // An empty list is not pushed; otherwise all listed IDs are added to the shared clipboard.
      GoodsClipboard.getInstance().addRecords(session, selectedIds.toArray(new Long[0]));
    } finally {
      selectPanel.setFocus();
    }
  }

  @EventHandler
  public void clearList(SelectionEvent e) {
    try {
      // A fresh list replaces the old one, and showGoodsAt(-1) saves any goods still open before
      // clearing the editor.
      selectedIds = new ArrayList<Long>();
      goodsPicker.idsSelected(null, new Long[0]);
      goodsTable.setItemCount(selectedIds.size());
      goodsTable.setSelection(new int[0]);
      showGoodsAt(-1);

    } finally {
      selectPanel.setFocus();
    }
  }

  @EventHandler
  public void selectionChanged(TableSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("selectionChanged " + e);
    // Only the first selected row is opened.
    showGoodsAt(e.first);
  }

  /** 編集中の商品 */
  private Goods editingGoods;

  private void showGoodsAt(int index) {
    if (logger.isTraceEnabled()) logger.trace("selectionChanged " + index);

    Goods newGoods;
    if (index < 0)
      newGoods = null;
    else {
      Long selectedId = this.selectedIds.get(index);
      assert selectedId != null;
      newGoods = (Goods) session.getById(selectedId);
      assert newGoods != null;
      // 選択された商品をマーク
      GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
      goodsStore.select(this, newGoods);
      // A non-null lock result means the goods is being edited at another terminal: a message is
      // shown and the method returns, leaving the previous goods in the editor.
      Object lockInfo = newGoods.synchronize(null);
      if (lockInfo != null) {
        MessageDialogs.showInfo(getShell(), "他端末で編集中です\n" + lockInfo);
        return;
      }
    }
    // Reselecting the goods already in the editor does nothing, so it is neither saved nor
    // reloaded.
    if (newGoods == this.editingGoods)
      return;

    // もとの商品編集をやめる
    if (editingGoods != null) {
      goodsEditor.save();
      // After the save, cached row strings are dropped and the table is redrawn, so the list shows
      // the stored values.
      columnArray.clearCache();
      goodsTable.redraw();
    }

    // 編集を開始
    goodsEditor.setRecord(editingGoods = newGoods);
  }

  /**
   * Saves the goods still open in the editor; ContinuousEditWindow calls this from onClose.
   */
  protected void release() {
    // 編集中を解除
    if (editingGoods != null)
      goodsEditor.save();
  }

  /**
   * 連続編集ウインドウ
   */
  public static class ContinuousEditWindow extends AbstractPanelDialog<GoodsMultiEditPanel> {

    public ContinuousEditWindow(Control control) {
      super(control, "商品連続編集", new GoodsMultiEditPanel());
    }

    @Override
    protected void onClose() {
      panel.release();
    }
  }
}
