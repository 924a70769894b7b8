/*
 * 商品連続情報 as it opens on the screen (standalone database, server from scripts/firebird.sh):
 * the last row of the view's 基本情報 tab (代替商品) lies inside the window under the goods list;
 * the same for 商品連続編集's editable 基本情報 tab.
 * Needs a display (Xvfb 1280x960).
 */
package com.cm55.gs.swt.goods;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Label2;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GoodsListInfoLayoutTest {

  /** 商品連続情報, and 商品連続編集 with its editable 基本情報 tab */
  @Test
  public void basicTabFitsUnderTheList() throws Exception {
    TestDatabases.createStandalone("goods-list-info");
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    Session session = AppContext.database.openSession(null);
    try {
      lastRowFits(display, session, new GoodsListInfoPanel.GoodsListFrame(shell));
      lastRowFits(display, session, new GoodsMultiEditPanel.ContinuousEditWindow(shell));
    } finally {
      session.close();
      shell.dispose();
      AppContext.database.close();
    }
  }

  private void lastRowFits(Display display, Session session, BasePanel.AbstractPanelDialog<?> frame) {
    Rectangle[] seen = new Rectangle[2];
    display.asyncExec(() -> {
      Control last = find(frame.getShell(), "代替商品：");
      Control tabs = last;
      while (!(tabs.getParent() instanceof org.eclipse.swt.custom.SashForm)) tabs = tabs.getParent();
      seen[0] = display.map(last.getParent(), tabs, last.getBounds());
      seen[1] = tabs.getBounds();
      frame.close();
    });
    frame.open(session);
    assertTrue(seen[0].y + seen[0].height + " > " + seen[1].height, seen[0].y + seen[0].height <= seen[1].height);
  }

  private static Control find(Control c, String text) {
    if (c instanceof Label && text.equals(((Label)c).getText())) return c;
    if (c instanceof Label2 && text.equals(((Label2)c).getText())) return c;
    if (c instanceof Composite) for (Control child: ((Composite)c).getChildren()) {
      Control found = find(child, text);
      if (found != null) return found;
    }
    return null;
  }
}
