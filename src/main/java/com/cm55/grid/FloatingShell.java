/*
 * Base for borderless popup shells created on the display of the given control's shell. The
 * constructor builds the shell, openNear or openAt positions and opens it, and close disposes it
 * and drops the reference. Pressing Escape or deactivating the shell closes it, so each instance
 * opens once. After close, ensureShell throws InternalError on any later open.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ウィンドウの下に出現するようなフローティングシェル
 */
public abstract class FloatingShell {
  
  private static final Logger log = LoggerFactory.getLogger(FloatingShell.class);
  
  protected Shell parentShell;
  protected Shell shell;
  
  protected FloatingShell(Control parentControl, String title) {
    this.parentShell = parentControl.getShell();
    Display display = parentShell.getDisplay();
    // This is a top-level shell on the display with no trim, not a child of parentShell.
    shell = new Shell(display, SWT.NONE);
    shell.setText(title);
    shell.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (log.isTraceEnabled()) log.trace("keyTraversed " + MessageDialogs.describeTraverse(e));
        if (e.detail == SWT.TRAVERSE_ESCAPE) close();
      }
    });
    shell.addShellListener(new ShellAdapter() {
      public void shellActivated(ShellEvent e) {
        if (log.isTraceEnabled()) log.trace("shellActivated");
      }
      public void shellDeactivated(ShellEvent e) {
        if (log.isTraceEnabled()) log.trace("shellDeactivated");
        close();
      }
    });
  }
  
  protected void close() {
    // The null check makes a second close, from either listener, do nothing.
    if (shell != null) shell.dispose();
    shell = null;
  }
  
  protected void openNear(Control control, int controlSide) {
    ensureShell();
    Point position = control.getLocation();
    Point size = control.getSize();
    // Control location is in its parent's coordinates. RIGHT shifts it by the width to the right
    // edge, and any other side shifts it by the height to the bottom edge. For example, location
    // (10,20) with size (50,8) and the default side gives (10,28).
    switch (controlSide) {
    case SWT.RIGHT:
      position.x += size.x;
      break;
    default:
      position.y += size.y;
      break;
    }
    position = MessageDialogs.getAbsolutePoint(control, position.x, position.y);
    shell.setLocation(position.x, position.y);
    shell.open();
  }
  

  public void openAt(Control control, Point position) {
    ensureShell();
    position = MessageDialogs.getAbsolutePoint(control, position.x, position.y);
    shell.setLocation(position.x, position.y);
    shell.open();
  }
  
  public void ensureShell() {
    if (shell == null) throw new InternalError();
  }

}
