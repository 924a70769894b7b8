/*
 * Lets the user choose one of a customer's bills as the payee. setCustomer loads the customer's
 * bills from the session's Bill store and shows the first as the default, and the select button
 * opens a menu of all of them. A manual pick is shown and dispatched as a PayToEvent, while
 * setCustomer sends no event. initialize must run before setCustomer, since it fetches the store
 * that setCustomer queries.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.swt.menu.ArrayMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class PayToSelectPanel extends BasePanel {

  protected Customer customer;
  protected Bill payTo;
  @Bound public Button selectButton;
  @Bound public Label2 selectLabel;

  protected Bill.BillStore payToStore;

  public PayToSelectPanel() {
    panelItem = new FormItem(this,
        new CompositeItemBuilder(
            new ButtonItem("selectButton", "選択", "selection"),
            new LabelItem("selectLabel", ""),
            null
            ));
  }

  @Override
  protected void initialize() {
    // The button stays disabled until setCustomer receives a non-null customer.
    selectButton.setEnabled(false);

    payToStore = (Bill.BillStore)session.getRelated(Bill.class);
  }


  private final void reset() {

  }

  public void setCustomer(Customer newCustomer) {

    // Passing the same customer object again returns early, so a payee chosen by hand is not reset
    // to the first bill.
    if (customer == newCustomer) return;

    customer = newCustomer;

    selectButton.setEnabled(newCustomer != null);

    Bill[] recs = null;
    if (newCustomer != null) {
      recs = payToStore.findByCustomerId(newCustomer.f_id);
    }

    // A null customer or one with no bills clears both the payee and the label; otherwise the
    // first bill found becomes the payee.
    if (newCustomer == null || recs.length == 0) {
      payTo = null;
      selectLabel.setText("");
    } else {
      payTo = recs[0];
      selectLabel.setText(payTo.toString());
    }

  }
  public Customer getCustomer() {
    return customer;
  }

  /**
   * Bills are queried again on every open, so the menu reflects the current store; the assert
   * relies on the button being enabled only while a customer is set.
   */
  @EventHandler
  public void selection(SelectionEvent event) {
    assert(customer!=null);

    Bill[] recs = payToStore.findByCustomerId(customer.f_id);
    // With no bills the label array stays empty and the converter is skipped, so the menu gets two
    // empty arrays of equal length.
    String [] strings = new String[0];
    if (recs.length > 0) strings = new Converter<Bill, String>(String.class) {
      @Override
      public String convert(Bill rec) {
        return rec.toString();
      }
    }.toTypedArray(recs);

    new ArrayMenu<Bill>(getShell(), recs, strings).show(selectButton, SWT.BOTTOM,
        new SelectionCallback<Bill> () {
          @Override
          public void accept(Bill payTo) {
            setPayTo(payTo);
          }
        });
  }

  private void setPayTo(Bill newPayTo) {
    if (newPayTo == null) return;
    payTo = newPayTo;
    selectLabel.setText(payTo.toString());
    dispatch(new PayToEvent());
  }

  public Bill getPayTo() {
    return payTo;
  }

  public class PayToEvent {
    /**
     * Like CauseEvent, this copies the panel's payee when the event is built.
     */
    public Bill payTo = PayToSelectPanel.this.payTo;

    private PayToEvent() {
    }
  }
}
