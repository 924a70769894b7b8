/*
 * Staff selection menu: the active staff persons grouped by the reading of their names, from the
 * session's StaffStore; the chosen person is passed on as its Staff record.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

/**
 * スタッフメニュー
 */
public class PersonMenu extends ItemMenu<Staff> {

  protected Staff.StaffStore store;

  public PersonMenu(Shell shell, Session session) {
    super(shell);
    store = session.getRelated(Staff.class);
    populate(session, store, store.getActiveStaffTree(), false);
  }

  @Override
  protected void onSelect(Object object) {
    // A null selection is passed on unchanged.
    if (object == null) {
      super.onSelect(object);
      return;
    }
    super.onSelect(store.findByPersonId(((Person)object).f_id));
  }
}
