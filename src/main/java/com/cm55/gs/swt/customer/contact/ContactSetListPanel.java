/*
 * Puts a BulkContactSelect above a row of New, Edit, Delete and Export buttons. Edit, Delete and
 * Export start disabled and follow the inner panel's RowSelection events. New and Edit open a
 * ContactSetWindow and then refresh the inner panel. Delete hands the whole job to the inner
 * panel. Export sends the selected set's customer ids to a customer export dialog.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export2.ExportPanel.CustomerExportPanel;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ContactSetListPanel extends BasePanel {
 
  public static class ContactSetListFactory extends AbstractPanelDialog<ContactSetListPanel> {

    public ContactSetListFactory(Control control) {
      super(control, "一括コンタクト一覧", new ContactSetListPanel());
    }
   
  }

  private static final Logger logger = LoggerFactory.getLogger(ContactSetListPanel.class);

  public ContactSetListPanel() {
    // The child panel is created and assigned before panelItem is built, because its panel item is
    // placed inside this panel's layout.
    addChildren(contactSetPanel = new BulkContactSelect());
    panelItem = new FormItem(this,   
      new CompositeItemBuilder(null,
        contactSetPanel.getPanelItem(),
        new ButtonRowItem(new ItemList(new Item[] {
          new ButtonItem(null, "新規", "newSet"),
          new ButtonItem("editButton", "編集", "editSet"),
          new ButtonItem("deleteButton", "削除", "deleteSet"),
          new SpacerItem(null, ""),
          new ButtonItem("exportButton", "ｴｸｽﾎﾟｰﾄ", "export")
        }))
      )
    );
  }
  
  private BulkContactSelect contactSetPanel;
  @Bound
  public Button editButton;
  @Bound
  public Button deleteButton;
  @Bound
  public Button exportButton;

  @Override
  protected void initialize() {
    contactSetPanel.addListener(BulkContactSelect.RowSelection.class, this, "listSelection");
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    exportButton.setEnabled(false);
  }
  
  @EventHandler
  public void listSelection(BulkContactSelect.RowSelection e) {
    // A negative rowIndex disables all three buttons; any row index of zero or more enables them.
    editButton.setEnabled(e.rowIndex >= 0);
    deleteButton.setEnabled(e.rowIndex >= 0);
    exportButton.setEnabled(e.rowIndex >= 0);
  }

  
  @EventHandler
  public void newSet(SelectionEvent e) {
    // Passing null asks the window for a new set. A null result leaves the list unchanged.
    ContactSet rec = new ContactSetWindow.Launcher(getShell()).executeWith(session, null);
    if (rec == null) {
      return;
    }
    contactSetPanel.addRecord(rec);
  }
  
  @EventHandler
  public void editSet(SelectionEvent e) {
    ContactSet rec = contactSetPanel.getSelectedRecord();
    if (rec == null) return;
    // The record is locked before the edit window opens; if the lock fails, nothing is opened.
    if (!AccessChecker.lockRecord(getShell(), rec)) {return;}
    rec = new ContactSetWindow.Launcher(getShell()).executeWith(session, rec);
    if (rec == null) {
      return;
    }
    // The returned record is not stored in the list. editSelected only redraws the selected row
    // from the store's entry.
    contactSetPanel.editSelected();
  }
  
  @EventHandler
  public void deleteSet(SelectionEvent e) {
    // Locking, confirmation and reselection all happen inside deleteSelected.
    contactSetPanel.deleteSelected();
  }
  
  @EventHandler
  public void export(SelectionEvent e) {
    ContactSet rec = contactSetPanel.getSelectedRecord();
    if (rec == null) {
      return;
    }
    if (logger.isTraceEnabled()) logger.trace("export start");
    Set<Long> ids = rec.getCustomerIds();
    // A set with no customer ids is reported to the user and not exported.
    if (ids.size() == 0) {
      MessageDialogs.showInfo(getShell(), "データがありません");
      return;
    }
    if (logger.isTraceEnabled()) logger.trace("got ids " + ids.size());
    
    // The id set is turned into a Long[] to serve as the export input for the general customer
    // exporter.
    new ExportDialog<CustomerExporter.General, Long[]>(getShell(), new CustomerExportPanel<>())
      .exportData(session, CustomerExporter.General.class, ids.toArray(new Long[0]));
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/CustContactSetListEdit.html");
  }
}
