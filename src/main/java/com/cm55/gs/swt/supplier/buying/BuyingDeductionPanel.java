/*
 * Edits the deduction amount held by a DeductionEditor and the list of price-difference records
 * attached to it, using an amount field, a grid of attached differences, add and remove buttons
 * and a status line. setModel loads the amount and grid size from the model. Typed amounts flow
 * back through editModified. addDiff and removeDiff move records via releaseDiff and allocateDiff,
 * then overwrite the amount with the model's allocated total. Every path ends in refreshState,
 * which recomputes button and field enablement and the status text from the editable flag and the
 * model.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.TextEdit.TextChangedEvent;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.DeductionEditor;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class BuyingDeductionPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(BuyingDeductionPanel.class);

  @Bound
  public Label2 valueLabel;

  @Bound
  public IntegerField deductionEdit;

  @Bound
  public Grid diffGrid;

  @Bound
  public Label2 statusLabel;

  @Bound
  public Button addDiffButton;

  @Bound
  public Button removeDiffButton;

  private DeductionEditor model;

  /**
   * Cleared by setReadOnly(true); refreshState combines it with the model's completion status, so
   * it alone cannot re-enable a fully invoiced deduction.
   */
  private boolean editable = true;

  public BuyingDeductionPanel() {
    // The third ButtonItem argument matches the handler method name below, and the string ids
    // match the @Bound field names.
    panelItem =
        new FormItem(this,
            new ColumnLayout(
                // 値引き
                new CompositeItemBuilder(
                    new LabelItem("valueLabel", "値引額："),
                    new FieldItem("deductionEdit", IntegerField.class),
                    null),
                // 差異額
                new CompositeItemBuilder(
                    new LabeledItem(null, "異常値",
                        new ItemList(new Item[] {
                            new ButtonItem("addDiffButton", "追加", "addDiff"),
                            new ButtonItem("removeDiffButton", "除去", "removeDiff")})),
                    new FieldItem("diffGrid", Grid.class),
                    null),
                new LabelItem("statusLabel", "")));
  }

  @Override
  protected void initialize() {

    // 値引額編集の変更を捕捉
    deductionEdit.addListener(TextChangedEvent.class, this, "editModified");

    // 差異一覧
    diffGrid.setRowSelect(true);
    // Both columns read the model by row index, while the row count is pushed separately through
    // setRowCount whenever the allocated list changes.
    diffGrid.setColumns(new Column[] {
        new Column("作成日時", "1111:11:11 11/11/11 "){
          @Override
          protected String getText(int row) {
            return model.getAllocatedDiff(row).getTrace().toDateTimeString();
          }
        },
        new RightTextColumn("金額",null) {
           @Override
           protected String getText(int row) {
            return model.getAllocatedDiff(row).spd_difference.toString();
          }
        }
    });
    
    diffGrid.addListener(GridSelectionEvent.class, this, "diffSelection");

    // Remove starts disabled and is enabled only once diffSelection reports a selected row.
    removeDiffButton.setEnabled(false);
  }

  private final void noop() {
  }

  /**
   * モデルを設定する。
   * 
   * @param model モデル
   */
  public void setModel(DeductionEditor model) {
    this.model = model;
    // With no model, the inputs are disabled, the grid is emptied and the method returns before
    // refreshState, so the status label keeps its previous contents.
    if (model == null) {
      diffGrid.setRowCount(0);
      deductionEdit.setEnabled(false);
      addDiffButton.setEnabled(false);
      removeDiffButton.setEnabled(false);
      return;
    }
    if (log.isTraceEnabled())log.trace("setModel " + model);

    // A FULL status changes the label and also makes refreshState disable all editing.
    if (model.getDeductionStatus() == CompletionMark.FULL)
      valueLabel.setText("値引額(被請求済)：");
    else
      valueLabel.setText("値引額：");

    deductionEdit.setInt(model.getDeductionAmount().toInteger());
    diffGrid.setRowCount(model.getAllocatedCount());
    
    refreshState();
  }

  /**
   * 読み取り専用化あるいは解除する。
   * 
   * @param value 読み取り専用化する場合にはtrue
   */
  public void setReadOnly(boolean value) {
    editable = !value;
    refreshState();
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // 値引き
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  @EventHandler
  public void editModified(TextChangedEvent event) {
    // Runs on every text change and writes the field's integer into the model immediately, so the
    // status warning tracks the typed value.
    GsMoney deductionValue = new GsMoney(deductionEdit.getInt());
    model.setDeductionAmount(deductionValue);
    refreshState();
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // 異常値
  //
  //////////////////////////////////////////////////////////////////////////////////////////////////

  @EventHandler
  public void diffSelection(GridSelectionEvent event) {
    // A negative row means nothing is selected.
    removeDiffButton.setEnabled(event.row >= 0 && editable && model != null
        && model.getDeductionStatus() != CompletionMark.FULL);
  }

  @EventHandler
  public void addDiff(SelectionEvent event) {
    // With nothing left to attach, the user gets a warning instead of an empty popup.
    if (model.getUnallocatedCount() == 0) {
      MessageDialogs.showWarning(getShell(), "申請・了承済みの仕入異常データがありません");
      return;
    }

    // The popup lists getDiffLabels, and the index it returns is used directly with
    // getUnallocatedDiff and releaseDiff, so those lists must share one order.
    PopupMenu menu = new PopupMenu(getShell(), model.getDiffLabels());
    menu.show(addDiffButton, SWT.DOWN, new SelectionCallback<Integer>() {
      public void accept(Integer index) {

        // 他端末でロックされていないかどうか
        SupplierPriceDiffTable rec = model.getUnallocatedDiff(index);
        // A non-null result is shown to the user as the lock holder, and the record is then left
        // unattached.
        Object lock = rec.synchronize(null);

        if (lock != null) {
          MessageDialogs.showWarning(getShell(),
              "他端末でロックされています\n"+lock );
          return;
        }

        // 通知・了承・完了のいずれかであるはず
        assert rec.getProcessType() == PriceDiffType.NOTIFIED
            || rec.getProcessType() == PriceDiffType.CONFIRMED
            || rec.getProcessType() == PriceDiffType.COMPLETED;

        // 未了承の異常値を割り付ける場合は確認する
        if (rec.getProcessType() == PriceDiffType.NOTIFIED) {
          // A NOTIFIED record needs explicit consent, because attaching it forces COMPLETED and
          // applies the requested amount as the approved amount.
          boolean yes =
              MessageDialogs.askConfirm(getShell(),
                  "この異常値は「" + PriceDiffType.NOTIFIED.desc + "」のままで、" +
                      "「" + PriceDiffType.CONFIRMED.desc + "」になっていません。\n" +
                      "この処理により、強制的に「" + PriceDiffType.COMPLETED.desc + "」になり、" +
                      "了承金額として申請金額（" + rec.spd_difference + "）が適用されます。");
          if (!yes)
            return;
        }

        // 選択した（使用可能状態の）異常値を確定する。
        model.releaseDiff(index);

        // 表示更新
        diffGrid.setRowCount(model.getAllocatedCount());
        // Selects the last allocated row after the grid has been resized.
        diffGrid.setSelection(model.getAllocatedCount() - 1, 0);

        // 値引と異常値の合計を保持する
        updateDeductionTotal();
        refreshState();
      }
    });
  }

  @EventHandler
  public void removeDiff(SelectionEvent event) {

    // Does nothing if no row is selected.
    int row = diffGrid.getSelectedRow();
    if (row < 0)
      return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この仕入異常値を除去しますか？\n※削除はされません");
    if (!yes) return;
    model.allocateDiff(row);
    diffGrid.setRowCount(model.getAllocatedCount());
    // Keeps the selection in range after the list shrinks. For example, with 3 rows and row 2
    // removed, the count becomes 2 and the selection moves to row 1. Removing the only row leaves
    // row -1.
    if (row >= model.getAllocatedCount())
      row--;
    diffGrid.setSelection(row, 0);

    // 値引と異常値の合計を保持する
    updateDeductionTotal();
    refreshState();
  }


  /**
   * Replaces whatever amount was typed with the sum of attached differences, so adding or removing
   * a record discards manual edits.
   */
  private void updateDeductionTotal() {
    GsMoney total = model.getTotalAllocated();
    model.setDeductionAmount(total);
    deductionEdit.setInt(total.toInteger());
  }
  
  private void refreshState() {
    
    // A null model or a FULL status makes every control read-only, whatever the editable flag
    // says.
    boolean canModify = editable && model != null && model.getDeductionStatus() != CompletionMark.FULL;
    
    // 追加ボタン
    addDiffButton.setEnabled(canModify && model.getUnallocatedCount() > 0);
    
    // 取り消しボタン
    removeDiffButton.setEnabled(canModify && (diffGrid.getSelectedRow() >= 0));
    
    // 値引き編集
    deductionEdit.setEnabled(canModify);

    if (model == null) {
      statusLabel.setText("");
      return;
    }
    
    StringBuilder s = new StringBuilder();
    GsMoney diffTotal = model.getTotalAllocated();
    // Warns when the deduction is below the attached total. For example, a deduction of 500
    // against differences totalling 800 shows the shortfall mark, and a nonzero total is shown as
    // well.
    if (model.getDeductionAmount().compareTo(diffTotal) < 0)
      s.append("※値引額過少　");
    if (diffTotal.isNonZero())
      s.append("異常値合計："+diffTotal.toString()+"　");

    statusLabel.setText(s.toString());
  }
}
