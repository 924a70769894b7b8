/*
 * Supplier menu that rebuilds itself from the session's SupplierStore group tree each time the
 * store fires Event2, registering recreate by name and removing that listener when the menu is
 * disposed. Its items are Group2 objects, and onSelect turns the chosen group into the first
 * supplier with that group id before passing it on.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventHandler;

import org.eclipse.swt.widgets.Shell;

public class SupplierMenu extends ItemMenu<Supplier> {

  public SupplierMenu(Shell shell, Session session) {
    super(shell);
    this.shell = shell;
    this.session = session;
    store = (Supplier.SupplierStore)session.getRelated(Supplier.class);
    store.addListener(Event2.class, this, "recreate");
    recreate();

  }

  @Override
  protected void onMenuDisposed() {
    store.removeListener(Event2.class, this);
  }

  @EventHandler
  public void recreate() {
    populate(session, store, store.buildGroupTree(), false);
  }

  protected Shell shell;
  protected Session session;
  protected Supplier.SupplierStore store;

  @Override
  protected void onSelect(Object object) {
    // A null selection is passed on unchanged.
    if (object == null) {
      super.onSelect(object);
      return;
    }
    Group2 group = (Group2)object;
    super.onSelect(store.findFirstByGroupId(group.f_id));
  }
}
