/*
 * Maintains the list of supplier order kinds as a single-column grid of names with New, Edit and
 * Delete buttons. Every change writes or deletes the record. reset() then reloads the whole list
 * from the store, clears the selection, and disables Edit and Delete until a row is selected
 * again. The static show() first locks the SupplierOrderKind table and opens the window only if
 * that lock succeeds, then loads the panel with the session.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入先の発注種類リスト
 */
public class OrderKindPanel extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(OrderKindPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/SuppOrderKind.html");
  }

  public OrderKindPanel() {
    Item kindItem = new Layouts.CompositeItemBuilder(null,
      new FieldItem("listGrid", Grid.class),
      new ButtonRowItem(new ItemList(new Item[] {
        new ButtonItem("newButton", "新規", "newKind"),
        new ButtonItem("editButton", "編集", "editKind"),
        new ButtonItem("deleteButton", "削除", "deleteKind")})));

    panelItem = new FormItem(this, kindItem);
  }

  @Override
  protected void initialize() {
    // The name column reads kinds by row index, so it depends on reset() keeping kinds and the
    // grid row count in step.
    listGrid.setColumns(new Column[] {
      new Column("名称", null) {
      @Override
      protected String getText(int row) {
        return kinds.get(row).sok_name;
      }
    }});

    // Even with multi-select on, Edit and Delete act only on the single row returned by
    // getSelectedRow.
    listGrid.setRowSelect(true);
    listGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    reset();
  }

  @Bound
  public Grid listGrid;

  @Bound
  public Button newButton, editButton, deleteButton;

  /**
   * Snapshot of all kinds in the order getAll returns them; grid row i shows kinds.get(i), and the
   * list is rebuilt after every change.
   */
  private ArrayList<SupplierOrderKind> kinds;

  private void reset() {

    SupplierOrderKind.SupplierOrderKindStore kindStore = (SupplierOrderKind.SupplierOrderKindStore) session.getRelated(SupplierOrderKind.class);
    // The store's array is copied into a new ArrayList so the grid reads this snapshot until the
    // next reset.
    kinds = new ArrayList<>(Arrays.asList(kindStore.getAll(null)));

    listGrid.setRowCount(kinds.size());
    // The selection is cleared so an old row index can't point at a different record after the
    // reload, which is also why both buttons are disabled next.
    listGrid.setSelection(-1, -1);
    listGrid.redraw();
    deleteButton.setEnabled(false);
    editButton.setEnabled(false);

  }

  @EventHandler
  public void gridSelection() {
    int row = listGrid.getSelectedRow();
    // A negative row means nothing is selected, so both buttons turn off.
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @EventHandler
  public void newKind(SelectionEvent e) {
    String s = InputDialogs.showInput(getShell(), "新規作成", "新規発注種類名称を入力", null);
    // A null result means the input dialog was cancelled and nothing is written.
    if (s == null) return;
    SupplierOrderKind.SupplierOrderKindStore store = (SupplierOrderKind.SupplierOrderKindStore) session.getRelated(SupplierOrderKind.class);
    SupplierOrderKind rec = store.newRecord();
    rec.sok_name = s;
    rec.write(null);
    reset();
  }

  @EventHandler
  public void editKind(SelectionEvent e) {

    int row = listGrid.getSelectedRow();
    // With no selected row there is nothing to rename.
    if (row < 0) return;
    SupplierOrderKind rec = kinds.get(row);

    String s = InputDialogs.showInput(getShell(), "名称変更", "発注種類名称を変更", rec.sok_name);
    if (s == null) return;

    // The new name is set on the cached record itself, and reset() afterwards reloads everything
    // from the store.
    rec.sok_name = s;
    try {
      rec.write(null);
    }
    catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "変更できません");
    }

    reset();
  }

  @EventHandler
  public void deleteKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    SupplierOrderKind rec = kinds.get(row);

    boolean yes = MessageDialogs.askConfirm(getShell(), "「" + rec.sok_name + "」を削除しますか？\n"
      + "※既に使用されている場合は削除できないこともあります");
    if (!yes) return;

    try {
      // A DbException here shows a warning and returns without reloading, so the list and
      // selection stay as they were.
      rec.delete(null);
    }
    catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "削除できません");
      return;
    }

    reset();
  }

  /**
   * Dialog wrapper that hosts a fresh OrderKindPanel.
   */
  private static class OrderKindWindow extends AbstractPanelDialog<OrderKindPanel> {
    public OrderKindWindow(Control parentControl) {
      super(parentControl, "発注種類リスト", new OrderKindPanel());
    }
  }

  public static void show(Control control, Session session) {
    // If the table lock fails nothing is opened; otherwise loadContent hands the new window's
    // panel the session.
    if (!AccessChecker.lockTable(control, session, SupplierOrderKind.class)) return;
    (new OrderKindWindow(control)).loadContent(session);
  }

}
