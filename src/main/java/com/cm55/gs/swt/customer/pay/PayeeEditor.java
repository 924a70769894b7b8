/*
 * Shows a customer's name and embeds a PayToPanel for choosing that customer's payee.
 * PayeeDialog.open stores the customer in the panel before calling loadContent. initialize reads
 * that field, so it must be set before initialize runs.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class PayeeEditor extends BasePanel
{

  private final static Logger logger = LoggerFactory.getLogger(PayeeEditor.class);

  private Customer customer;
  @Bound public Label customerLabel;

  private PayToPanel payeeSelector;

  public PayeeEditor()
  {
    // The child panel is registered, and its own panel item is placed in this layout under 支払先.
    addChildren(payeeSelector = new PayToPanel());
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new LabeledItem(null, "対象",
          new SpacerItem("customerLabel", "")
        ),
        new LabeledItem(null, "支払先",
          payeeSelector.getPanelItem()
        ),
        null
      )
    );
  }

  @Override
  protected void initialize()
  {
    // 対象名称を表示
    customerLabel.setText(customer.getName());
    // Hands the same customer to the child panel so it edits that customer's payee.
    payeeSelector.setCustomer(customer);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // ダイアログ起動
  ///////////////////////////////////////////////////////////////////////////////

  public static class PayeeDialog extends AbstractPanelDialog<PayeeEditor> {
    public PayeeDialog(Control parentControl)
    {
      super(parentControl, "支払先編集", new PayeeEditor());
    }

    public void open(Session tm, Customer customer)
    {
      // Must come before loadContent, because initialize dereferences customer.
      panel.customer = customer;
      super.loadContent(tm);
    }
  }
}
