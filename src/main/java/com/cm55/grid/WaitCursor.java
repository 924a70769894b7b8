/*
 * Shows the wait cursor on a shell while at least one WaitCursor for it is undisposed, using a
 * static per-shell count. The first constructor for a shell sets the wait cursor, each dispose
 * decrements the count, and the last dispose restores the arrow cursor. dispose clears shell, so
 * repeat calls and the later call from finalize do nothing further.
 */
package com.cm55.grid;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class WaitCursor {

  private static final Logger LOG = LoggerFactory.getLogger(WaitCursor.class);

  private static final Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);
  private static final Cursor arrowCursor = new Cursor(null, SWT.CURSOR_ARROW);

  /**
   * Maps each Shell to an Integer count of undisposed instances; a shell has an entry only while
   * its count is positive.
   */
  private static final Map shellCounts = new HashMap();

  protected Shell shell;

  public WaitCursor(Control control) {
    if (LOG.isTraceEnabled()) LOG.trace("WaitCursor " + control.getClass());

    shell = control.getShell();
    Integer count = (Integer)shellCounts.get(shell);
    if (LOG.isTraceEnabled()) LOG.trace("shell " + shell + " count " + count);

    if (count == null) {
      shell.setCursor(waitCursor);
      shellCounts.put(shell, new Integer(1));
    } else {
      shellCounts.put(shell, new Integer(count.intValue() + 1));
    }
  }

  public synchronized void dispose() {
    if (LOG.isTraceEnabled()) LOG.trace("dispose " + shell);

    if (shell == null) return;
    try {
      Integer count = (Integer)shellCounts.remove(shell);
      if (count == null) return;
      if (count.intValue() <= 1) {
        shell.setCursor(arrowCursor);
      } else {
        shellCounts.put(shell, new Integer(count.intValue() - 1));
      }
    } finally {
      shell = null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

}
