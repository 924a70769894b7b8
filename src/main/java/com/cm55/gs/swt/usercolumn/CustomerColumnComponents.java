/*
 * Customer versions of the read-only and editable value grids, plus a customer picker panel titled
 * "ユーザ列".
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class CustomerColumnComponents {

  private static final Logger log = LoggerFactory.getLogger(CustomerColumnComponents.class);

  public static class CustomerReadOnlyGrid extends ColumnValueGrid.ReadOnlyGrid<Customer> {
    public CustomerReadOnlyGrid() {
      super(Customer.class);
    }
  }

  public static class CustomerEditableGrid extends ColumnValueGrid.EditableGrid<Customer> {
    public CustomerEditableGrid() {
      super(Customer.class);
    }
  }

  public static class CustomerColumnPanel extends CustomerPicker2 implements BaseDialog.ParamDialog {
    public CustomerColumnPanel(Control parent) {
      // The picker embeds a read-only grid, so the customer's column values can be viewed there
      // but not edited.
      super(parent, "ユーザ列", new CustomerReadOnlyGrid());
    }

  }

}
