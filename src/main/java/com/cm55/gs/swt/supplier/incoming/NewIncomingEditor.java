/*
 * Opens the incoming window on a new incoming for one supplier, started empty from that supplier.
 * edit returns the model once the incoming has been registered, or null when cancelled.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

/**
 * 新規入荷の入力
 */
public class NewIncomingEditor extends IncomingPanel.IncomingWindow {

  public NewIncomingEditor(Control control) {
    super(control, "新規入荷", new HelpLauncher("window/buying/IncomingList.html#New"));
  }

  public UndeliveredStock edit(Session session, Supplier supplier) {
    return edit(session, new UndeliveredStock(null, session, supplier));
  }
}
