/*
 * Edits the list of loss reasons. The grid shows the reasons array, which reset reloads from the
 * LossReason store. The new, edit and delete handlers each write or delete one record, commit the
 * session and call reset, so the grid always reflects the store after a change. The edit and
 * delete buttons are enabled only while a row is selected. open locks the LossReason table before
 * showing the page as a dialog and does nothing if the lock fails.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class LossReasonPage extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(LossReasonPage.class);

  @Bound
  public Grid listGrid;

  /**
   * Grid row i shows reasons[i], and editMethod and deleteMethod use the selected row as an index
   * here. It stays valid only until the next reset replaces the array.
   */
  private LossReason[] reasons;

  @Bound
  public Button newButton;

  @Bound
  public Button editButton;

  @Bound
  public Button deleteButton;

  /**
   * The button handler names newMethod, editMethod and deleteMethod match the methods below, and
   * methodSelection is hooked up in bindGrid.
   */
  public LossReasonPage() {
    
    Item listItem = new LabeledItem(null, "ロス理由リスト", new FieldItem("listGrid",Grid.class));
    
    Item buttonItem = new ButtonRowItem(new ItemList(new Item[]{
      new ButtonItem("newButton", "新規", "newMethod"),
      new ButtonItem("editButton", "編集", "editMethod"),
      new ButtonItem("deleteButton", "削除", "deleteMethod")
    }));
    
    Item item = new Layouts.CompositeItemBuilder(null, listItem, buttonItem);
    panelItem = new FormItem(this, item);
    
  }
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/LossReason.html");
  }
  
  @Override
  protected void initialize() {
    bindGrid();
    reset();
  }

  /**
   * Both buttons start disabled because no row is selected yet; methodSelection turns them on.
   */
  private final void bindGrid() {
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    listGrid.setColumns(new Column[]{new TextColumn("理由", null) {
      @Override
      public String getText(int index) {
        return reasons[index].lsr_reason;
      }
    },});
    listGrid.addListener(GridSelectionEvent.class, this, "methodSelection");
    listGrid.setRowSelect(true);

  }

  /**
   * The row count is updated together with the array, so the column never indexes past its end.
   */
  private void reset() {
    LossReason.LossReasonStore store = (LossReason.LossReasonStore) session.getStore(LossReason.class);
    reasons = store.getAll(null);
    listGrid.setRowCount(reasons.length);
    listGrid.redraw();
  }

  @EventHandler
  public void methodSelection() {
    int selectedIndex = listGrid.getSelectedRow();
    editButton.setEnabled(selectedIndex >= 0);
    deleteButton.setEnabled(selectedIndex >= 0);
  }

  // 理由追加時
  @EventHandler
  public void newMethod(SelectionEvent event) {
    String reason = InputDialogs.showInputWithIme(
        getShell(),
        "新規ロス理由",
        "ロス理由を入力してください　　　　　　　　　　　　　　　　　　　",
        null, 42);
    // A null result means the input was cancelled, so no record is created.
    if (reason == null) {
      return;
    }
    LossReason.LossReasonStore store = (LossReason.LossReasonStore) session.getStore(LossReason.class);
    LossReason rec =  store.create();
    rec.lsr_reason = reason;
    rec.write(null);
    session.commit(null);
    reset();
  }

  // 理由編集時
  @EventHandler
  public void editMethod(SelectionEvent event) {
    int idx = listGrid.getSelectedRow();
    if (idx < 0) {
      return;
    }
    // The cached record object is changed in place and written back, so its reason text is already
    // updated before reset reloads it.
    LossReason rec = reasons[idx];
    String reason = InputDialogs.showInputWithIme(
        getShell(),
        "ロス理由編集",
        "ロス理由を入力してください　　　　　　　　　　　　　　　　　　　",
        rec.lsr_reason, 42);
    if (reason == null) {
      return;
    }
    rec.lsr_reason = reason;
    rec.write(null);
    session.commit(null);
    reset();
  }

  @EventHandler
  public void deleteMethod(SelectionEvent event) {
    int idx = listGrid.getSelectedRow();
    if (idx < 0) {
      return;
    }
    LossReason rec = reasons[idx];

    if (!MessageDialogs.askConfirm(
        deleteButton.getShell(),
        "このロス理由をを削除しますか？\n※既に使用されている場合は削除できません")) {
      return;
    }
    // Any exception from the delete, the commit or the reload is reported as a failed deletion.
    // The confirmation text says a reason already in use cannot be deleted.
    try {
      rec.delete(null);
      session.commit(null);
      reset();
      MessageDialogs.showInfo(deleteButton, "削除しました");
    } catch (Exception e) {
      MessageDialogs.showError(deleteButton, "削除できませんでした");
    }
  }
  
  private static class ReasonCreator extends BasePanel.AbstractPanelDialog<LossReasonPage> {

    public ReasonCreator(Control control) {
      super(control, "ロス理由", new LossReasonPage());
    }

    
  }

  
  /**
   * When the table lock fails, the dialog is never opened.
   */
  public static void open(Control control, Session session) {
    if (!AccessChecker.lockTable(control, session, LossReason.class)) return;
    (new ReasonCreator(control)).open(session);
  }


}
