/*
 * Maintains the list of customer return reasons (ReturnReason), in their display order, letting
 * the user add, rename or delete one. A new reason goes to the end of the order. open shows the
 * panel in a dialog only after AccessChecker.lockTable succeeds for the reason table.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客返品理由のリスト
 */
public class CustomerReturnReasonPanel extends BasePanel {

  /**
   * These field names match the ids given to the grid and the edit and delete buttons in the
   * constructor's layout.
   */
  @Bound public Grid listGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  /** 表示順に並んだ返品理由。グリッドの行と一致する */
  private ReturnReason[] reasons;

  private static final String PROMPT = "返品理由を入力してください"
      + "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";

  public CustomerReturnReasonPanel() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
        new LabeledItem(null, "返品理由リスト", new FieldItem("listGrid", Grid.class)),
        new ButtonRowItem(new ItemList(
            new ButtonItem(null, "新規", "newReason"),
            new ButtonItem("editButton", "編集", "editReason"),
            new ButtonItem("deleteButton", "削除", "deleteReason")))));
  }

  @Override
  protected void initialize() {
    // The single column reads reasons by row, so the grid's row count must always come from the
    // same array; reset sets both together.
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("理由", null) {
        @Override
        public String getText(int row) {
          return reasons[row].crr_reason;
        }
      }
    });
    listGrid.addListener(GridSelectionEvent.class, this, "reasonSelection");
    reset();
  }

  /**
   * The store is reached through session.getRelated and cast to the reason store type so that
   * findAllSorted and newRecord are available.
   */
  private ReturnReason.CustomerReturnReasonStore store() {
    return (ReturnReason.CustomerReturnReasonStore)session.getRelated(ReturnReason.class);
  }

  /**
   * Each change reloads the whole list instead of patching the array, so grid rows and reasons
   * stay index-aligned. The button state is then re-evaluated because the old selection may no
   * longer point at a row.
   */
  protected void reset() {
    reasons = store().findAllSorted();
    listGrid.setRowCount(reasons.length);
    listGrid.redraw();
    reasonSelection();
  }

  @EventHandler public void reasonSelection() {
    // A negative selected row means nothing is selected, so edit and delete stay disabled until
    // the user picks a row.
    boolean selected = listGrid.getSelectedRow() >= 0;
    editButton.setEnabled(selected);
    deleteButton.setEnabled(selected);
  }

  @EventHandler public void newReason(SelectionEvent e) {
    String s = InputDialogs.showInputWithIme(getShell(), "新規返品理由", PROMPT, null, 50);
    // A null answer means the input dialog was cancelled, and nothing is written.
    if (s == null) return;
    // The new order is one past the last entry of reasons; for example, orders 1, 2 and 5 give 6,
    // and an empty list gives 1. This takes the last array element as the highest order, which
    // reset's findAllSorted supplies.
    ReturnReason rec = store().newRecord();
    rec.crr_reason = s;
    // 表示順の末尾に置く
    rec.crr_order = reasons.length == 0 ? 1 : reasons[reasons.length - 1].crr_order + 1;
    // The record is written and then committed before reset, so the reload reads the committed
    // list.
    rec.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler public void editReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // The row indexes reasons directly, which holds because reset set the row count from this same
    // array.
    ReturnReason reason = reasons[row];
    String s = InputDialogs.showInputWithIme(getShell(), "返品理由編集", PROMPT, reason.crr_reason, 50);
    if (s == null) return;
    reason.crr_reason = s;
    reason.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler public void deleteReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(),
        "この返品理由を削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;
    // Delete and commit share one try block, so a failure in either shows the warning and skips
    // reset, leaving the list as it was.
    try {
      reasons[row].delete(null);
      session.commit(null);
      reset();
    } catch (Exception ex) {
      MessageDialogs.showWarning(deleteButton, "削除できませんでした");
    }
  }

  private static class ReasonListDialog extends AbstractPanelDialog<CustomerReturnReasonPanel> {
    public ReasonListDialog(Control parentControl) {
      super(parentControl, "顧客返品理由", new CustomerReturnReasonPanel());
    }
  }

  /**
   * The dialog opens only when AccessChecker.lockTable succeeds for the reason table; otherwise
   * the call returns without showing anything.
   */
  public static void open(Control parentControl, Session session) {
    if (!AccessChecker.lockTable(parentControl, session, ReturnReason.class)) return;
    new ReasonListDialog(parentControl).loadContent(session);
  }
}
