/*
 * Lists repair-trust records in a grid, filtered by an unreturned-only check box and by customer.
 * Buttons create, edit, preview, print, delete and mark a record as returned. Every column reads
 * its row by index from repairRecords when it is drawn, so each handler that changes the filter or
 * the collection resets the grid row count and then calls updateButtons. Edits go through
 * RepairTrustEditDialog, and the edit, delete and return actions first lock the record through
 * AccessChecker.
 */
package com.cm55.gs.swt.customer.repair;

import com.cm55.gs.bl.closing.RepairTrustRecords;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.Trace;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.customer.slip.RepairTrustReport;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RepairTrustListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(RepairTrustListPanel.class);

  @Bound
  public Button unreturnedCheck;

  private CustomerPanel2 customerPanel;

  @Bound
  public Grid listGrid;

  @Bound
  public Button editButton;

  @Bound
  public Button previewButton;

  @Bound
  public Button printButton;

  @Bound
  public Button deleteButton;

  @Bound
  public Button returnButton;

  /**
   * This is the grid's only row source. It is created in initialize, so the column callbacks and
   * handlers work only after initialize has run.
   */
  private RepairTrustRecords repairRecords;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/RepairTrustList.html");
  }

  public RepairTrustListPanel() {
    customerPanel = new CustomerPanel2();
    addChildren(customerPanel);
    // The check box fires unreturnedChecked, and the customer picker sits beside it on the same
    // options row.
    Item optionItem = new Layouts.CompositeItemBuilder(
        new LabeledItem(null, "オプション",
            new ButtonItem2("unreturnedCheck", "未返却のみ", "unreturnedChecked")
        ),
        new LabeledItem(null, "顧客", customerPanel.getPanelItem()),
        null);
    // The third argument of each ButtonItem names the handler method below that runs on click, for
    // example "deleteRecord".
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
          optionItem,
          new FieldItem("listGrid", Grid.class),
          new LabeledItem(null, "", new ActionItem(new ItemGroup(
            new Item[] {
              new ButtonItem(null,"新規", "newRecord"),
              new ButtonItem("editButton", "編集", "editRecord"),
              new ButtonItem("previewButton", "ﾌﾟﾚﾋﾞｭｰ", "previewRecord"),
              new ButtonItem("printButton", "印刷", "printRecord"),
              new ButtonItem("deleteButton", "削除", "deleteRecord"),
              new SpacerItem(null, ""),
              new ButtonItem("returnButton", "返却", "returnRecord")
            })))
      ));
  }

  @Override
  protected void initialize() {
    repairRecords = new RepairTrustRecords(session);
    // The check box starts out matching the filter state the collection already has.
    unreturnedCheck.setSelection(repairRecords.isUnreturnedOnly());
    customerPanel.addListener(CustomerPanel2.CustomerChange.class, this, "customerSelection");
    listGrid.setRowSelect(true);
    // No row data is copied into the grid. Each getText or getNumber call fetches
    // repairRecords.get(row) afresh.
    listGrid.setColumns(new Column[] {
      new Column("預かり日時","1111/11/11 11:11:11 ") {
        @Override
        protected String getText(int rowIdx) {
          return repairRecords.get(rowIdx).getTraceRecord().toDateTimeString();
        }
      },
      new NumberColumn("番号", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return repairRecords.get(row).rpt_number;
        }
      },
      new Column("担当者","＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int rowIdx) {
          return repairRecords.get(rowIdx).getTraceRecord().getStaff().getName();
        }
      },
      new Column("顧客","＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int rowIdx) {
          Customer customer = repairRecords.get(rowIdx).getCustomer();
          return (customer.cst_code + "：" + customer.getName());
        }
      },
      new Column("商品","＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int rowIdx) {
          Goods goods = repairRecords.get(rowIdx).getGoods();
          // A record with no goods shows dashes instead of a code and name.
          if (goods == null) return "--------";
          return (goods.gds_code + "：" + goods.getFullName());
        }
      },
      new Column("備考", null) {
        @Override
        protected String getText(int rowIdx) {
          return repairRecords.get(rowIdx).rpt_remarks;
        }
      },
      new Column("返却日時","1111/11/11 11:11:11 ") {
        @Override
        protected String getText(int rowIdx) {
          Trace returnTrace = repairRecords.get(rowIdx).getReturnTrace();
          // An unreturned record has no return trace, so its cell stays empty.
          if (returnTrace == null) return "";
          return returnTrace.toDateTimeString();
        }
      }
    });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "recordSelection");
    listGrid.setRowCount(repairRecords.count());
    // The count check keeps showRowAtTop from being called with -1 when the list is empty.
    if (repairRecords.count() > 0) {
      // bring the latest record into view once the grid is laid out
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          listGrid.showRowAtTop(repairRecords.count() - 1);
        }
      });
    }
    updateButtons();
  }

  /**
   * Edit, preview, print and delete need only a selected row. Return also needs rpt_return_id to
   * be null. For example, a selected row that already has a return id leaves every button enabled
   * except return.
   */
  private void updateButtons () {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    previewButton.setEnabled(row >= 0);
    printButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    RepairTrust rec = row >= 0 ? repairRecords.get(row) : null;
    returnButton.setEnabled(rec != null && rec.rpt_return_id == null);
  }

  @EventHandler
  public void unreturnedChecked(SelectionEvent e) {
    // Changing the filter changes which records exist at each index. The row count is reset and
    // the buttons are recomputed for the current selection.
    repairRecords.setUnreturnedOnly(unreturnedCheck.getSelection());
    listGrid.setRowCount(repairRecords.count());
    updateButtons();
  }

  @EventHandler
  public void customerSelection(CustomerPanel2.CustomerChange e) {
    repairRecords.setCustomer(e.customer);
    listGrid.setRowCount(repairRecords.count());
    updateButtons();
  }

  @EventHandler
  public void recordSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();
  }


  @EventHandler
  public void newRecord(SelectionEvent e) {
    // Passing null makes the dialog start a new entry. A null result means the user cancelled or
    // the save was refused.
    RepairTrust rec = new RepairTrustEditPanel.RepairTrustEditDialog(getShell()).executeWith(session, null);
    if (rec == null) return;
    // add returns the index where the new record landed, and that row is then selected.
    int row = repairRecords.add(rec);
    listGrid.setRowCount(repairRecords.count());
    listGrid.setSelection(row, 0);
    updateButtons();
  }

  @EventHandler
  public void editRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairRecords.get(row);
    // Editing stops here if the record cannot be locked.
    if (!AccessChecker.lockRecord(getShell(), rec)) return;
    rec = new RepairTrustEditPanel.RepairTrustEditDialog(getShell()).executeWith(session, rec);
    if (rec == null) return;
    rec.write(null);
    updateButtons();
  }

  @EventHandler
  public void previewRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairRecords.get(row);
    RepairTrustReport.printRepairTrust(getShell(), session, rec);
    updateButtons();
  }

  @EventHandler
  public void printRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairRecords.get(row);
    RepairTrustReport.printRepairTrustWithDialog(getShell(), session, rec, true);
    updateButtons();
  }

  @EventHandler
  public void deleteRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairRecords.get(row);
    if (!AccessChecker.lockRecord(getShell(), rec)) return;

    // The user is asked to confirm only after the lock succeeds.
    boolean yes = MessageDialogs.askConfirm(getShell(), "この記録を削除しますか？");
    if (!yes) return;
    // remove returns a row index, which becomes the new selection after the count shrinks.
    row = repairRecords.remove(row);
    listGrid.setRowCount(repairRecords.count());
    listGrid.setSelection(row, 0);
    updateButtons();
  }

  @EventHandler
  public void returnRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairRecords.get(row);
    // Records that already have a return id are skipped, matching the disabled return button.
    if (rec.rpt_return_id != null) return;
    if (!AccessChecker.lockRecord(getShell(), rec)) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "返却処理しますか？");
    if (!yes) return;
    // The id of a new write trace is stored as rpt_return_id. That value marks the record as
    // returned for both updateButtons and the return-time column.
    Transaction savept = session.setSavePoint();
    try {
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      rec.rpt_return_id = trace.f_id;
      rec.write(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
    // The collection is reset and the selection cleared. Under the unreturned-only filter, the
    // returned row may no longer sit at its old index.
    repairRecords.reset();
    listGrid.setRowCount(repairRecords.count());
    listGrid.setSelection(-1, -1);
    updateButtons();
  }

  /**
   * Hosts the list panel in its own window with a fixed title.
   */
  public static class RepairTrustListWindow extends BasePanel.AbstractPanelDialog<RepairTrustListPanel> {
    public RepairTrustListWindow(Control parent) {
      super(parent, "修理品預かり履歴", new RepairTrustListPanel());
    }
  }

}
