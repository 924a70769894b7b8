/*
 * Customer selection menu, filled by ItemMenu.populate from the session's Customer store cast to
 * NamedRecord.Store, with false as the last argument.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.NamedRecord;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

/**
 * 得意先メニュー
 */
public class CustomerMenu extends ItemMenu<Customer> {

  public CustomerMenu(Shell shell, Session session) {
    super(shell);
    populate(session, (NamedRecord.Store)session.getRelated(Customer.class), false);
  }
}
