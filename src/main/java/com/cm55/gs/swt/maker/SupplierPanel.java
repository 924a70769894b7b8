/*
 * Lists the suppliers linked to one maker by their group names. In the editor subclass, it adds or
 * removes the MakerSupplier link records. onSessionSet fetches the MakerSupplier and Group2 stores
 * and must run before setTargetId, which reloads the list. supplierNameList and supplierList are
 * parallel, so row i names supplierList entry i. The editor picks a new supplier from a
 * SupplierMenu popup and handles the choice in supplierSelection.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SupplierPanel extends AbstractEditor<Maker> {
  private static final Log log = LogFactory.getLog(SupplierPanel.class);
  protected Long makerId;
  protected MakerSupplierStore makerSupplierDao;
  protected GroupStore groupDao;
  

  @Bound public Button addButton;
  @Bound public Button removeButton;
  
  @Bound public ListView supplierNameList;
  /**
   * Supplier behind each row at the same index; removeSupplier and the duplicate check in
   * supplierSelection both use it.
   */
  @Bound public ArrayList<Supplier> supplierList;

  protected void create() {
    Item controls = null;
    if (editorMode) {
      controls = new ActionItem(new ItemGroup(
        new ButtonItem("addButton", "追加", "addSupplier"),
        new ButtonItem("removeButton", "除去", "removeSupplier")
      ));
    }
    panelItem = new ColumnLayout(null, 
      new FieldItem("supplierNameList", ListView.class),
      controls
    );
    panelItem = new FormItem(this, panelItem);
  }

  
  protected SupplierPanel(boolean editorMode) {
    super(Maker.class, editorMode);
  }
  
  @Override protected void initialize() {
    makerSupplierDao = session.getStore(MakerSupplier.class);
    groupDao = session.getStore(Group2.class);
    
    supplierNameList.addListener(ListView.ListSelectionEvent.class, this, "listSelection");
  }
  
  /** ボタンの状態を更新する。ボタンのない閲覧用では何もしない */
  protected void updateButtonStates() {
  }

  @EventHandler public void listSelection() {
    updateButtonStates();
  }
  
  @Override public boolean setTargetId(Long maker_id) {
    this.makerId = maker_id;
    showRecord();
    return true;
  }


  @Override public boolean setTarget(Maker maker) {
    return true;
  }


  /**
   * With no maker id the list is cleared and left empty. Each row shows the name of the supplier's
   * group, looked up by sup_group_id, so each row costs one record lookup.
   */
  @Override protected void showRecord() {
    Supplier[] suppliers = new Supplier[0];
    
    if (makerId != null) { 
      suppliers = makerSupplierDao.getSuppliersByMakerId(makerId);
    }
    
    supplierNameList.clearItems();
    supplierList = new ArrayList<>();
    for (Supplier sup : suppliers) {
      Group2 gi = groupDao.getRecord(sup.sup_group_id);
      supplierNameList.addItem(gi.grp_name);
      supplierList.add(sup);
    }
    
    updateButtonStates();
  }

  public static class SupplierPanelViewer extends SupplierPanel {
    
    public SupplierPanelViewer() {
      super(false);
      create();
    }
    
  }
  
  public static class SupplierPanelEditor extends SupplierPanel {
    
    protected SupplierMenu supplierChooser;
    
    public SupplierPanelEditor() {
      super(true);
      create();
    }
    
    /**
     * The chooser needs addButton's shell and the session, so it is built here after the base
     * store and listener setup.
     */
    @Override protected void initialize() {
      super.initialize();

      supplierChooser = new SupplierMenu(addButton.getShell(), session);
      supplierChooser.addListener(MenuSelectEvent.class, this, "supplierSelection");
    }
    
    @Override protected void updateButtonStates() {
      int index = supplierNameList.getSelectionIndex();
      removeButton.setEnabled(enabled && index >=0);
    }
    
    @EventHandler public void addSupplier(SelectionEvent e) {
      // Only opens the menu; the chosen supplier arrives later in supplierSelection.
      supplierChooser.show(addButton, SWT.DOWN);
    }
    
    @EventHandler public void supplierSelection(MenuSelectEvent e) {
      Supplier selected = (Supplier)e.object;
      // A null choice changes nothing.
      if (selected == null) return;
      for (Supplier s: supplierList) {
        // Compares by record id, so it matches any Supplier object for a record already held in the
        // list.
        if (Objects.equals(s.f_id, selected.f_id)) {
          MessageDialogs.showWarning(addButton.getShell(), "既に登録されています");
          return;
        }
      }
      
      // If the supplier lock is refused, the add stops before any record is written.
      if (!AccessChecker.lockRecord(getShell(), selected)) return;
      
      // The link record is inserted first; then the row is appended at the end of both lists and
      // selected.
      MakerSupplier makerSupplier = makerSupplierDao.newRecord();
      makerSupplier.mks_maker_id = makerId;
      makerSupplier.mks_supplier_id = selected.f_id;
      makerSupplier.insert(null);
      
      Group2 gi = groupDao.getRecord(selected.sup_group_id);
      supplierNameList.addItem(gi.grp_name);
      supplierList.add(selected);
      supplierNameList.select(supplierNameList.count() -1);
      updateButtonStates();
    }

    
    @EventHandler public void removeSupplier(SelectionEvent e) {
      int index = supplierNameList.getSelectionIndex();
      if (index < 0) return;
      
      Supplier supplier = supplierList.get(index);
      // The lock is taken before the confirmation, so a refusal stops the removal without asking.
      if (!AccessChecker.lockRecord(getShell(), supplier)) return;
      
      boolean yes = MessageDialogs.askConfirm(removeButton.getShell(), "仕入先「"+supplierNameList.getItem(index) + "」を除去するのですね？");
      if (!yes) return;
      
      // If no link record is found, the row is still removed from the display. If the link exists
      // but its lock is refused, nothing changes.
      MakerSupplier makerSupplier = makerSupplierDao.findByMakerAndSupplier(makerId, supplier.f_id);
      if (makerSupplier != null) {
        if (!AccessChecker.lockRecord(getShell(), makerSupplier)) return;
        makerSupplier.delete(null);
      }
      supplierNameList.removeItem(index);
      supplierList.remove(index);
      // Keeps a nearby row selected. Removing row 1 of 2 leaves 1 row, so index drops to 0;
      // removing the only row gives -1.
      if (supplierNameList.count() <= index) index--;
      supplierNameList.select(index);
      updateButtonStates();
    }
  }
}
