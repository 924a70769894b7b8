/*
 * The virtual table's fill requests: emptying a table whose row is selected asks no row of the
 * data behind it (GTK asks for the row being removed, which is no longer in the table).
 * Needs a display (Xvfb where there is no screen).
 */
package com.cm55.gs.swt.viewer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.util.EventHandler;

public class TablePanelTest {

  List<Integer> asked = new ArrayList<>();

  @EventHandler public void fill(FillItemEvent e) {
    asked.add(e.index);
    e.item.setText("row " + e.index);
  }

  @Test public void emptyingASelectedTableAsksNoRemovedRow() {
    Shell shell = new Shell(Display.getDefault());
    try {
      FillableTablePanel panel = new FillableTablePanel();
      panel.build(shell);
      panel.addListener(FillItemEvent.class, this, "fill");
      panel.addColumn("A", 80, 0);
      panel.getControl().setSize(200, 200);
      panel.setItemCount(3);
      shell.setSize(300, 300);
      shell.open();
      panel.setSelection(0);
      while (shell.getDisplay().readAndDispatch());
      assertEquals("row 0", panel.getTableViewer().getTable().getItem(0).getText());
      panel.setItemCount(0);
      for (int index: asked) assertTrue("asked row " + index, index >= 0);
    } finally {
      shell.dispose();
    }
  }
}
