/*
 * 伝票検索 (SerialSelectPage) on a database made as the standalone start makes it (the server from
 * scripts/firebird.sh): after one slip was shown, a serial that does not exist clears the slip's
 * group panel along with the order panel, so no earlier group stays on screen for editing.
 * Needs a display (Xvfb).
 */
package com.cm55.gs.swt.supplier.order2;

import static org.junit.Assert.*;

import com.cm55.grid.Colors;
import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.Session;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Shows an existing slip by serial in the serial search window, then asks for a serial that no
 * order has, and checks what the group panel holds after each selection.
 */
public class SerialSelectPageTest {

  @Test
  public void missingSerialClearsTheGroupShownBefore() throws Exception {
    // Each run creates its own standalone database and closes it in finally, after the session and
    // the shell.
    TestDatabases.createStandalone("serial-select");

    Display display = Display.getDefault();
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "アルファ商事";
      group.setYomi("あるふぁしょうじ");
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      Trace trace = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(Terminal.getCurrent(), staff);
      SupplierOrder order = ((SupplierOrder.SupplierOrderStore) session.getRelated(SupplierOrder.class)).newRecord();
      order.sor_supplier_id = supplier.f_id;
      order.sor_trace_id = trace.f_id;
      order.sor_order_kind_id = 1L;
      // The order covers the serial range 101 to 101 and its only group has serial 101, so
      // selecting 101 finds exactly this group.
      order.sor_serial_start = order.sor_serial_end = 101;
      order.write(null);
      OrderGroup orderGroup = ((OrderGroup.OrderGroupStore) session.getRelated(OrderGroup.class)).newRecord();
      orderGroup.sgr_supp_order_id = order.f_id;
      orderGroup.sgr_serial = 101;
      orderGroup.write(null);
      assertNull(session.commit(null));

      SerialSelectPage.SerialSearchEntry window = new SerialSelectPage.SerialSearchEntry(shell);
      // Slot 0 holds the group panel's record after the existing serial and slot 1 the record
      // after the missing one.
      Object[] shown = new Object[2];
      display.asyncExec(() -> {
        SerialSelectPage page = window.getPanel();
        page.selectSerial(101);
        shown[0] = groupPanel(page).getRecord();
        // No order in this database covers 999, so this selection finds nothing and must leave the
        // group panel empty.
        page.selectSerial(999);
        shown[1] = groupPanel(page).getRecord();
        window.close();
      });
      // 閉じなければ数秒後に閉じて失敗とする
      display.timerExec(5000, () -> { if (!window.getShell().isDisposed()) window.close(); });
      // open runs the event loop that executes the queued callback; the assertions after it read
      // what the callback stored once the window has closed.
      window.open(session);
      // Only the f_id is compared, since the panel's record is a different object from the one
      // written above.
      assertEquals(orderGroup.f_id, ((OrderGroup) shown[0]).f_id);
      assertNull(shown[1]);
    } finally {
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }

  /**
   * groupPanel is private in SerialSelectPage, so it is read by reflection; any reflection failure
   * becomes an AssertionError.
   */
  private static GroupPanel groupPanel(SerialSelectPage page) {
    try {
      Field field = SerialSelectPage.class.getDeclaredField("groupPanel");
      field.setAccessible(true);
      return (GroupPanel) field.get(page);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }
}
