/*
 * A picker dialog for customer records that labels each entry as the customer code and name joined
 * by a full-width colon. The caller's title and editor panel go to the base picker along with
 * Customer as the record type.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.panel.AbstractEditor;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客レコード用のダイアログ。項目は顧客コードと名前で表示する。
 *
 *
 */
public class CustomerPicker2 extends AbstractEditor.PickerDialog<Customer>
{

  protected CustomerPicker2(Control parentControl, String title, AbstractEditor<Customer> panel) {
    super(parentControl, title, Customer.class, panel);
  }

  @Override protected String formatLabel(Customer p) {
    return p.cst_code + "：" + p.getName();
  }

}
