/*
 * Lists suppliers for debt creation, one SupplierDebtList slot per grid row, showing closing date,
 * payment date and counts of goods and deduction rows. Selecting a row enables the edit and new
 * buttons and dispatches a SupplierRef; the all-suppliers check clears the selection and
 * dispatches a SupplierRef with null. checkAll fills every slot's summary under a progress dialog.
 * newOne builds a DebtModel for the selected slot, lets DebtEditWindow confirm it, writes it
 * inside a save point, dispatches NewDebtRequest and then clears that slot's summary.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.bl.supplier.SupplierDebtList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.swt.supplier.SupplierWithGroupBase;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 購入請求書。
 */
public class DebtSupplierListView extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(DebtSupplierListView.class);

  /** すべて選択チェック */
  @Bound public Button allCheck;

  /** 本日変更用のボタン */
  @Bound public Button todayButton;
  /** 本日のラベル */
  @Bound public Label2 todayLabel;

  /** 仕入先のグリッド */
  @Bound public Grid suppGrid;

  /** 請求編集 */
  @Bound public Button editButton;

  /** 新規請求書の発行 */
  @Bound public Button newButton;

  /** 仕入先別の状況 */
  private SupplierDebtList supplierList;
  
  /**
   * The top row holds the all-suppliers toggle and the today date button with its label; the
   * middle holds the supplier grid; the bottom holds edit, check-all and new buttons.
   */
  public DebtSupplierListView() {
    super();

    // 上部の発行先、すべて選択、本日

      // すべて選択
      Item upper = new Layouts.CompositeItemBuilder(
        new ButtonItem2("allCheck", "仕入先指定なし", "allCheck"),
        null,
        // 本日
        new Layouts.CompositeItemBuilder(
          new ButtonItem("todayButton", "※本日", "changeToday"), 
          new LabelItem("todayLabel", new EDate().toString()),
          null
        )
      );

      Item buttons = new ItemGroup(
        new ButtonItem(null, "全チェック", "checkAll"),
        // 新規
        new ButtonItem("newButton", "新規請求書", "newOne")
      );
      
      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
          upper,
          // 仕入先グリッド
          new FieldItem("suppGrid", Grid.class),
          // 編集
          new Layouts.CompositeItemBuilder(
            new ButtonItem("editButton", "仕入先編集", "editSupplier"),
            null,
            buttons
          )
        )
      );
  }

  @Override
  protected void initialize() {

    // モデルを構築する
    supplierList = new SupplierDebtList(session);
    
    // すべて選択
    allCheck.setSelection(true);
    
    // 仕入先グリッドの設定
    suppGrid.setRowSelect(true);
    // Every column reads its cell from supplierList.getSlot(row), so the row count set below must
    // match supplierList.size().
    suppGrid.setColumns(new Column[] {
        // 仕入先
        new Column("仕入先", "＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return supplierList.getSlot(row).supplier.getName();
          }
        },
        // 締日
        new Column("締日", "1111/11/11 ") {          
          @Override 
          protected boolean isEditable(int row) {
            // Marking the date columns editable lets a click open a date picker for that row.
            return true;
          }
          @Override
          protected String getText(int row) {
            return supplierList.getSlot(row).getClosingDate().toString();
          }
          
          @Override
          protected void onClick(int row) {
            // A null pick means the picker was cancelled, and the slot keeps its old date.
            EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
            if (date == null) return;
            supplierList.getSlot(row).setClosingDate(date);
            // Only the edited row is repainted.
            invalidateRow(row);
          }
        },
        // 支払日
        new Column("支払日", "1111/11/11 ") {          
          @Override 
          protected boolean isEditable(int row) {
            return true;
          }
          @Override
          protected String getText(int row) {
            return supplierList.getSlot(row).getPayDate().toString();
          }
          
          @Override
          protected void onClick(int row) {
            EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
            if (date == null) return;
            supplierList.getSlot(row).setPayDate(date);
            invalidateRow(row);
          }
        },
        // 商品行
        new RightTextColumn("商品行", "1234567890") {
          @Override
          protected String getText(int row) {
            // A null summary means the slot has not been checked yet and shows 未調査; a zero count
            // shows an empty cell, and a count of 3 shows "3".
            DebtModel.Summary summary = supplierList.getSlot(row).getSummary();
            if (summary==null) return "未調査";
            if (summary.goodsCount == 0) return "";
            return "" + summary.goodsCount;
          }
        },
        // 値引行
        new RightTextColumn("値引行", "1234567890") {
          @Override
          protected String getText(int row) {
            DebtModel.Summary summary = supplierList.getSlot(row).getSummary();
            if (summary==null) return "未調査";
          
            if (summary.deductionCount == 0) return "";
            return "" + summary.deductionCount;
          }
        },
        new Column("", null /* dummy */) {
          @Override
          protected String getText(int row) {
            return "";
          }
        }
      });

    // リストの選択をチェックする
    suppGrid.addListener(GridEvents.GridSelectionEvent.class, this, "suppSelection");
    
    // グリッドの行数を設定する
    suppGrid.setRowCount(supplierList.size());
    
    // Both actions need a selected row, so they stay disabled until suppSelection sees one.
    editButton.setEnabled(false);
    newButton.setEnabled(false);
  }

  /** すべてチェック */
  @EventHandler
  public void allCheck(SelectionEvent e) {
    // Clearing a selection tells listeners that no supplier is chosen through a SupplierRef with
    // null.
    if (suppGrid.getSelectedRow()>=0) {
      suppGrid.setSelection(-1, -1);
      dispatch(new SupplierRef(null));
    }
    // The toggle is forced back on, so clicking it never leaves it unchecked; suppSelection is
    // what turns it off.
    allCheck.setSelection(true);
  }

  /**
   * 本日の変更
   */
  @EventHandler
  public void changeToday (SelectionEvent e) {

    // 本日を変更する
    EDate newToday = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    if (newToday == null) return;
    // The new date goes to the list first, then the label, and a full redraw refreshes every row.
    supplierList.setToday(newToday);
    
    todayLabel.setText(newToday.toString());

    // 再描画
    suppGrid.redraw();
  }

  /**
   * 仕入先が選択された
   */
  @EventHandler
  public void suppSelection(GridEvents.GridSelectionEvent e) {
    // Buttons follow the selection; a negative row disables them and returns without notifying
    // anyone.
    editButton.setEnabled(e.row>=0);
    newButton.setEnabled(e.row>=0);
    if (e.row<0) return;
    allCheck.setSelection(false);

    // 仕入先を通知する
    dispatch(new SupplierRef(supplierList.getSlot(e.row).supplier));
  }

  /**
   * 仕入先の編集
   */
  @EventHandler
  public void editSupplier(SelectionEvent e) {
    int row = suppGrid.getSelectedRow();
    if (row < 0) return;

    Supplier supplier = supplierList.getSlot(row).supplier;
    // A non-null result from synchronize(null) is shown as an error and the edit dialog is not
    // opened.
    Object editor = supplier.synchronize(null);
    if (editor != null) {
      MessageDialogs.showError(getShell(), "" + editor);
      return;
    }

    // A non-null id means the supplier was saved, so the slot reloads its supplier and the row is
    // repainted.
    Long id = new SupplierWithGroupBase.SupplierWithGroupEditDialog(getShell()).edit(session, supplier.f_id);
    if (id != null) {
      supplierList.getSlot(row).reload();
      suppGrid.invalidateRow(row);
    }
  }
  
  @EventHandler
  public void checkAll(SelectionEvent e) {

    try {

      // 仕入先一覧を読み込んでおく
      Supplier.SupplierStore suppStore = (Supplier.SupplierStore) session.getStore(Supplier.class);
      Supplier[] suppliers = suppStore.getAll(null);

      // The summaries are filled inside a cancellable progress dialog; a cancel raises
      // ProgressException, which shows 中止しました, and the grid is redrawn either way.
      new ProgressDialog(getShell(), "買掛調査中", true).run(new Invoker.Callback<Object>() {
        @Override
        public Object execute(ProgressInfo info) {
          supplierList.checkAll(info);
          return null;
        }
      });
    }
    catch (ProgressInfo.ProgressException ce) {
      MessageDialogs.showInfo((Control) getShell(), "中止しました");
    }

    suppGrid.redraw();
  }
  
  @EventHandler
  public void newOne(SelectionEvent e) {
    int row = suppGrid.getSelectedRow();
    if (row < 0) return;

    // Captured as final so the progress callback below can read the slot's supplier and dates.
    final SupplierDebtList.SupplierSlot slot = supplierList.getSlot(row);
    final DebtModel model;
    try { 
      model =
      new ProgressDialog(getShell(), "買掛調査中", true).run(new Invoker.Callback<DebtModel>() {
        @Override
        public DebtModel execute(ProgressInfo info) {
          // The model is built from the slot's supplier, closing date and payment date while the
          // dialog reports progress.
          return new DebtModel(info, slot.supplier, slot.getClosingDate(), slot.getPayDate(), false);
        }
      });
    }
    catch (ProgressInfo.ProgressException e1) {
      MessageDialogs.showInfo((Control) getShell(), "中止しました");
      return;
    }
    assert model != null;

    // Null means the user cancelled or confirmDebt refused, and nothing is written.
    final DebtModel modified = new DebtEditView.DebtEditWindow(getShell()).edit(session, model);
    if (modified == null) return;

    // Commit runs only when the write returns normally; the finally block calls rollback on every
    // path, including after a commit.
    Transaction savePt = session.setSavePoint();
    try {
      final Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      
      // 請求書を書き込む
      new ProgressDialog(getShell(), "請求書書込中").run(new Invoker.Callback<Object>() {
        @Override
        public Object execute(ProgressInfo arg) {
          modified.write(arg, trace);
          return null;
        }
      });

      // 処理が終わったらコミットする。
      savePt.commit();
      
      // 新規請求書の作成を通知する
      dispatch(new NewDebtRequest());
    }
    catch (DbException e0) {
      // On a DbException the error is shown and NewDebtRequest is not dispatched.
      MessageDialogs.showError(getShell(), "書込みできません：" + e0.getMessage());
    }
    finally {
      savePt.rollback();
    }
    // After a DbException as well as after a successful write, the slot's summary is cleared so
    // the row shows 未調査 until it is checked again.
    slot.setSummary(null);
    suppGrid.invalidateRow(row);
  }
  
  
  /**
   * 選択された行のサプライヤを取得する。
   */
  public Supplier getSelectedSupplier() {
    int row = suppGrid.getSelectedRow();
    // Returns null when no row is selected.
    if (row < 0) return null;
    SupplierDebtList.SupplierSlot slot = supplierList.getSlot(row);
    return slot.supplier;
  }
  
  /**
   * このサプライヤに対応する行の表示をリフレッシュする。
   */
  public void refreshSupplier(Supplier supplier) {
    // reload returns the supplier's row index, and only a non-negative index is repainted.
    int row = supplierList.reload(supplier);
    if (row >= 0) {
      suppGrid.invalidateRow(row);
    }
  }
  
  /** 仕入先が選択された。対応する仕入先をnullにすることでallCheckが選択される */
  public static class SupplierRef {
    /**
     * Null means the all-suppliers state rather than a single supplier.
     */
    public final Supplier supplier;
    /**
     * Private, so only this view creates the event.
     */
    private SupplierRef(Supplier supplier) {
      this.supplier = supplier;
    }
  }
  
  /**
   * Carries no data; it only signals that a new debt has been written and committed.
   */
  public static class NewDebtRequest {
  }
}
