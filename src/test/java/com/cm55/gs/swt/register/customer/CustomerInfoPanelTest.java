/*
 * The register's customer line (CustomerInfoPanel), on a database made as the standalone start
 * makes it: a new customer gets the built-in rank 通常, and the rank label shows that name.
 */
package com.cm55.gs.swt.register.customer;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class CustomerInfoPanelTest {

  @Test
  public void rankLabelShowsTheCustomersRank() throws Exception {
    // Each run creates its own standalone database and closes it in finally, after the session is
    // closed.
    TestDatabases.createStandalone("customer-info");
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      Person person = ((Person.PersonStore) session.getStore(Person.class)).newRecord();
      person.psn_name = "山田太郎";
      person.write(null);
      // The customer record is taken from the written person before the commit, and its f_id is
      // later handed to the panel.
      Customer customer = person.getCustomerRecord();
      assertNull(session.commit(null));

      CustomerInfoPanel panel = new CustomerInfoPanel();
      BasePanel.AbstractPanelDialog<CustomerInfoPanel> frame =
        new BasePanel.AbstractPanelDialog<CustomerInfoPanel>(shell, "顧客", panel) {};
      // A one-element array lets the UI callback hand the label text back to the test thread.
      String[] seen = new String[1];
      // asyncExec runs once the dialog's event loop is dispatching; it loads the customer, reads
      // the rank label and closes the dialog, and the assertion after frame.open relies on open
      // returning only once the dialog has closed.
      display.asyncExec(() -> {
        panel.setCustomerId(customer.f_id);
        seen[0] = panel.rankLabel.getText();
        frame.close();
      });
      frame.open(session);
      assertEquals("通常", seen[0]);
    } finally {
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }
}
