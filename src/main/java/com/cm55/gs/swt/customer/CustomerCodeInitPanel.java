/*
 * Lets the user set the starting value for newly issued customer codes. On confirm,
 * applyInitialValue rejects values below 1, asks the customer store to issue the next code from
 * the requested value, and reports success only when the store returns exactly that value. The
 * dialog's output is TRUE on success and null otherwise.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class CustomerCodeInitPanel extends BasePanel {

  public static class CustomerCodeInitDialog
      extends BasePanel.AbstractOutputDialog<CustomerCodeInitPanel, Boolean> {

    public CustomerCodeInitDialog(Control parent) {
      super(parent, "商品コード初期値設定", new CustomerCodeInitPanel());
      // Sizes the shell to the form's preferred size once the panel has been built.
      getShell().pack();

    }

    @Override
    protected Boolean getOutput() {
      return panel.applyInitialValue();
    }

  }

  private final static Logger logger = LoggerFactory.getLogger(CustomerCodeInitPanel.class);

  @Bound
  public IntegerField valueEdit;

  /* (非 Javadoc)
   * @see com.cm55.gs.swt.base.BasePanel#getHelp()
   */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/CustomerCodeInit.html");
  }

  public CustomerCodeInitPanel() {
    
    panelItem = new FormItem(
      this,
      new LabeledItem(
        null, 
        "顧客コードの初期値を決めてください",
        new FieldItem("valueEdit", IntegerField.class)
      )
    );
    
  }
  
  /**
   * Example: entering 500 when the store returns 500 shows the info message and yields TRUE. If
   * the store returns 812 instead, the error message names 812 and null is returned.
   */
  public Boolean applyInitialValue() {
    int requested = valueEdit.getInt();
    // Zero and negative values are refused before the store is touched.
    if (requested < 1) {
      MessageDialogs.showError(getShell(), "初期値は１以上でなければいけません");
      return null;
    }
    CustomerStore customerStore = session.getRelated(Customer.class);
    int setValue = customerStore.issueNextCode(requested);
    if (setValue == requested) {
      MessageDialogs.showInfo((Control) getShell(), requested + " に設定されました。");
      return Boolean.TRUE;
    }
    MessageDialogs.showError(getShell(), "設定できません。次の値は " + setValue + " です");
    return null;
  }
  
}
