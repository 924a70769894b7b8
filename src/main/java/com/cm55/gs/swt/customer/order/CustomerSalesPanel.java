/*
 * Lets the user pick a customer and a sales category in one form and returns the pair as a
 * SalesSelection. The constructor adds a CustomerPanel2 and a CustomerPicker as child panels and
 * lays them out in one row. initialize then preselects the sales category remembered in a
 * persisted Setting, and getSelection writes the chosen category back into that Setting. The
 * nested Dialog wraps the panel: it passes an optional starting customer in through setInput and
 * reads the result out through getOutput.
 */
package com.cm55.gs.swt.customer.order;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.gs.bl.closing.trade.SalesSelection;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.bargain.CustomerPicker;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.widgets.Control;

/**
 * Choosing the customer and the sales category.
 */
public class CustomerSalesPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CustomerSalesPanel.class);

  private CustomerPanel2 customerPanel;
  
  private CustomerPicker orderTypePanel;
  
  public CustomerSalesPanel() {

    // Each child is registered and assigned to its field in the same expression, so both fields
    // are set before their getPanelItem results are used in the layout below.
    addChildren(customerPanel = new CustomerPanel2(null));
    addChildren(orderTypePanel = new CustomerPicker(false, null, CustomerPicker.CustomerKind.ORDER));
    
    panelItem = new FormItem(this, 
      new LabeledItem(
        null,
        "",
        new RowItems(
          new LabelItem(null, "顧客："), customerPanel.getPanelItem(),
          new LabelItem(null, "販売区分："), orderTypePanel.getPanelItem()
        )
      )
    );
  }  
  
  @Persistent public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long salesCategoryDefaultId;
    public Long orderCategoryDefaultId;
  }
  
  private Setting setting;
  
  
  @Override protected void initialize() {
    // The Setting is loaded from the session each time the panel initializes, and a category is
    // preselected only when the stored id resolves to a SalesCategory.
    setting = SettingsStore.getByClass(session, Setting.class);
    SalesCategory salesCategory = (SalesCategory) session.getById(setting.salesCategoryDefaultId);
    if (salesCategory != null) orderTypePanel.setSalesCategory(salesCategory);
  }
  
  public void setCustomer(Customer customer) {
    if (customer != null) customerPanel.setSelectedCustomer(customer);
  }
  
  public SalesSelection getSelection() {
    Customer customer = customerPanel.getSelectedCustomer();
    SalesCategory salesCategory = orderTypePanel.getSalesCategory();
    // Both parts are required; if either is missing the user is warned, null is returned, and the
    // stored default is left unchanged.
    if (customer == null || salesCategory == null) {
      MessageDialogs.showWarning(getShell(), "顧客、販売区分が選択されていません");
      return null;
    }  
    // Storing the id here makes the next initialize preselect the category the user just chose.
    setting.salesCategoryDefaultId = salesCategory.f_id;
    SettingsStore.putObject(session, setting);
    return new SalesSelection(customer, salesCategory);
  }
  
  public static class Dialog extends AbstractInputDialog<CustomerSalesPanel, Customer, SalesSelection> {
    public Dialog(Control parent) {
      super(parent, "顧客・販売/受注区分", new CustomerSalesPanel());
      setWidth(400);
    }
    
    @Override protected void setInput(Customer customer) {
      panel.setCustomer(customer);
    }
    
    @Override protected SalesSelection getOutput() {
      return panel.getSelection();
    }
  }
}
