/*
 * A multi-line text shown at its preferred height keeps its whole box: GTK does not lay a scrolled
 * text out shorter than its vertical bar, so a shorter box cut off its bottom edge.
 * Needs a display (Xvfb where there is no screen).
 */
package com.cm55.grid;

import static org.junit.Assert.*;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TextItemTest {

  @Test public void preferredHeightHoldsTheWholeText() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      shell.setLayout(new GridLayout());
      TextItem item = new TextItem();
      item.build(shell);
      shell.pack();
      shell.open();
      while (display.readAndDispatch()) {}
      int trim = item.text.computeTrim(0, 0, 0, 0).height;
      assertTrue(item.text.getClientArea().height + trim <= item.text.getSize().y);
    } finally {
      shell.dispose();
    }
  }
}
