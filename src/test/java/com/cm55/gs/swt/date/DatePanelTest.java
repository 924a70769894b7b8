/*
 * The day panel of the cash purchase: it opens on today and the next-day button cannot move the
 * date past today. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.date;

import static org.junit.Assert.*;

import com.cm55.grid.DialogBuilder;
import com.cm55.grid.MenuBarLayout;
import com.cm55.util.EDate;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class DatePanelTest {

  @Test
  public void opensOnTodayWithNextDayDisabled() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      DatePanel panel = new DatePanel(false);
      new DialogBuilder().applyLayout(shell, panel, new MenuBarLayout(panel.getPanelItem()));
      panel.init(null, shell);
      assertEquals(new EDate(), panel.getDate());
      assertFalse(panel.nextButton.getEnabled());
    } finally {
      shell.dispose();
    }
  }
}
