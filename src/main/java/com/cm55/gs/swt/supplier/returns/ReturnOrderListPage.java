/*
 * Shows return requests from a ReturnOrderListModel in a row-select grid, and lets the user add,
 * edit, delete or view a request or run loss processing on it. initialize creates the model from
 * the session, defines the columns and registers gridSelection. reset reloads the model, resizes
 * the grid and re-runs gridSelection to work out which buttons are enabled. Each action that
 * changes data opens a dialog, commits the session only when the dialog returns non-null, and then
 * calls reset. Every grid row index is resolved through slotManager.getSlot, so the model's count
 * and the grid's row count must stay in step.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.bl.supplier.returns.ReturnLoss;
import com.cm55.gs.bl.supplier.returns.ReturnOrderListModel;
import com.cm55.gs.bl.supplier.returns.ReturnOrders;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 返品申請リストと申請
 */
public class ReturnOrderListPage extends BasePanel {
  
  private final static Logger log = LoggerFactory.getLogger(ReturnOrderListPage.class); 

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnOrderList.html");
  }
  
  @Bound public Button undoneOnlyCheck;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  @Bound public Button denialButton;
  @Bound public Button showButton;
  @Bound public Grid historyGrid;
  
  /**
   * Created in initialize, so the column renderers and every handler depend on initialize having
   * run first.
   */
  private ReturnOrderListModel slotManager;

  public ReturnOrderListPage() {
    
    // The first string of each button item matches a @Bound field name and the third matches the
    // @EventHandler method it triggers. The new-request button has a null id, so gridSelection
    // never disables it.
    Item buttonsItem = new ItemList(
      
      new LabeledItem(null, "表示", 
        new ButtonItem2("undoneOnlyCheck", "進行中のみ", "undoneOnlyCheck")
      ),
      
      new LabeledItem(null, "編集", 
        new ItemList(
          new ButtonItem(null, "新規申請", "newReturn"),
          new ButtonItem("editButton", "申請編集", "editReturn"),
          new ButtonItem("deleteButton", "申請削除", "deleteReturn"),
          new ButtonItem("showButton", "申請表示", "showReturn"))
      ),
      
      new LabeledItem(null, "ロス", new ButtonItem("denialButton", "ロス処理", "denialLoss"))
    );
    
    // The FieldItem id "historyGrid" matches the grid field. The grid and its note sit in one
    // column, with the button row under them.
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
      new Layouts.ColumnLayout(null,
        new FieldItem("historyGrid", Grid.class),
        new SpacerItem(null,
          "※これらは「発注履歴」としても表示されます。仕入先の了承があった場合は「仕入処理」を行ってください")
      ),
      new ButtonRowItem(buttonsItem)
    ));
  }
  
  @Override
  protected void initialize() {
    
    slotManager = new ReturnOrderListModel(session);
    
    //未完了のみ
    undoneOnlyCheck.setSelection(slotManager.isUndoneOnly());

    // 行数
    historyGrid.setRowCount(slotManager.getCount());
    
    // 行選択型にする
    historyGrid.setRowSelect(true);
    
    // カラムを登録する
    historyGrid.setColumns(new Column[] {
      new Column("日時", "1111/11/11*11:11:11*") {
        @Override protected String getText(int row) {
          // Date and time are joined with a single space into one cell.
          ReturnOrderListModel.Slot slot = slotManager.getSlot(row); 
          return slot.date.toString()+ " " + slot.time.toString();
        }
      },
      new Column("スタッフ", "スタッフスタッフスタッフ") {
        @Override protected String getText(int row) {
          return slotManager.getSlot(row).staffName;
        }
      },
      new Column("申請No.", "123456789123456789") {
        @Override protected String getText(int row) {
          SupplierOrder suppOrder = slotManager.getSlot(row).getSuppOrder();
          // Equal start and end serials show as one number, so 12 and 12 gives "12", while 12 and
          // 15 gives "12～15".
          if (suppOrder.sor_serial_start == suppOrder.sor_serial_end) {
            return suppOrder.sor_serial_start+"";
          }
          return suppOrder.sor_serial_start+"～"+suppOrder.sor_serial_end; 
        }
      },
      new Column("仕入先", "スタッフスタッフスタッフ") {
        @Override protected String getText(int row) {return slotManager.getSlot(row).supplierName;}
      },
      new Column("状態", "状態状態＊") {
        @Override protected String getText(int row) {return slotManager.getSlot(row).status.desc;}
      },
      new TextColumn("了承済", "了承済み") {
        @Override protected String getText(int row) {return slotManager.getSlot(row).buyingCompleted.desc;}
      },
      new TextColumn("発送済", "発送済み") {
        @Override protected String getText(int row) {return slotManager.getSlot(row).incomingCompleted.desc;}
      },
      new Column("返品理由", null) {
        @Override protected String getText(int row) {return slotManager.getSlot(row).reason;}
      }
    });
    
    //EventHandlerにこのクラスを登録
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    // reset sets the row count again from the freshly reset model and leaves the buttons in the
    // no-selection state.
    reset();
  }
  
  /**
   * Called after every filter change or committed edit. gridSelection ignores its argument and
   * reads the grid selection itself, so passing null is enough.
   */
  private void reset() {
    //モデルのリセット
    slotManager.reset();
    
    //行数設定
    int slotCount = slotManager.getCount();
    historyGrid.setRowCount(slotCount);
  
    //選択無による無効化
    gridSelection(null);
  }
  
  /**
   * All four row buttons are disabled first, then re-enabled from the selected slot. With buying
   * and incoming both NONE, every one is enabled. If either is FULL, only show is enabled. Any
   * other mix enables show and loss but not edit or delete.
   */
  @EventHandler public void gridSelection(GridEvents.GridSelectionEvent e) {
    //無効にする
    denialButton.setEnabled(false);
    showButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
   
    //選択なし
    int row = historyGrid.getSelectedRow();
    // With no row selected, all four buttons stay disabled.
    if (row < 0) return;
    
    //選択行のスロット
    ReturnOrderListModel.Slot slot = slotManager.getSlot(row);
     
    //表示ボタンは有効
    showButton.setEnabled(true);
    
    //ロス処理ボタンは全部了承済みでも全部発送済みでもないなら有効
    denialButton.setEnabled(!(slot.buyingCompleted == CompletionMark.FULL||slot.incomingCompleted == CompletionMark.FULL));
    
    //編集と削除ボタンは未仕入かつ未発送
    boolean targetExists =
        slot.buyingCompleted == CompletionMark.NONE
      &&
        slot.incomingCompleted == CompletionMark.NONE;
    
    editButton.setEnabled(targetExists);
    deleteButton.setEnabled(targetExists);
  }
  
  /**
   * 未完了のみチェック
   */
  @EventHandler public void undoneOnlyCheck(SelectionEvent e) {
    //モデルにセットしてリセット
    slotManager.setUndoneOnly(undoneOnlyCheck.getSelection());
    // The filter changes which slots exist, so the grid must be rebuilt.
    reset();
  }
  
  /**
   * 新規申請。空で申請入力ダイアログを表示
   */
  @EventHandler public void newReturn(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("newReturn");
    
    // A null order opens the dialog empty for a new request. A null result means nothing is
    // committed and the list is left as it is.
    Boolean result = new SupplierReturnEditor.ReturnDialog(getShell()).executeWith(session, null);
    if (result == null) return;
    
    //変更のコミット
    session.commit(null);
    
    //表示リセット
    reset();
  }
  
  /**
   * 編集ボタン。選択された申請に対して申請入力ダイアログを表示
   */
  @EventHandler public void editReturn(SelectionEvent e) {    
    if (log.isTraceEnabled()) log.trace("editReturn");
  
    //選択可能な注文を取得。NGな場合はnull
    SupplierOrder suppOrder = getSelectableOrder("編集");
    // When getSelectableOrder returns null it has already told the user why, or no row was
    // selected.
    if (suppOrder == null) return;
    
    //申請ダイアログを表示
    Boolean result = new SupplierReturnEditor.ReturnDialog(getShell()).executeWith(session, suppOrder);
    if (result == null) return;
    
    //変更のコミット
    session.commit(null);
    
    //表示リセット
    reset();
  }
  
  /**
   * 削除ボタン。選択された申請を削除
   */
  @EventHandler public void deleteReturn(SelectionEvent e) {
   
    //選択可能な注文を取得。NGな場合はnull
    SupplierOrder suppOrder = getSelectableOrder("削除");
    if (suppOrder == null) return;
    
    //削除するかダイアログ表示
    boolean yes = MessageDialogs.askConfirm(getShell(), "この返品を削除しますか？");
    if (!yes) return;
    
    //削除トランザクションを実行
    Transaction3 txs = new Transaction3();
    // The delete is queued into the transaction and run against the session, then committed before
    // the list is refreshed.
    ReturnOrders.delete(suppOrder, txs);
    txs.tryExecute(session);

    session.commit(null);
    
    //表示リセット
    reset();
  }
  
  /**
   * ロス処理
   */
  @EventHandler public void denialLoss(SelectionEvent e) {

    //申請情報取得
    int row = historyGrid.getSelectedRow();
    // Reads the selection again instead of relying on button state. Here only a FULL buying mark
    // stops the loss dialog, while gridSelection also blocks a FULL incoming mark.
    if (row < 0) return;
    ReturnOrderListModel.Slot slot = slotManager.getSlot(row);

    //すでに全部了承済ならなにもしない
    if (slot.buyingCompleted == CompletionMark.FULL) return;

    //ロス処理モデルを生成する
    ReturnLoss supply = new ReturnLoss(slot.getSuppOrder()); 
  
    //ダイアログを開く
    supply  = new ReturnLossPage.LossDialog(getShell()).edit(session, supply);
    // A null return from the loss dialog skips both the commit and the reset.
    if (supply == null) return;
   
    //保存。
    if (log.isTraceEnabled()) log.trace("committing");
    session.commit(null);
    
    //表示リセット
    reset();
  }
  
  /**
   * 表示
   */
  @EventHandler public void showReturn(SelectionEvent e) {
    //未選択なら無視
    int row = historyGrid.getSelectedRow();
    // Viewing opens a read-only order dialog and changes nothing, so no commit or reset follows.
    if (row < 0)  return;
    
    //申請を取得
    SupplierOrder suppOrder = slotManager.getSlot(row).getSuppOrder();
    
    //表示ダイアログを開く
    new SupplierOrderPanel2.SupplierOrderDialog(getShell()).withEditable(false).showOrder(session, suppOrder);
  }

  /**
   * 選択中の注文を取得し、それが編集可能かチェックし、編集可能なら注文、しからずばnull
   */
  protected SupplierOrder getSelectableOrder(String operation) {
    //未選択
    int row = historyGrid.getSelectedRow();
    // Shared by edit and delete. It returns null with no message when no row is selected, and
    // otherwise returns null after an info message that names the operation.
    if (row < 0) return null;
    
    //申請 
    SupplierOrder suppOrder = slotManager.getSlot(row).getSuppOrder();
    // The done price is checked before the buying price, so an order with both non-zero gets only
    // the first message, e.g. "既に一部または全部が返品済みなので削除できません".
    if (suppOrder.sor_done_price.isNonZero()) {
      MessageDialogs.showInfo(getShell(),
        "既に一部または全部が返品済みなので"+operation+"できません");
      return null;
    }
    
    if (suppOrder.sor_buying_price.isNonZero()) {
      MessageDialogs.showInfo(getShell(),
        "既に一部または全部が返品了承済みなので"+operation+"できません");
      return null;
    }
    
    return suppOrder;
  }
  /**
   * Wraps a new page in a dialog titled "返品申請履歴・入力".
   */
  public static class ReturnOrderListFactory extends AbstractPanelDialog<ReturnOrderListPage> {
    public ReturnOrderListFactory(Control parent) {
      super(parent, "返品申請履歴・入力", new ReturnOrderListPage());
    }
  }
 
}
