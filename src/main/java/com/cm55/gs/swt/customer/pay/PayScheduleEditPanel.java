/*
 * Edits one pay schedule entry: cause, supplier, a signed amount and a scheduled date. setInput
 * fills the child panels and fields from a record; with null it only clears the held record, so
 * the next saveSchedule creates a new one. saveSchedule checks that all four values are set,
 * copies them into the record and writes it. The date is held in scheduledDate, and dateLabel only
 * displays it.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SelectedSupplierHolder;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class PayScheduleEditPanel extends BasePanel {

  public static class PayScheduleDialog
    extends BaseEditorDialog<PayScheduleEditPanel, PaySchedule> {

    public PayScheduleDialog(Control parentControl) {
      super(parentControl, "支払予定", new PayScheduleEditPanel());
      // Sets skipBounds and packs the dialog to a minimum width of 400.
      skipBounds = true;
      packWithMinWidth(400);
    }

    @Override
    protected void setInput(PaySchedule item) {
      panel.setInput(item);
    }
    @Override
    protected PaySchedule getOutput() {
      return panel.saveSchedule();
    }
  }

  private final static Logger logger = LoggerFactory.getLogger(PayScheduleEditPanel.class);


  private PaySchedule schedule;
  private CauseSelectPanel causeSelector;
  private SupplierSelectPanel supplierSelector;
  @Bound public IntegerField amountEdit;
  /**
   * Chosen date, kept apart from its label; it stays null until a record is loaded or the picker
   * returns a date, and saveSchedule refuses a null date.
   */
  private EDate scheduledDate;
  @Bound public Label2 dateLabel;


  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/pay/PaySchedule.html#Edit");
  }


  public PayScheduleEditPanel() {
    addChildren(causeSelector = new CauseSelectPanel());
    addChildren(supplierSelector = new SupplierSelectPanel(false));

    panelItem =
        new FormItem(this,
        new ItemList(
            new LabeledItem(null, "要因", causeSelector.getPanelItem()),
            new LabeledItem(null, "仕入先", supplierSelector.getPanelItem()),
            new LabeledItem(null, "金額（負値も入力可能）", new FieldItem("amountEdit", IntegerField.class)),
            new LabeledItem(null, "支払予定日",
                new CompositeItemBuilder (
                    new ButtonItem(null, "選択", "dateSelection"),
                    new LabelItem("dateLabel", ""),
                    null
               )
            )
          )
        );
  }

  @Override
  protected void initialize() {
    // Negative amounts are accepted, for example -300, but saveSchedule still rejects zero.
    amountEdit.setAllowNegative(true);
    supplierSelector.addListener(SelectedSupplierHolder.class, this, "supplierSelection");
  }

  @EventHandler
  public void setInput(PaySchedule record) {
    // A null record leaves every widget as it was and only drops the held record.
    this.schedule = record;
    if (record != null) {
      causeSelector.setCause(record.getCause());
      // The supplier is reached through the record's customer, matching how saveSchedule stores
      // the customer id taken from the chosen supplier.
      supplierSelector.setSupplier(record.getCustomer().getSupplier());
      amountEdit.setInt(record.psc_pay_amount.toInteger());
      scheduledDate = record.psc_scheduled_date;
      dateLabel.setText(scheduledDate.toString());
    }
  }

  @EventHandler
  public void supplierSelection(SelectedSupplierHolder event) {

  }

  @EventHandler
  public void dateSelection(SelectionEvent event) {
    EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    // A cancelled picker leaves the held date and label unchanged.
    if (date == null) return;
    scheduledDate = date;
    dateLabel.setText(date.toString());
  }


  public PaySchedule saveSchedule() {
    PayCause cause = causeSelector.getCause();
    Supplier supplier = supplierSelector.getSupplier();
    int amount = amountEdit.getInt();

    // Any unset value, or an amount of exactly 0, shows one warning and returns null with nothing
    // written; an amount of -300 with the other three set passes this check.
    if (cause == null || supplier == null || amount == 0 || scheduledDate == null) {
      MessageDialogs.showWarning(getShell(), "未設定項目があります");
      return null;
    }

    // A new record is created from the store only when none was loaded; otherwise the loaded
    // record is overwritten in place.
    if (schedule == null) {
      PaySchedule.PayScheduleStore store = (PaySchedule.PayScheduleStore)session.getRelated(PaySchedule.class);
      schedule = store.newRecord();
    }

    schedule.psc_pay_cause_id = cause.f_id;
    // The schedule stores the supplier's customer id, not a supplier id.
    schedule.psc_customer_id = supplier.getCustomer().f_id;
    schedule.psc_pay_amount = new GsMoney(amount);
    schedule.psc_scheduled_date = scheduledDate;
    schedule.write(null);

    return schedule;
  }
}
