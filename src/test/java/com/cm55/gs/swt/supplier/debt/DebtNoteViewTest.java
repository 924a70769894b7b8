/*
 * The supplier debt note window as 買掛一覧 > 請求書表示 opens it, on a database made as the standalone
 * start makes it (the server from scripts/firebird.sh): a note with two deductions lists both in its
 * 値引一覧. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.supplier.debt;

import static org.junit.Assert.*;

import com.cm55.grid.Colors;
import com.cm55.grid.Grid;
import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EDate;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Builds a supplier debt note with two deductions, opens the note window on it, and reads the row
 * count of the window's deduction grid from inside the window's event loop.
 */
public class DebtNoteViewTest {

  @Test
  public void deductionsOfTheNoteAreListed() throws Exception {
    TestDatabases.createStandalone("debt-note-view");

    Display display = Display.getDefault();
    Colors.setDisplay(display); // 表が描かれる色（プログラムは起動時に与える）
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      // The group is written and its customer looked up before the supplier is created from the
      // group's f_id.
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "値引商事";
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);
      DebtNote note = ((DebtNote.DebtNoteStore) session.getRelated(DebtNote.class)).newRecord();
      note.sdn_supplier_id = supplier.f_id;
      // The condition 1=1 matches every staff row and the first is taken, so the database must
      // already hold at least one staff member or the index fails.
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      note.sdn_trace_id = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(Terminal.getCurrent(), staff).f_id;
      note.sdn_debt_number = "D-1";
      note.sdn_last_date = new EDate(2026, 12, 20);
      // The amounts agree with each other: 10000 goods minus 800 discount is 9200, tax 920 is 10%
      // of that, and 9200 + 920 gives the total of 10120.
      note.sdn_goods_price = new GsMoney(10000);
      note.sdn_discount_price = new GsMoney(800);
      note.sdn_tax_price = new GsMoney(920);
      note.sdn_total_price = new GsMoney(10120);
      // The pay schedule is created for the note's total with its own due date, and its id is
      // stored on the note before the note is written.
      note.sdn_pay_schedule_id = ((PaySchedule.PayScheduleStore) session.getRelated(PaySchedule.class))
          .createSchedule(supplier, note.sdn_total_price, new EDate(2027, 1, 10)).f_id;
      note.write(null);
      // The two deductions, 300 and 500, are linked to the note through sdd_debt_note_id and add
      // up to the note's discount of 800.
      for (int amount: new int[] { 300, 500 }) {
        SupplierDeduction deduction = ((SupplierDeduction.SupplierDeductionStore) session.getRelated(SupplierDeduction.class)).newRecord();
        deduction.sdd_deduction = new GsMoney(amount);
        deduction.sdd_debt_note_id = note.f_id;
        deduction.write(null);
      }

      DebtNoteView.DebtNoteWindow window = new DebtNoteView.DebtNoteWindow(shell);
      // The count starts at -1 so that a callback that never ran fails the assertion instead of
      // passing as zero.
      int[] rows = { -1 };
      display.asyncExec(() -> {
        rows[0] = deductionGrid(window).getRowCount();
        window.close();
      });
      // 閉じなければ数秒後に閉じる
      display.timerExec(5000, () -> { if (!window.getShell().isDisposed()) window.close(); });
      // loadContent opens the window on the note; the queued callback reads the grid and closes
      // the window, and the assertion after this call reads the count it stored.
      window.loadContent(session, note);
      assertEquals(2, rows[0]);
    } finally {
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }

  /**
   * The window's panel is a private field named panel declared on BasePanel.BaseErrorDialog, so it
   * is read by reflection and cast to DebtNoteView; any reflection failure becomes an
   * AssertionError so the test fails rather than erroring out.
   */
  private static Grid deductionGrid(DebtNoteView.DebtNoteWindow window) {
    try {
      Field field = BasePanel.BaseErrorDialog.class.getDeclaredField("panel");
      field.setAccessible(true);
      return ((DebtNoteView) field.get(window)).deductionGrid;
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }
}
