/*
 * The changed hook of the condition choosers: a pick in ObjectListBase's combo, or select with
 * notify, reaches changed (select without notify does not); an edit of UnitNumberSelector's field
 * reaches changed, and getValue reads blank as null. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.chooser;

import static org.junit.Assert.*;

import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Layouts;
import com.cm55.gs.swt.panel.BasePanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ChangedHookTest {

  private final List<Object> seen = new ArrayList<>();

  private void build(Shell shell, BasePanel panel) {
    new DialogBuilder().applyLayout(shell, panel, new Layouts.ColumnLayout(null, panel.getPanelItem(), null));
    panel.init(null, shell);
  }

  @Test
  public void objectListPickAndNotifyingSelectCallChanged() {
    Shell shell = new Shell(Display.getDefault());
    try {
      ObjectListBase<String> list = new ObjectListBase<String>(true, "ランク") {
        @Override protected void loadObjects() { objects = new String[] {"A", "B"}; }
        @Override protected void changed() { seen.add(getValue()); }
      };
      build(shell, list);
      list.select("A", false);
      assertTrue(seen.isEmpty());
      list.select("B", true);
      Combo combo = (Combo)list.combo.getControl();
      combo.select(0);
      combo.notifyListeners(SWT.Selection, new Event());
      assertEquals(Arrays.asList("B", null), seen);
    } finally {
      shell.dispose();
    }
  }

  @Test
  public void unitNumberEditCallsChangedAndBlankIsNull() {
    Shell shell = new Shell(Display.getDefault());
    try {
      UnitNumberSelector selector = new UnitNumberSelector("最終来店日", "日以上") {
        @Override protected void changed() { seen.add(getValue()); }
      };
      build(shell, selector);
      Text text = (Text)selector.numberField.getControl();
      text.setText("30");
      text.setText("");
      assertEquals(2, seen.size());
      assertEquals(Integer.valueOf(30), seen.get(0));
      assertNull(seen.get(1));
    } finally {
      shell.dispose();
    }
  }
}
