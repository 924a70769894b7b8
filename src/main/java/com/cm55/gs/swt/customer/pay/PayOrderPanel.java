/*
 * Builds a payment order for one pay method. The header shows the method, a payee (supplier)
 * chooser, a source bank chooser and a pay date, and the grid lists schedule slots held by a
 * PayTableEditor, which the user switches on and off. loadMethod must run before any handler
 * fires, because it creates the PayTableEditor that every grid column, listener and createPayOrder
 * reads. Picking a supplier feeds its customer into that editor, which refills the grid, the fee
 * field and the fee-bearing checkbox. Fee edits, checkbox changes and slot toggles write back to
 * the editor and refresh the total text, and createPayOrder validates, confirms, locks and saves.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit.TextChangedEvent;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.closing.PayTableEditor;
import com.cm55.gs.bl.closing.PayTableEditor.SlotSelection;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.bank.BankSelectionPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SelectedSupplierHolder;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PayOrderPanel extends BasePanel {

  /**
   * Dialog titled for pay-order creation around a fresh PayOrderPanel; it takes a PayMethod as
   * input and returns a PayTable as output, passing both through panel.
   */
  public static class PayOrderPanelDialog
    extends AbstractInputDialog<PayOrderPanel, PayMethod, PayTable>{
    public PayOrderPanelDialog(Control parentControl) {
      super(parentControl, "支払指示書作成", new PayOrderPanel());
    }
    @Override
    public void setInput(PayMethod input) {
      panel.loadMethod(input);
    }
    @Override
    public PayTable getOutput() {
      return panel.createPayOrder();
    }
  }

  private final static Logger logger = LoggerFactory.getLogger(PayOrderPanel.class);


  @Bound public Label2 methodLabel;
  private SupplierSelectPanel supplierSelector;
  private BankSelectionPanel sourceBankSelector;
  @Bound public Label2 dateLabel;
  @Bound public Grid schedGrid;
  @Bound public IntegerField trFeeEdit;
  @Bound public Button incurCheck;
  @Bound public Label2 totalLabel;


  /**
   * Holds the method, customer, slots, date, fee and source bank for the order being built; it
   * stays null until loadMethod runs, so every column and handler below depends on that call
   * coming first.
   */
  private PayTableEditor payOrder;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/pay/PayTableList.html#NewSingle");
  }

  public PayOrderPanel() {
    addChildren(supplierSelector = new SupplierSelectPanel(false));
    addChildren(sourceBankSelector = new BankSelectionPanel());

    Item headItem = new ItemList(
      new ItemGroup(
        new LabeledItem(null, "支払方法", new LabelItem("methodLabel", "")),
        new LabeledItem(null, "支払先", supplierSelector.getPanelItem())
      ),
      new ItemGroup(
        new LabeledItem(null, "自社口座", sourceBankSelector.getPanelItem()),
        new LabeledItem(null, "支払日",
          new CompositeItemBuilder(
            new ButtonItem(null, "選択", "selectDate"),
            new LabelItem("dateLabel", ""),
            null
          )
        )
      )
    );

    // Below the header sit the slot grid and a bottom row: the fee field and the fee-bearing
    // checkbox (routed by name to incurChanged) on one side, and the total label on the other.
    panelItem =
        new FormItem(this,
        new ColumnLayout(
          headItem,
          new FieldItem("schedGrid", Grid.class),
          new CompositeItemBuilder(
              new ItemGroup(
              new CompositeItemBuilder(
              new LabelItem(null, "手数料"),
              new FieldItem("trFeeEdit", IntegerField.class),
              null
            ),
            new ButtonItem2("incurCheck", "手数料自社負担", "incurChanged")
          ),
          new LabelItem("totalLabel", ""),
          null
        )
      )
    );
  }

  @Override
  protected void initialize() {
    // Supplier picks arrive as SelectedSupplierHolder events, routed by method name to
    // supplierSelection.
    supplierSelector.addListener(SelectedSupplierHolder.class,  this, "supplierSelection");

    schedGrid.setRowSelect(true);
    // Each column reads its row straight from payOrder by index, so the grid's row count must come
    // from payOrder.size(), as supplierSelection sets it, or rows past the slot list would be
    // asked for.
    schedGrid.setColumns(new Column [] {
      new Column("要因", null) {
        @Override
        protected String getText(int row) {
          return payOrder.getSlot(row).getSchedule().getCause().pyc_name;
        }
      },
      new RightTextColumn("金額", "01234567890123") {
        @Override
        protected String getText(int row) {
          return payOrder.getSlot(row).getSchedule().psc_pay_amount.toString();
        }
      },
      new TextColumn("選択", "選択　") {

        @Override
        protected String getText(int row) {
          return payOrder.getSlot(row).getSelection() ? "○" : "";
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          // A click flips that slot's selection, repaints only that row and rebuilds the total
          // text, so a row showing "○" turns blank and the total is recomputed without the slot.
          SlotSelection slot = payOrder.getSlot(row);
          slot.setSelection(!slot.getSelection());
          invalidateRow(row);
          showTotal();
        }

      }
    });

    trFeeEdit.addListener(TextChangedEvent.class, this, "trFeeChanged");

    totalLabel.setAlignment(SWT.RIGHT);
  }


  /**
   * Replaces the editor with a fresh one for this method, dropping any earlier customer, slots,
   * date or fee; the label joins name, description and standard fee, and the source bank chooser
   * is enabled only when the method requires a source bank.
   */
  protected void loadMethod(PayMethod method) {
    payOrder = new PayTableEditor(method);
    methodLabel.setText(
      method.pmd_name + "　" + method.pmd_desc + "　"
      + "標準手数料：" + method.pmd_std_tr_fee
    );
    dateLabel.setText(payOrder.getDate().toString());
    sourceBankSelector.setEnabled(method.pmd_needs_source_bank);
  }

  @EventHandler
  public void supplierSelection(SelectedSupplierHolder event) {
    if (logger.isTraceEnabled()) logger.trace("supplierSelection " + event);
    Customer customer = event.supplier.getCustomer();

    // The first payee must use this pay method; otherwise let the user edit payees, and drop the supplier if still unmatched
    Bill[] payTos = customer.getBills();
    if (payTos.length < 1 || payTos[0].getPayMethod() != payOrder.getMethod()) {
      // The payee dialog may change the customer's bills, so they are read again after it closes
      // and checked against the method a second time.
      new PayeeEditor.PayeeDialog(getShell()).open(session,  customer);
      payTos = customer.getBills();
      if (payTos.length < 1 || payTos[0].getPayMethod() != payOrder.getMethod()) {
        // Clearing the chooser and passing a null customer to the editor leaves the grid with
        // whatever slot count the editor then reports.
        supplierSelector.setSupplier(null);
        customer = null;
      }
    }

    payOrder.setCustomer(customer);
    // The fee and the fee-bearing flag are read back from the editor after the customer is set, so
    // the widgets show the values the editor settled on for that customer.
    trFeeEdit.setInt(payOrder.getTransferFee().toInteger());
    incurCheck.setSelection(payOrder.isIncurTransferFee());

    // The row count is reset before redraw so the grid matches the new slot list.
    schedGrid.setRowCount(payOrder.size());
    schedGrid.redraw();

    showTotal();
  }



  @EventHandler
  public void selectDate(SelectionEvent event) {
    EDate newDate = DatePicker.pickDate(getShell(),
      DatePicker.Range.DONTCARE);
    // A cancelled picker returns null and leaves the order date unchanged.
    if (newDate == null) return;
    payOrder.setDate(newDate);
    dateLabel.setText(newDate.toString());
    showTotal();
  }

  protected void showTotal() {
    totalLabel.setText(payOrder.describe());
  }

  @EventHandler
  public void trFeeChanged(TextChangedEvent event) {
    // This runs on every text change, so the editor and the total follow the fee as it is typed.
    payOrder.setTransferFee(new GsMoney(trFeeEdit.getInt()));
    showTotal();
  }

  @EventHandler
  public void incurChanged(SelectionEvent event) {
    payOrder.setIncurTransferFee(incurCheck.getSelection());
    showTotal();
  }

  /**
   * The source bank is copied into the editor first so that validation sees it; the steps then run
   * in order (validate, confirm, lock the selected record ids, save), and null is returned if
   * validation fails, the user declines or the lock is refused.
   */
  protected PayTable createPayOrder() {

    payOrder.setSourceBank(sourceBankSelector.getSelectedBank());
    String error = payOrder.validationError();
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return null;
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), "支払指示書を書込みます");
    if (!yes) return null;

    if (!AccessChecker.lockRecordIds(getShell(), session, payOrder.selectedIds()))return null;

    return payOrder.save(getShell());

  }

}
