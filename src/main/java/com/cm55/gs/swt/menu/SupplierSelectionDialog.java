/*
 * SelectionDialog2 for picking a Supplier. Its menu is a SupplierMenu built from the session given
 * to showDialog instead of through setMenuCreator.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

public class SupplierSelectionDialog extends SelectionDialog2<Supplier> {

  public SupplierSelectionDialog(Control ctrl, String title, String label, String message) {
    super(ctrl, title, label, message);
  }

  @Override
  public Supplier showDialog(Session session) {
    // The menu is set before restoreBounds so that it already exists when select runs.
    this.selectMenu = new SupplierMenu(getShell(), session);
    restoreBounds(session);
    if (result == null) return null;
    return result;
  }

}
