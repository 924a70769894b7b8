/*
 * Lists customer contact kinds in a one-column grid and lets the user add, rename and delete them.
 * All data passes through a CustomerNameList built from the session in initialize. The grid reads
 * entries by row index through it, so each change is followed by a new row count or selection.
 * Edit and delete buttons are enabled only while a row is selected. open locks the
 * CustomerContactKind table before showing the panel in its own window.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.bl.closing.CustomerNameList;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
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

public class ContactKindPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ContactKindPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/CustContactKindList.html");
  }
    
  @Bound
  public Grid grid;

  private CustomerNameList service;

  @Bound
  public Button editButton;
  @Bound
  public Button deleteButton;
  
  public ContactKindPanel() {

    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        null,
        new FieldItem("grid", Grid.class),
        new ButtonRowItem(new ItemList(new Item[] {
            new ButtonItem(null, "新規","newKind"),
            new ButtonItem("editButton", "編集", "editKind"),
            new ButtonItem("deleteButton", "削除", "deleteKind")
            }))
        ));
  }
  
  @Override
  protected void initialize() {
    
    // The list needs the session, so it is built here rather than in the constructor.
    service = new CustomerNameList(session);
    
    grid.setColumns(new Column[] {
        new Column("名称", null) {
          @Override
          protected String getText(int row) {
            return service.getEntry(row).cck_name;
          }
        }
    });
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    grid.setRowCount(service.count());
    // Nothing is selected yet, so edit and delete start disabled.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means the selection was cleared.
    editButton.setEnabled(e.row>=0);
    deleteButton.setEnabled(e.row>=0);
  }

  @EventHandler
  public void newKind(SelectionEvent e) {
    String kind = InputDialogs.showInput(getShell(), "新規顧客コンタクト種類", "新規顧客コンタクト種類", null);
    // A null result means the input was cancelled, so nothing is added.
    if (kind == null) return;
    
    service.add(kind);
    grid.setRowCount(service.count());
    // Selects the last row, at index count minus one.
    grid.setSelection(service.count()-1, 0);
  }

  @EventHandler
  public void editKind(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    
    String name = service.getEntry(row).cck_name;
    name = InputDialogs.showInput(getShell(), "顧客コンタクト種類編集", "顧客コンタクト種類編集", name);
    if (name == null) return;

    // Renaming keeps the row count, so only a scroll is needed.
    service.rename(row, name);
    
    grid.invalidateRow(row);
  }
  
  
  @EventHandler
  public void deleteKind(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    
    if (!MessageDialogs.askConfirm(getShell(), "この種類を削除しますか？\n※既に使用中の場合は削除できません")) return;

    try {
      service.delete(row);
    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "削除できませんでした");
      return;
    }
    
    grid.setRowCount(service.count());
    
    // Keeps the selection in range. With 5 kinds, deleting row 4 leaves 4, so row becomes 3;
    // deleting the only row gives -1.
    if (row >= service.count()) row --;
    grid.setSelection(row, 0);
  
  }

  //単体用ウインドウ
  private static class ContactKindWindow extends BasePanel.AbstractPanelDialog<ContactKindPanel> {
    public ContactKindWindow(Control control) {
      super(control, "顧客コンタクト区分", new ContactKindPanel());
    }
  }

  //単体用ウインドウのためのファクトリメソッド
  public static void open(Control parent, Session session) {
    // If the table lock is not obtained, no window opens.
    if (!AccessChecker.lockTable(parent, session, CustomerContactKind.class)) return;
    new ContactKindWindow(parent).loadContent(session);
  }

}
