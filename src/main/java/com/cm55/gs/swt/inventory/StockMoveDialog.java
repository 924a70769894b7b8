/*
 * Collects stock moves of goods between depots and turns them into a Transaction3. Choosing goods
 * in the entry panel asks for a positive quantity and adds a MoveModel row, using the default
 * source and destination depots from the two selector panels. Clicking a grid cell changes that
 * row's quantity, source or destination. buildOutput validates the rows and builds the transaction
 * with a chosen staff member. When the window is disposed, the selected default depots are saved
 * as a persistent Setting and reloaded in the next initialize.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.swt.server.DepotListDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.bl.inventory.MoveModel;
import com.cm55.gs.bl.inventory.MoveModel.Row;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 補充移動入力ダイアログ
 */
@SuppressWarnings({"javadoc","unused"})
public class StockMoveDialog extends BasePanel {

  // The window's output is the transaction from buildOutput. On dispose, the default depots are
  // saved before the parent's own disposal runs.
  public static class StockMoveWindow 
  extends  AbstractOutputDialog<StockMoveDialog, Transaction3> {
    public StockMoveWindow(Control parentControl) {
      super(parentControl, "補充移動入力", new StockMoveDialog());
    }
    @Override
    protected Transaction3 getOutput() { return panel.buildOutput(); }
    @Override
    protected void onDisposed() { panel.saveSettings(); super.onDisposed(); }
  }
  
  private static final Logger log = LoggerFactory.getLogger(StockMoveDialog.class);
  
  @Override
  protected HelpLauncher getHelp() { return new HelpLauncher("window/inventory/FillUpMoveHist.html#Manual"); }
  // The four child panels are created in the constructor, and their panel items are placed in the
  // layout.
  private DepotFilterList srcSelector;
  private DepotFilterList dstSelector;
  private GoodsInfoButton infoButton;
  private GoodsSelectPanel entryPanel;
  
  @Bound
  public Grid goodsGrid;
  
  @Bound
  public Button deleteButton;
  
  // Created at the end of initialize and shared by the source and destination columns, which both
  // open it below the clicked cell.
  private DepotListDialog depotPopup;
  
  // Each child is registered with addChildren before its getPanelItem is put into the form layout.
  public StockMoveDialog() {
    
    addChildren(srcSelector = new DepotFilterList(true, "デフォルト移動元デポ"));
    addChildren(dstSelector = new DepotFilterList(true, "デフォルト移動先デポ"));
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(entryPanel = new GoodsSelectPanel());
    
    Item srcDstItem = new ItemGroup(new Item[] {srcSelector.getPanelItem(), dstSelector.getPanelItem()});
    Item controlItem=new CompositeItemBuilder(
        infoButton.getPanelItem(),
        entryPanel.getPanelItem(),
        new ButtonItem("deleteButton", "行削除", "deleteGoods")
    );
    
    panelItem = new FormItem(this,
      new ColumnLayout(
        srcDstItem,
        new LabeledItem(null, "移動商品", new FieldItem("goodsGrid", Grid.class)),
        new LabeledItem(null, "操作", controlItem)
      )
    );
  }
  // Loaded in initialize and written back by saveSettings; it holds only the two default depot
  // ids.
  private Setting setting;
  
  @Override
  protected void initialize() {
    
    // Restores the default source and destination depots from the stored ids, before any rows are
    // entered.
    setting = SettingsStore.getByClass(session, Setting.class);
    srcSelector.setDepot((Depot)session.getById(setting.defaultSrcDepotId));
    dstSelector.setDepot((Depot)session.getById(setting.defaultDstDepotId));
    
    // Created before the columns are defined, because every column reads its rows.
    moveModel = new MoveModel(session);    
    
    goodsGrid.setColumns(new Column[] {
      
      // ｺｰﾄﾞ
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override
        protected Number getNumber(int row) {
          Row rowObj = moveModel.getRow(row);
          return rowObj.goods.gds_code;
        }
      },
      
      // 商品名
      new Column("商品", null) {
        @Override
        protected String getText(int row) {
          Row rowObj = moveModel.getRow(row);
          return rowObj.goods.getFullName();
        }
      },

      // メーカー
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getText(int row) {
          Row rowObj = moveModel.getRow(row);
          return rowObj.goods.getMakerName();
        }
      },
      
      // JAN
      new Column("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          Row rowObj = moveModel.getRow(row);
          return rowObj.goods.getJanString();
        }
      },
      
      // 数量
      new RightTextColumn("数量", "1234567890") {
        @Override
        protected String getText(int row) {
          Row rowObj = moveModel.getRow(row);
          return rowObj.quantity.toString();
        }

        // Prompts again until a positive quantity is entered; a null result leaves the row
        // unchanged. The dialog is preset with the goods' gds_frac_quantity, not with the row's
        // current quantity.
        @Override
        protected void onClick(int row) {
          // このセルをクリックすると数量を変更するダイアログが表示される
          MoveModel.Row slot = moveModel.getRow(row);
          while (true) {
            GsQuantity n = new QuantityDialog(getShell(), "移動数量").
              setValue(slot.goods.gds_frac_quantity).open();
            if (n == null) return;
            if (n.isPositive()) {
              slot.quantity = n;
              invalidateRow(row);
              return;
            }
          }
        }
        
        @Override
        protected boolean isEditable(int row) { return true; }
      },
      
