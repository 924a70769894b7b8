/*
 * Lists the makers linked to a supplier by their group names, sorted by reading, with an editor
 * subclass that adds and removes links. The panel works from a supplier id passed to loadById
 * rather than from the record, and setRecord accepts and ignores its argument. setupControls loads
 * the makers through the maker-supplier store and fills the list, keeping makers and the list view
 * in the same order so a list index is also a makers index. The editor inserts a link record as
 * soon as a maker is chosen from the popup menu.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.select.MakerSelectDialog;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class MakerListPanel extends AbstractEditor<Supplier> {

  private static final Log log = LogFactory.getLog(MakerListPanel.class);
  
  /**
   * Null means no supplier, and setupControls then shows an empty list.
   */
  protected Long supplierId; 
  
  protected MakerSupplier.MakerSupplierStore makerSupplierStore;
  
  protected Group2.GroupStore groupStore;
  
  @Bound
  public Button addButton;

  @Bound
  public Button removeButton;
  
  @Bound
  public ListView makerNameList;
    
  /**
   * Parallel to the rows of makerNameList: index i of both refers to the same maker, which
   * removeMaker relies on.
   */
  protected ArrayList<Maker> makers;

  protected MakerListPanel(boolean editor) {
    super(Supplier.class, editor);
  }

  /**
   * Subclass constructors call this after super so that editMode is already set; the viewer gets
   * no button row.
   */
  protected void create() {
    Item p = null;
    if (editorMode) {
      p=new ActionItem(new ItemGroup(new Item[] {
        new ButtonItem("addButton", "追加", "addMaker"),
        new ButtonItem("removeButton", "除去", "removeMaker") }));
    } 
    panelItem = new Layouts.ColumnLayout(null, new FieldItem("makerNameList", ListView.class), p);    
  
    panelItem = new FormItem(this, panelItem);
  }
  
  @Override
  protected void initialize() {
    // The stores come from the session here, so they exist only after initControls has run.
    makerSupplierStore = (MakerSupplier.MakerSupplierStore) session.getRelated(MakerSupplier.class);
    groupStore = (Group2.GroupStore) session.getRelated(Group2.class);
    makerNameList.addListener(ListView.ListSelectionEvent.class, this, "listSelection");
  }
  
  @EventHandler
  public void listSelection() {
    updateButtons();
  }
  
  @Override
  public boolean loadById(Long id) {
    this.supplierId = id;
    // Reloads the list as soon as the id changes and always reports success.
    showRecord();
    return true;
  }
  
  @Override
  public boolean setRecord(Supplier newRecord) {
    return true;
  }

  @Override
  protected void showRecord() {
    Maker[] allMakers = new Maker[0];
    if (supplierId != null) allMakers = makerSupplierStore.getMakersBySupplierId(supplierId);
    makerNameList.clearItems();
    
    makers = new ArrayList<>();
    for (Maker maker: allMakers) {
      makers.add(maker);
    }
    // Sorted ascending by getYomi with String.compareTo, so the order follows character codes.
    Collections.sort(makers, new Comparator<Maker>() {
      public int compare(Maker a, Maker b) {
        return a.getYomi().compareTo(b.getYomi());
      }      
    });
    // 並べ替え後の順で表示し、リストの位置とmakersの添字を一致させる
    for (Maker maker: makers) {
      // Each row shows the name of the maker's group, looked up by mkr_group_id, not a name on the
      // maker itself.
      Group2 group = groupStore.findById(maker.mkr_group_id);
      makerNameList.addItem(group.grp_name);
    }
    
    updateButtons();
  }

  /** ボタンの状態を更新する。ビューアにはボタンが無い */
  protected void updateButtons() {
  }

  /** ビューア */
  public static class MakerListViewer extends MakerListPanel {

    public MakerListViewer() {
      super(false);
      create();
    }
  }
  
  /** エディタ */
  public static class MakerListEditor extends MakerListPanel {

    protected MakerSelectDialog makerSelector;
    
    public MakerListEditor() {
      super(true);
      create();
    }

    @Override
    protected void initialize() {
      super.initialize();
      // The menu is created against the add button's shell, and its selections arrive at
      // makerSelection.
      makerSelector = new MakerSelectDialog(addButton.getShell(), session);
      makerSelector.addListener(MenuSelectEvent.class, this, "makerSelection");
    }    
    
    @Override
    protected void updateButtons() {
      int index = makerNameList.getSelectionIndex();
      // Remove is allowed only while the panel is enabled and a row is selected.
      removeButton.setEnabled(enabled && index >= 0);
    }
    
    @EventHandler
    public void addMaker(SelectionEvent e) {
      makerSelector.show(addButton, SWT.DOWN);
    }
    
    @EventHandler
    public void makerSelection(MenuSelectEvent e) {
      Maker maker = (Maker)e.object;
      if (maker == null) return;
      
      // The duplicate check compares references, so it only catches the very same Maker object
      // already held in makers.
      for (Maker s: makers) {
        if (s != maker) continue;
        MessageDialogs.showWarning(addButton.getShell(), "既に登録されています");
        return;
      }
      
      // The link is inserted right away, independent of any later write; the new row goes at the
      // end, unsorted until the next setupControls.
      MakerSupplier rec = makerSupplierStore.newRecord();
      rec.mks_maker_id = maker.f_id;
      rec.mks_supplier_id = supplierId;
      rec.insert(null);
      
      Group2 group = groupStore.findById(maker.mkr_group_id);
      makerNameList.addItem(group.grp_name);
      makers.add(maker);
      // Selects the row just added, which is the last one.
      makerNameList.select(makerNameList.count()-1);
      updateButtons();
    }

    @EventHandler
    public void removeMaker(SelectionEvent e) {
      int index = makerNameList.getSelectionIndex();
      if (index < 0) return;
      
      boolean yes = MessageDialogs.askConfirm(removeButton.getShell(), "仕入先「" + makerNameList.getItem(index) +"」を除去するのですね？");
      if (!yes) return;

      Maker maker = makers.get(index);
      // The link is looked up by maker id and supplier id; when none is found, removal continues
      // without a lock.
      MakerSupplier makerSupplier = makerSupplierStore.findByMakerAndSupplier(maker.f_id, supplierId);

      if (makerSupplier != null) {
        // If the lock cannot be obtained, the method stops and the list stays unchanged.
        if (!AccessChecker.lockRecord(getShell(), makerSupplier)) {
          return;
        }
        makerSupplier.delete(null);
      }
      
      // Both lists lose the same index to stay aligned; removing index 2 of 3 rows leaves 2 rows
      // and selects index 1.
      makerNameList.removeItem(index);
      makers.remove(index);
      if (makerNameList.count() <= index) index--;
      makerNameList.select(index);
      updateButtons();
    }
  }
}
