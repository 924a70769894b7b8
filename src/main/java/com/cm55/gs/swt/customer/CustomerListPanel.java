/*
 * Customer list screen: a SearchPanel whose task is a CustomerSearchWindow created on the given
 * parent control. The optional id goes to the SearchPanel constructor.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.swt.SearchPanel;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客一覧
 */
public class CustomerListPanel extends SearchPanel<CustomerPicker.CustomerSearchWindow> {
 
  public CustomerListPanel() {    
  }
  
  public CustomerListPanel(String id) {
    super(id);
  }

  @Override  
  protected CustomerPicker.CustomerSearchWindow createTask(Control parentControl) {    
    return new CustomerPicker.CustomerSearchWindow(parentControl);
  }
  
}