      // 移動元
      new Column("移動元", "12-222**＊＊") {
        @Override
        protected String getText(int row) {
          Depot loc = moveModel.getRow(row).srcDepot;
          if (loc == null) return "";
          return loc.toString();
        }

        // このセルをクリックすると移動元選択ダイアログが表示される
        @Override
        protected void onClick(int row) {
          // The popup opens at the cell's bottom-left corner. Its callback writes the chosen depot
          // into this row, repaints the row and returns focus to the goods entry panel.
          Rectangle cellRect = getCellRect(row);
          depotPopup.showAt(
            getGrid(), 
            new Point(cellRect.x, cellRect.y + cellRect.height),
            new SelectionCallback<Depot>() {
              @Override
              public void accept(Depot loc) {
                moveModel.getRow(row).srcDepot = loc;
                getGrid().invalidateRow(row);
                entryPanel.setFocus();
              }
            });
        }

        // 移動元は常に編集可
        @Override
        protected boolean isEditable(int row) { return true; }
      },
      
      // 移動先
      new Column("移動先", "12-111**＊＊") {
        @Override
        protected String getText(int row) {
          Depot loc = moveModel.getRow(row).dstDepot;
          if (loc == null) return "";
          return loc.toString();
        }

        // このセルをクリックすると移動先選択ダイアログが表示される
        @Override
        protected void onClick(int row) {
          Rectangle cellRect = getCellRect(row);
          depotPopup.showAt(
               getGrid(), 
               new Point(cellRect.x, cellRect.y + cellRect.height),
               new SelectionCallback<Depot>() {
                 @Override
                 public void accept(Depot loc) {
                   moveModel.getRow(row).dstDepot = loc;
                   getGrid().invalidateRow(row);
                   entryPanel.setFocus();
                 }
            });
        }

        // 移動先は常に編集可
        @Override
        protected boolean isEditable(int row) { return true; }
      },
      
      // 自動分割
      new TextColumn("自動分割", "自動分割*") {
        // Read-only marker column: shows ○ when the row reports automatic splitting.
        @Override
        protected String getText(int row) {
          MoveModel.Row rowObj = moveModel.getRow(row);
          return rowObj.isAutoSplit() ? "○" : "";
        }

      },
      
    });
    // Whole rows are selected, and the selection drives the delete button. Listeners are
    // registered by handler method name. Delete stays disabled until a row is selected, and focus
    // starts in the goods entry panel.
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    entryPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    deleteButton.setEnabled(false);
    entryPanel.setFocus();
    
    depotPopup = new DepotListDialog(getShell(), session);
  }
  
  private MoveModel moveModel;
  
  /**
   * 商品が選択された時に実行
   */
  @EventHandler
  public void goodsEntry(GoodsSelectEvent e) {
    
    // Prompts until a positive quantity is entered or the result is null. A null result adds no
    // row. The finally block returns focus to the entry panel in both cases, so the next goods can
    // be entered at once.
    try {
      while (true) {
        GsQuantity n = new QuantityDialog(getShell(), "移動数量").
          setValue(e.goods.gds_frac_quantity).open();
        if (n == null) return;
        if (n.isPositive()) {
          // The new row takes the defaults selected at this moment, and each cell can still be
          // changed afterwards.
          Row slot = moveModel.addGoods(e.goods);
          slot.quantity = n;
          
          slot.srcDepot = srcSelector.getDepot();
          slot.dstDepot = dstSelector.getDepot();
          
          // 最後の行を選択
          goodsGrid.setRowCount(moveModel.getRowCount());
          goodsGrid.setSelection(moveModel.getRowCount()-1, 0);
          return;
        }
      }
    } finally {
      entryPanel.setFocus();
    }
  }
  
  /**
   * 選択行が変更された時に実行
   */
  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so delete is disabled. Otherwise the row's goods
    // are also selected in the GoodsStore.
    deleteButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    GoodsStore store = (GoodsStore)session.getStore(Goods.class);
    store.select(null, moveModel.getRow(e.row).goods);
  }

  /**
   * 選択行を削除する
   */
  @EventHandler
  public void deleteGoods(SelectionEvent e) {
    // Does nothing when no row is selected. After confirmation the row is removed, and selection
    // moves to min(count-1, row): deleting index 4 of 5 rows selects index 3, and deleting the
    // only row passes -1.
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    try {
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除しますか？");
      if (!yes) return;
      moveModel.delete(row);
      goodsGrid.setRowCount(moveModel.getRowCount());
      goodsGrid.setSelection(Math.min(moveModel.getRowCount()-1, row), 0);
    } finally {
      entryPanel.setFocus();
    }
  }
  
  // A validation message is shown and null returned, so no transaction is produced. Otherwise the
  // staff member chosen in a dialog is passed to the model to build the transaction.
  public Transaction3 buildOutput() {
    String error = moveModel.validate();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return null;
    }
    return moveModel.buildTransaction(StaffManager.chooseStaff(getShell(), session));
  }
  
  // An empty selector is stored as a null id, so the next initialize starts with that selector
  // empty.
  public void saveSettings() {
    Depot srcDepot = srcSelector.getDepot();
    Depot dstDepot = dstSelector.getDepot();
    setting.defaultSrcDepotId = (srcDepot != null ? srcDepot.f_id : null);
    setting.defaultDstDepotId = (dstDepot != null ? dstDepot.f_id : null);
    SettingsStore.putObject(session, setting);
  }

  // Persisted by class through SettingsStore. It contains only the two nullable default depot ids.
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long defaultSrcDepotId;
    public Long defaultDstDepotId;
  }

  
}
