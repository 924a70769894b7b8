/*
 * Supplier list window. It shows a grid (25%) beside a read-only supplier-with-group view (75%),
 * with new/edit/delete buttons and a kana selector on the right. Grid cells are filled on demand
 * from SupplierModel rows through each column's getText. Each grid row index is used directly as a
 * model row index. Selecting a row enables edit/delete and loads the detail view. New, edit and
 * delete run their database work inside session savepoints. They then refresh the model, the grid
 * row count and the selection, and reload the detail view explicitly.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.bl.supplier.SupplierModel;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.kana.KanaSelectorPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SupplierListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SupplierListPanel.class);
  
  /**
   * This is created in initialize from the session, so grid callbacks and handlers work only after
   * initialization.
   */
  private SupplierModel supplierModel;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/SupplierList.html");
  }

  public SupplierListPanel() {
    addChildren(supplierWithGroupPanel = new SupplierWithGroupBase.SupplierWithGroupViewer());
    
    Item right = new Layouts.ColumnLayout(
      new ItemList(new Item[] {
        new ButtonItem(null, "新規", "newSupplier"),
        new ButtonItem("editButton", "編集", "editSupplier"),
        new ButtonItem("deleteButton", "削除", "deleteSupplier")
      }),
      new FieldItem("akasatanaButtons", KanaSelectorPanel.class), null
    );
    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(null, 
        new GridItem(
          new Item[] {
            new FieldItem("supplierGrid", Grid.class),
            supplierWithGroupPanel.getPanelItem()
          }, new int[] { 25, 75 }
        ),
        right 
      )
    );
    
  }  
    
  @Bound
  public Grid supplierGrid;
  
  @Bound
  public Button editButton;
  
  @Bound
  public Button deleteButton;
  
  @Bound
  public KanaSelectorPanel akasatanaButtons;
  
  /** 仕入先情報 */
  protected SupplierWithGroupBase supplierWithGroupPanel;
  
  @Override
  protected void initialize() {
    supplierModel = new SupplierModel(session);
    // The listener is registered by method name, so "supplierSelection" must stay in step with the
    // handler's name below.
    supplierGrid.addListener(
        GridEvents.GridSelectionEvent.class, this, "supplierSelection");
    supplierGrid.setRowSelect(true);
    supplierGrid.setRowCount(supplierModel.getRowCount());
    supplierGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("名前", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return supplierModel.getRow(row).getGroup().grp_name;
          }
        },
        new GridControl.Column("電話", "111-1111-1111*") {
          @Override
          protected String getText(int row) {
            // A group may have no location, and a location may have no phone. Either case gives an
            // empty cell instead of a failure.
            Location loc = supplierModel.getRow(row).getGroup().getLocation();
            if (loc == null) return "";
            Phone phone = loc.getPhone();
            if (phone == null) return "";
            return phone.phn_number;
          }
        },
        new GridControl.Column("住所", null) {
          @Override
          protected String getText(int row) {
            Location loc = supplierModel.getRow(row).getGroup().getLocation();
            if (loc == null) return "";
            return loc.getAddress();
          }
        },
    });
    
    akasatanaButtons.addListener(KanaSelectorPanel.ButtonSelection.class, this, "akasatanaSelected");
  }

  @EventHandler
  public void supplierSelection(GridEvents.GridSelectionEvent e) {
    int index = e.row;
    // A negative row means nothing is selected. Edit and delete are then disabled and the detail
    // view is cleared with null.
    boolean active = index >= 0;
    editButton.setEnabled(active);
    deleteButton.setEnabled(active);
    if (active) supplierWithGroupPanel.load(supplierModel.getRow(index).getSupplier());
    else supplierWithGroupPanel.load(null);
  }
  
  @EventHandler
  public void newSupplier(SelectionEvent e) {
    Long resultId = null;
    // Each cancel returns from inside the try and passes through the finally rollback. A supplier
    // created by createSupplier is therefore discarded when the edit dialog is cancelled, and
    // commit is reached only after both steps succeed.
    Transaction savePt = session.setSavePoint();
    try {
      
      // 仕入れ先を選択する
      Long selectedSupplierId = SupplierCreator.createSupplier(getShell(), session);
      if (selectedSupplierId == null) return;

      // 選択された仕入れ先IDで編集する
      resultId = new SupplierWithGroupBase.SupplierWithGroupEditDialog(getShell()).edit(session, selectedSupplierId);
      if (resultId == null) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    if (resultId == null) return;
    
    // The saved supplier's row is looked up, and then the grid's row count is refreshed from the
    // model before that row is selected.
    int index = supplierModel.indexOfId(resultId);
    supplierGrid.setRowCount(supplierModel.getRowCount());
    supplierGrid.redraw();
    supplierGrid.setSelection(index, 0);
    // 同じ行が選択中なら選択イベントが来ないので、表示を読み直す
    supplierWithGroupPanel.load(supplierModel.getRow(index).getSupplier());
  }

  @EventHandler
  public void editSupplier(SelectionEvent e) {
    int index = supplierGrid.getSelectedRow();
    if (index < 0) return;
    Supplier supp = supplierModel.getRow(index).getSupplier();
    
    // A non-null result from synchronize stops the edit, and its string form is shown as the error
    // message.
    Object lock = supp.synchronize(null);
    if (lock != null) {
      MessageDialogs.showError(getShell(), "" + lock);
      return;
    }
    
    Long resultId = new SupplierWithGroupBase.SupplierWithGroupEditDialog(getShell()).edit(session, supp.f_id);
    if (resultId == null) return;
    // The edited row is reloaded and its new index is returned, since the row's position can
    // change. The grid then reselects it at that index.
    int newIndex = supplierModel.reloadRow(index);
    supplierGrid.redraw();
    supplierGrid.setSelection(newIndex, 0);
    supplierWithGroupPanel.load(supplierModel.getRow(newIndex).getSupplier());
  }
  
  @EventHandler
  public void deleteSupplier(SelectionEvent e) {
    int index = supplierGrid.getSelectedRow();
    if (index < 0) return;
    Supplier supp = supplierModel.getRow(index).getSupplier();
    
    boolean c = MessageDialogs.askConfirm(getShell(), "仕入先「" + supp.getName()+ "」を削除しますか？\n"
        + "※既に使用されている場合は削除できません。");
    if (!c) return;
    
    {
      // Maker links to this supplier are deleted before the supplier itself. On a DbException the
      // method returns with an error, and the finally block rolls back to the savepoint and
      // restores the cursor.
      WaitCursor wc = new WaitCursor(getShell());
      Transaction pt = session.setSavePoint();
      try {
        // 先に仕入れ先を削除
        MakerSupplier.MakerSupplierStore makerStore = session.getStore(MakerSupplier.class);
        makerStore.deleteBySupplierId(supp.f_id);
        supp.delete(this);
        pt.commit();
      } catch (DbException dbe) {
        MessageDialogs.showError(getShell(), "削除できません");
        return;
      } finally {
        pt.rollback();
        wc.dispose();
      }
      // removeRow returns the row to select next. A negative value means the list is now empty, so
      // the detail view is not reloaded.
      int newRowIndex = supplierModel.removeRow(index);
      supplierGrid.setRowCount(supplierModel.getRowCount());
      supplierGrid.redraw();
      supplierGrid.setSelection(newRowIndex, 0);
      // 同じ行が選択中なら選択イベントが来ないので、表示を読み直す
      if (newRowIndex >= 0) supplierWithGroupPanel.load(supplierModel.getRow(newRowIndex).getSupplier());
    }
    
    // This second phase runs only after the supplier deletion has committed, and it offers to
    // delete the supplier's group as well.
    Group2.GroupStore groupStore = session.getStore(Group2.class);
    
    Group2 grp = groupStore.findById(supp.sup_group_id);
    c = MessageDialogs.askConfirm(getShell(), "仕入先を削除しました。\n\n"
        + "グループ「" + grp.grp_name + "」も削除しますか？\n"
        +"※既に使用されている場合は削除できません。");
    if (!c) return;
    Transaction pt = session.setSavePoint();
    try {
      //　グループと同じIDを持つ客先があるなら削除
      Customer.CustomerStore customerStore = session.getStore(Customer.class);
      Customer cust = customerStore.findByGroupId(grp.f_id);
      if (cust != null) {
        cust.delete(null);
      }
      // その後グループ削除
      grp.delete(null);
      pt.commit();
      MessageDialogs.showInfo((Control) getShell(), "グループ「"+grp.grp_name+"」も削除しました。");
    } catch (DbException dbe) {
      MessageDialogs.showError(getShell(), "削除できません");
      return;
    } finally {
      pt.rollback();
    }

  }
  
  @EventHandler
  public void akasatanaSelected(KanaSelectorPanel.ButtonSelection e) {
    // The kana button index is mapped to a grid row. A negative result leaves the selection
    // unchanged.
    int index = supplierModel.toRowIndex(e.index);
    if (index < 0) return;
    supplierGrid.setSelection(index, 0);
  }

  public static class SupplierListDialog extends AbstractPanelDialog<SupplierListPanel> {
    public SupplierListDialog(Control parent) {
      super(parent, "仕入先リスト", new SupplierListPanel());
      
    }
  }

}
