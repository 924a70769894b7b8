/*
 * Builds a Trace through the session's Trace store, stamped with the current terminal and with the
 * staff returned by StaffManager.chooseStaff.
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

public class TraceFactory
{
  public static Trace getWriteTraceStore(Control control, Session session) {
    return getTraceStore(control, session, true);
  }

  public static Trace getTraceStore(Control control,Session session, boolean write) {
    Terminal terminal = Terminal.getCurrent();
    // This can open the selection dialog, and it yields null when no staff exists; that null goes
    // to create unchanged.
    Staff staff = StaffManager.chooseStaff(control, session);
    Trace.TraceStore store = (Trace.TraceStore) session.getRelated(Trace.class);
    return store.createTrace(terminal, staff, write);
  }
}
