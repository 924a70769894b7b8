/*
 * Maintains the list of supplier return reasons, showing them in a grid and letting the user add,
 * rename or delete one. reset reloads every reason from the session's store into the reasons array
 * and resizes the grid. Each edit handler writes through the record, calls commit(null) and
 * then reset, so grid row indexes keep matching the array. show opens the page in a dialog only
 * after AccessChecker.lockTable succeeds for the reason table.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 返品理由のリスト
 * 
 */
public class ReasonListPage extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ReasonListPage.class);

  @Bound public Grid listGrid;
  /**
   * Records loaded by the last reset; grid row i shows reasons[i], and edit and delete use the
   * selected row as an index into it.
   */
  private SupplierReturnReason[] reasons;

  @Bound public Button newButton;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/SuppReturnReason.html");    
  }

  public ReasonListPage() {
    Item gridItem = new LabeledItem(null, "返品理由リスト", new FieldItem("listGrid", Grid.class));
    Item buttonsItem = new ButtonRowItem(
        new ItemList(
            new ButtonItem("newButton", "新規", "newMethod"),
            new ButtonItem("editButton", "編集", "editMethod"),
            new ButtonItem("deleteButton", "削除", "deleteMethod")
            )
        );
    panelItem = new FormItem(this, 
        new Layouts.CompositeItemBuilder(null, gridItem, buttonsItem)
    );
    
  }

  @Override
  protected void initialize() {
    // Controls are set up before reset so the column is in place when the row count is set.
    bindControls();
    reset();
  }

  private final void bindControls() {
    // Edit and delete stay disabled until methodSelection sees a selected row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    listGrid.setColumns(new GridControl.Column[]{reasonColumn});
    // The handler is registered by its method name, methodSelection, for grid selection events.
    listGrid.addListener(GridSelectionEvent.class, this, "methodSelection");
    listGrid.setRowSelect(true);
  }

  protected void reset() {
    SupplierReturnReason.SupplierReturnReasonStore store = (SupplierReturnReason.SupplierReturnReasonStore)session.getRelated(SupplierReturnReason.class);
    reasons = store.getAll(null);
    listGrid.setRowCount(reasons.length);
    listGrid.redraw();
  }

  @EventHandler public void methodSelection() {
    int row = listGrid.getSelectedRow();
    // getSelectedRow is negative when nothing is selected, which disables both buttons.
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @EventHandler public void newMethod(SelectionEvent e1) {
    String s = InputDialogs.showInputWithIme(getShell(), "新規返品理由", 
        "返品理由を入力してください\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", 
        null, 42);
    // A null result means the input was cancelled and no record is created.
    if (s == null) return;

    SupplierReturnReason.SupplierReturnReasonStore store = (SupplierReturnReason.SupplierReturnReasonStore)session.getRelated(SupplierReturnReason.class);
    // Creates, fills and writes a new record, then reloads so the new reason appears as a grid
    // row.
    SupplierReturnReason rec = store.newRecord();
    rec.srr_reason = s;
    rec.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler public void editMethod(SelectionEvent e1) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // Taken before the input dialog, so the record edited is the one that was selected when the
    // button was pressed.
    SupplierReturnReason reason = reasons[row];

    String s = InputDialogs.showInputWithIme(getShell(), "返品理由編集", 
        "返品理由を入力してください\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", 
        reason.srr_reason, 42);
    if (s == null) return;
    reason.srr_reason = s;
    reason.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler public void deleteMethod(SelectionEvent e1) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    SupplierReturnReason reason = reasons[row];

    // The prompt warns that a reason already in use cannot be deleted.
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(), "この返品理由を"
        + "を削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;

    try {
      // If delete throws, the warning below is shown and the list is not reloaded, so the grid
      // still shows the reason.
      reason.delete(null);
      session.commit(null);
      reset();
      MessageDialogs.showInfo((Control) deleteButton, "削除しました");
    } catch (Exception e2) {
      MessageDialogs.showWarning(deleteButton, "削除できませんでした");
    }

  }

  /**
   * Created as an instance field, so it already exists when bindControls passes it to the grid; it
   * reads its text from the reasons array.
   */
  protected GridControl.Column reasonColumn = new GridControl.Column("理由", null) {
    @Override
    public String getText(int row) {
      return reasons[row].srr_reason;
    }
  };

  /**
   * Dialog that hosts a new ReasonListPage.
   */
  private static class ReasonListDialog extends AbstractPanelDialog<ReasonListPage> {
    public ReasonListDialog(Control parentControl) {
      super(parentControl, "返品理由", new ReasonListPage());
    }
  }

  public static void show(Control parentControl, Session session) {
    // When the table lock cannot be taken the dialog is not opened.
    if (!AccessChecker.lockTable(parentControl, session, SupplierReturnReason.class)) return;
    new ReasonListDialog(parentControl).loadContent(session);
  }

}
