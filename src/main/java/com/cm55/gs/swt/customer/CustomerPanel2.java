/*
 * Customer filter panel: an optional "all customers" check, plus a button that opens the customer
 * picker dialog and shows the chosen name in a label. The selection lives in selectedCustomer.
 * setSelectedCustomer updates the label and the check together and dispatches a CustomerChange, so
 * listeners hear of every change, including a return to null, which means all customers.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 「全顧客」チェックと顧客指定ボタンを持つパネル
 */
public class CustomerPanel2 extends BasePanel {

  @Bound
  public Button noneCheck;
  @Bound
  public Label customerNameLabel;
  @Bound
  public Button searchCustomerButton;

  private Customer selectedCustomer;

  public CustomerPanel2() {
    // Default uses 全顧客 as the check's caption.
    this("全顧客");
  }

  public CustomerPanel2(String none) {
    // Passing null leaves out the check, so noneCheck stays null and every use of it is guarded.
    Item noneItem = null;
    if (none != null) {
      noneItem = new ButtonItem2("noneCheck", none, "nonChecked");
    }

    // The name label starts as a run of ideographic spaces rather than empty text.
    Item customerPanel = new Layouts.CompositeItemBuilder(
      noneItem,
      // SearchButton
      new RowItems(
        new ButtonItem("searchCustomerButton", "顧客指定", "searchCustomer"),
        new SpacerItem("customerNameLabel",
            "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000")),
        null);

    panelItem = new FormItem(this , customerPanel);
  }

  /**
   * 選択された顧客を取得する。
   * @return 顧客
   */
  public Customer getSelectedCustomer() {
    return selectedCustomer;
  }

  /**
   * 顧客を選択する。
   */
  public void setSelectedCustomer(Customer newSelectedCustomer) {
    // The same instance counts as no change, so no label update and no event; a different but
    // equal record is handled as a new selection.
    if (selectedCustomer == newSelectedCustomer) return;
    selectedCustomer = newSelectedCustomer;
    if (selectedCustomer != null) {

      // The name shown comes from CustomerInfo looked up by id, not from the record itself.
      CustomerInfo info = CustomerInfo.find(session, newSelectedCustomer.f_id);
      customerNameLabel.setText(""+info.name);
    } else {
      customerNameLabel.setText("");
    }
    // Keeps the check in step with the selection: checked exactly when no customer is selected.
    if (noneCheck != null) noneCheck.setSelection(selectedCustomer == null);
    changed();
  }

  @Override
  protected void initialize() {
    // Starts checked, matching the initial null selection.
    if (noneCheck != null) noneCheck.setSelection(true);
  }

  @EventHandler
  public void searchCustomer(SelectionEvent e) {
    Customer.CustomerStore customerStore = session.getRelated(Customer.class);
    // Missing customers are created on every search click, before the dialog opens.
    customerStore.createMissingCustomers();

    Customer customer = openCustomerSearch(searchCustomerButton);
    // Cancelling the dialog keeps the current selection.
    if (customer == null) return; // 選択されなかったとき
    setSelectedCustomer(customer);
  }

  /**
   * 「全顧客」チェック
   */
  @EventHandler
  public void nonChecked(SelectionEvent e) {
    // The box is forced checked even when the click unchecked it; choosing a customer is the only
    // way it becomes unchecked.
    if (noneCheck != null) noneCheck.setSelection(true);
    setSelectedCustomer(null);
  }

  /**
   * Subclasses can override this to open a different search dialog.
   */
  protected Customer openCustomerSearch(Control parentControl) {
    return new CustomerPicker.CustomerPickerDialog(parentControl).execute(session);
  }

  protected void changed() {
    dispatch(new CustomerChange(selectedCustomer));
  }

  /**
   * 選択顧客の変更を通知するイベント
   *
   */
  public static class CustomerChange {
    public final Customer customer;
    /**
     * Private constructor: only this panel creates these events.
     */
    private CustomerChange(Customer customer) {
      this.customer = customer;
    }
  }
}
