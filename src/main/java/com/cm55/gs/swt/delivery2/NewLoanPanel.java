/*
 * Builds a new-loan form in one column: a customer sub-panel, a return-date row with a change
 * button and a label, and a remarks text field. The nested factory opens it as an output dialog
 * for new lending and takes the dialog's result from createLoanRecord, so that result depends on a
 * customer being picked in the sub-panel.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.gs.db.lending.Lending;
import com.cm55.gs.db.lending.Lending.LendingMapper;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.TextItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class NewLoanPanel extends BasePanel {

  public static class NewLoanPanelFactory extends AbstractOutputDialog<NewLoanPanel, Lending> {
    public NewLoanPanelFactory(Control control) {
      super(control, "新規貸出", new NewLoanPanel());
    }

    @Override
    public Lending getOutput() {
      return panel.createLoanRecord();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(NewLoanPanel.class);

  private CustomerPanel2 customerPanel;

  /**
   * expectedLabel and remarksEdit are bound by name to the "expectedLabel" and "remarksEdit" items
   * built in the constructor, so each field name must match its item name.
   */
  @Bound
  public Label2 expectedLabel;
  
  @Bound
  public TextItem remarksEdit;
  
  public NewLoanPanel() {
    customerPanel = new CustomerPanel2();
    addChildren(customerPanel);
    
    Item controlItem = new ItemList(new Item[] {
        new LabeledItem(
            null, 
            "顧客", 
            customerPanel.getPanelItem()
            ),
        new LabeledItem(
            null, 
            "返却予定日", 
            new CompositeItemBuilder(
                new ButtonItem(null, "予定日変更", "changeExpected"),
                new LabelItem("expectedLabel", ""),
                null)
            ) });
    panelItem = new FormItem(this,
        new ColumnLayout(
            controlItem, 
            new LabeledItem(
                null, 
                "備考", 
                new FieldItem("remarksEdit", TextItem.class)),
            null));
    
  }
  
  @EventHandler
  public void changeExpected(SelectionEvent e) {
    
  }
  
  public Lending createLoanRecord() {
    // With no customer selected in the sub-panel this returns null, which becomes the dialog's
    // output.
    if (customerPanel.getSelectedCustomer() == null) return null;
    LendingMapper mapper = (LendingMapper)session.getStore(Lending.class);
    return null;
  }
}
