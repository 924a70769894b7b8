/*
 * Edits one individual customer contact: its customer, its contact kind and a memo, with the
 * contact number shown as a right-aligned label. loadInput must run before save. With an existing
 * contact it fills the fields from that record; with none it preselects the given customer and
 * takes the next sequence number from the store. save checks the inputs, creates the record on its
 * first save, copies the fields into it and writes it. If the write fails, it restores the
 * previous field values. The factory maps the dialog's input to loadInput and its output to save.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.MultiLineText;
import com.cm55.grid.HorizontalLayout;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class IndivContactEditor extends BasePanel {

  /**
   * The input pair holds the contact to edit, or null for a new one, and the customer to preselect
   * when the contact is new.
   */
  public static class IndivContactEditorFactory extends AbstractInputDialog<IndivContactEditor,Pair<CustomerContact,Customer>,CustomerContact> {

    public IndivContactEditorFactory(Control control) {
      super(control, "個別コンタクト", new IndivContactEditor());
    }

    @Override
    protected void setInput(Pair<CustomerContact, Customer> value) {
      panel.loadInput(value);
    }

    @Override
    protected CustomerContact getOutput() {
      return panel.save();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(IndivContactEditor.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/IndivContact.html");
  }

  public IndivContactEditor() {
    // The children are created before the layout because their panel items are placed inside it.
    addChildren(customerPanel = new CustomerPanel2(null));
    addChildren(contactKindSelector = new ContactKindSelector(false));
    panelItem = new FormItem(this,
      new ColumnLayout(
        new HorizontalLayout(new Item[] {
          new LabeledItem(null, "番号", new LabelItem("numberLabel", "")),
          new LabeledItem(null, "顧客", customerPanel.getPanelItem()),
          contactKindSelector.getPanelItem()
        }, new int[] { 20, 40, 40 }),
        new LabeledItem(null, "メモ", new FieldItem("memoArea", MultiLineText.class)),
        null
        )
    );
  }

  @Bound
  public Label2 numberLabel;
  private CustomerPanel2 customerPanel;
  private ContactKindSelector contactKindSelector;
  @Bound
  public MultiLineText memoArea;


  @Override
  protected void initialize() {
    numberLabel.setAlignment(SWT.RIGHT);
  }

  private CustomerContact contact;
  /**
   * The number shown in the label. For a new contact it is stored into the record only when save
   * creates it.
   */
  private int number;

  public void loadInput(Pair<CustomerContact,Customer> value) {
    contact = value.first;
    if (contact != null) {
      // These assertions run only when assertions are enabled. An edited contact must have no
      // cct_contact_set_id, and must have a customer, a kind and a non-zero number.
      assert contact.cct_contact_set_id == null;
      assert contact.cct_customer_id != null;
      assert contact.cct_contact_kind_id != null;
      assert contact.cct_number != null && contact.cct_number != 0;

      customerPanel.setSelectedCustomer(contact.getCustomer());
      contactKindSelector.setValue(contact.getContactKind());
      memoArea.setText(contact.cct_memo);
      number = contact.cct_number;
    } else {
      CustomerContact.Store store = session.getStore(CustomerContact.class);
      customerPanel.setSelectedCustomer(value.second);
      number = store.nextSequence();
    }
    numberLabel.setText("" + number);
  }

  public CustomerContact save() {
    // Both checks happen before anything is created or written, so a failed check leaves the
    // contact field untouched.
    if (customerPanel.getSelectedCustomer() == null) {
      MessageDialogs.showInfo(getShell(), "顧客を指定してください");
      return null;
    }

    if (contactKindSelector.getValue() == null) {
      MessageDialogs.showInfo(getShell(), "顧客コンタクト区分を指定してください");
      return null;
    }

    // A record is created only when none is held. After a failed write, the same new record stays
    // in contact and is reused on the next save, keeping its trace id and number.
    if (contact == null) {
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      CustomerContact.Store store = session.getStore(CustomerContact.class);
      contact = store.create();
      contact.cct_trace_id = trace.f_id;
      contact.cct_number = number;
    }

    // Snapshot of the fields about to be overwritten, so that a failed write leaves the record as
    // it was before this save.
    Long oldCustomerId = contact.cct_customer_id, oldKindId = contact.cct_contact_kind_id;
    String oldMemo = contact.cct_memo;
    contact.cct_customer_id = customerPanel.getSelectedCustomer().f_id;
    contact.cct_contact_kind_id = contactKindSelector.getValue().f_id;
    contact.cct_memo = memoArea.getText();
    try {
      contact.write(null);
    } catch (DbException ex) {
      contact.cct_customer_id = oldCustomerId;
      contact.cct_contact_kind_id = oldKindId;
      contact.cct_memo = oldMemo;
      MessageDialogs.showInfo(getShell(), "エラーが発生しました：" + ex.getMessage());
      return null;
    }
    // On success the same object is returned. For an edit, this is the record the caller passed in
    // through the input pair.
    return contact;
  }
}
