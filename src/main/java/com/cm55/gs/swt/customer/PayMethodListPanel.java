/*
 * Shows the payment methods in a grid, with buttons to add, edit, delete and reorder them. All
 * list state lives in one PayMethodList, which the grid columns read by row index through
 * getMethod. Each button handler changes that list first, then resets the grid's row count or
 * redraws it and moves the selection. updateButtons enables each button by the selected row.
 * Callers go through the static open method, which locks the PaymentMethod table before showing
 * PayMethodDialog. When that dialog saves its input, saveChanges passes the list to methods.save.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.closing.PayMethodList;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.BooleanColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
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
 * 支払方法パネル。
 *
 *
 */
public class PayMethodListPanel extends BasePanel
{

  private static final Logger log = LoggerFactory.getLogger(PayMethodListPanel.class);

  @Bound
  public Grid listGrid;

  @Bound
  public Button newButton;

  @Bound
  public Button editButton;

  @Bound
  public Button deleteButton;

  @Bound
  public Button upButton;

  @Bound
  public Button downButton;

  // ----------------------------------------------------------------------------------------
  private PayMethodList
    methods;


  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/CustPayMethodList.html");
  }



  public PayMethodListPanel() {
    Item gridItem = new LabeledItem(null, "顧客支払方法リスト", new FieldItem("listGrid", Grid.class));

    Item buttonsItem = new ButtonRowItem(new ItemList(new Item[] {
      new ButtonItem("newButton", "新規", "newMethod"),
      new ButtonItem("editButton", "編集", "editMethod"),
      new ButtonItem("deleteButton", "削除", "deleteMethod"),
      new SpacerItem(null, ""),
      new ButtonItem("upButton", "上へ", "upMethod"),
      new ButtonItem("downButton", "下へ", "downMethod")
    }));

    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null, gridItem, buttonsItem));
  }

  @Override protected void initialize() {
    // Edit and delete stay disabled until a row is selected.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    
    
    // A method counts as system when cpm_system is non-null. The same test blocks deletion in
    // deleteMethod.
    listGrid.setColumns(new Column[] { new BooleanColumn("ｼｽﾃﾑ", "ｼｽﾃﾑ**") {
      @Override protected boolean getBoolean(int row) {
        PaymentMethod method = getMethod(row);
        if (method.cpm_system != null) return true;
        return false;
      }
    },
    new Column("名称", null) {
      @Override protected String getText(int row) {
        return getMethod(row).cpm_name;
      }
    },
    new Column("よみ", null) {
      @Override protected String getText(int row) {
        return getMethod(row).cpm_yomi;
      }
    },
    new TextColumn("ﾎﾟｲﾝﾄ付加", "123456789012") {
      @Override protected String getText(int row) {
        PaymentMethod method = getMethod(row);
        // A method of the POINTS system shows dashes instead of the add-points mark.
        if (method.isSystem(PaymentMethod.PaymentSystem.POINTS)) return "----";
        return method.cpm_add_points ? "○" : "";
      }
    },
    new BooleanColumn("手数料", "123456789012") {
      @Override protected boolean getBoolean(int row) {
        PaymentMethod method = getMethod(row);
        return method.cpm_transfer_fee;
      }
    },
    new BooleanColumn("レジ使用", "123456789012") {
      @Override protected boolean getBoolean(int row) {
        PaymentMethod method = getMethod(row);
        return method.cpm_avail_on_counter;
      }
    },
    new TextColumn("お釣り", "123456789012") {
      @Override protected String getText(int row) {
        PaymentMethod method = getMethod(row);
        // The change column shows dashes for methods that cannot be used at the counter, whatever
        // cpm_change_able holds.
        if (!method.cpm_avail_on_counter) return "---";
        return method.cpm_change_able ? "○" : "";
      }
    } });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "methodSelection");
    listGrid.setRowSelect(true);
    // The list is loaded from the session here, so the row count can be set only after it exists.
    methods = new PayMethodList(session);
    listGrid.setRowCount(methods.count());
    listGrid.redraw();
  }
  
  private PaymentMethod getMethod(int row) {
    return methods.get(row);
  }


  private void updateButtons() {
    int row = listGrid.getSelectedRow();

    newButton.setEnabled(true);
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    upButton.setEnabled(row > 0);
    // With 5 rows, row 0 disables up and row 4 disables down, because 4 < 5 - 1 is false. No
    // selection (-1) disables edit, delete, up and down.
    downButton.setEnabled(row >= 0 && row < listGrid.getRowCount() - 1);
  }

  @EventHandler
  public void methodSelection() {
    updateButtons();
  }

  @EventHandler
  public void newMethod(SelectionEvent event) {
    CustomerPaymentEditor.PaymentEditorDialog dialog = new CustomerPaymentEditor.PaymentEditorDialog(listGrid.getControl());
    // Null is passed instead of an existing id, and a null result means nothing was created.
    Long id = dialog.edit(session, null);
    if (id == null) return;

    PaymentMethod method = (PaymentMethod)session.getRecord(id);
    // add returns the position the new method took, and the new row at that position is selected.
    int row = methods.add(method);

    listGrid.setRowCount(methods.count());
    listGrid.setSelection(row, 0);
  }

  @EventHandler
  public void editMethod(org.eclipse.swt.events.SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    CustomerPaymentEditor.PaymentEditorDialog dialog = new CustomerPaymentEditor.PaymentEditorDialog(listGrid.getControl());
    Long newId = dialog.edit(session, methods.get(row).f_id);
    if (newId == null) return;
    
    // The edited method keeps its position, so only its row is redrawn.
    listGrid.invalidateRow(row);
  }

  @EventHandler
  public void deleteMethod(org.eclipse.swt.events.SelectionEvent event) {

    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    PaymentMethod method = methods.get(row);
    // Predefined methods are refused before the confirmation is asked.
    if (method.cpm_system != null) {
      MessageDialogs.showError(deleteButton, "この項目は事前定義されているので削除できません");
      return;
    }

    boolean ok = MessageDialogs.askConfirm(deleteButton.getShell(), "支払方法「"+method.cpm_name+"」を削除しますか？\n"+
      "※既に使用されている場合は削除できません");
    if (!ok) return;

    try {
      // remove returns the row to select after removal.
      row = methods.remove(row);
      listGrid.setRowCount(methods.count());
      listGrid.setSelection(row, 0);
      MessageDialogs.showInfo((Control)deleteButton, "削除しました");
    } catch (Exception ex) {
      MessageDialogs.showError(deleteButton, "削除できませんでした");
    }
  }

  @EventHandler
  public void upMethod(org.eclipse.swt.events.SelectionEvent event) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // moveUp returns the new index of the moved method, and the selection follows it.
    // updateButtons then reapplies the rules for that position, so reaching row 0 disables up.
    row = methods.moveUp(row);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
    updateButtons();
  }

  @EventHandler
  public void downMethod(org.eclipse.swt.events.SelectionEvent event) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // Works like upMethod, but moves the method one row down, and reaching the last row disables
    // down.
    row = methods.moveDown(row);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
    updateButtons();
  }

  private void saveChanges() {
    try {
      // A DbException from the save is shown to the user instead of being passed on.
      methods.save();
    } catch (DbException e) {
      MessageDialogs.showError(deleteButton, "保存できませんでした");
    }
  }

  /**
   * Wraps a new panel in a dialog whose save step calls saveChanges.
   */
  private static class PayMethodDialog extends AbstractPanelDialog<PayMethodListPanel> {

    public PayMethodDialog(Control parentControl) {
      super(parentControl, "顧客支払方法", new PayMethodListPanel());
    }

    @Override protected void saveInput() {
      panel.saveChanges();
    }
  }

  public static void open(Control parentControl, Session s) {

    // If the table lock is not granted, the dialog is not opened.
    if (!AccessChecker.lockTable(parentControl, s, PaymentMethod.class)) return;

    PayMethodDialog d = new PayMethodDialog(parentControl);
    d.open(s);
  }
}
