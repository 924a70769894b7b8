/*
 * Operations on one customer of a class-tree list (ListView.addAction): detailAction shows the
 * customer's basic information read-only, editAction opens the customer editor.
 */
package com.cm55.gs.swt.customer.action;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.customer.CustomerEditor;
import com.cm55.gs.swt.customer.CustomerSelector;

import org.eclipse.swt.widgets.Shell;

/**
 * 顧客一つに対する操作
 */
public abstract class CustomerAction extends ListView.ItemAction {

  protected CustomerAction(String label) {
    super(label);
  }

  /**
   * Turns the list row's id into a Customer through the customer store. When getRecord gives null
   * for that id, no dialog opens.
   */
  @Override
  protected void perform(Shell shell, Session session, Long id) {
    Customer.CustomerStore store = session.getStore(Customer.class);
    Customer customer = store.getRecord(id);
    if (customer == null) return;
    perform(shell, session, customer);
  }

  /**
   * Subclasses receive only a customer that the store actually returned, never null.
   */
  protected abstract void perform(Shell shell, Session session, Customer customer);

  /** 顧客詳細 */
  public static CustomerAction detailAction() {
    return new CustomerAction("顧客詳細") {
      @Override
      protected void perform(Shell shell, Session session, Customer customer) {
        // Shows the customer in the basic-information dialog.
        new CustomerEditor.CustomerBasicDialog(shell).open(session, customer);
      }
    };
  }

  /** 顧客編集 */
  public static CustomerAction editAction() {
    return new CustomerAction("顧客編集") {
      @Override
      protected void perform(Shell shell, Session session, Customer customer) {
        // Hands the loaded customer to CustomerSelector to open the full editor.
        CustomerSelector.openCustomerEditor(shell, session, customer, true);
      }
    };
  }
}
