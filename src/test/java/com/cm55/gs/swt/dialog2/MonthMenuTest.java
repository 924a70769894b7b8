/*
 * The month picker's menu: one cascade per year of the span, holding only the span's months, and
 * a pick hands the chosen month to the callback. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.dialog2;

import static org.junit.Assert.*;

import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.YearMonth;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class MonthMenuTest {

  @Test
  public void spanAcrossYearEndListsOnlyItsMonths() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      var menu = new MonthMenu(shell, new MonthSpan(new YearMonth(2025, 11), new YearMonth(2026, 2))) {
        Menu top() { return topMenu; }
      };
      Menu top = menu.top();
      MenuItem[] years = top.getItems();
      assertEquals(2, years.length);
      assertEquals("2025", years[0].getText());
      assertEquals(2, years[0].getMenu().getItemCount());
      assertEquals(2, years[1].getMenu().getItemCount());

      YearMonth[] picked = new YearMonth[1];
      menu.showAt(shell, new Point(0, 0), m -> picked[0] = m);
      top.setVisible(false);
      years[1].getMenu().getItem(1).notifyListeners(SWT.Selection, new Event());
      assertEquals(new YearMonth(2026, 2), picked[0]);
    } finally {
      shell.dispose();
    }
  }
}
