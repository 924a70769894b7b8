/*
 * Holds a minimal panel with a single text area, plus an output dialog that returns the area's
 * text as its output. The three static show methods have empty bodies.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TestPanels {

  private static final Logger LOG = LoggerFactory.getLogger(TestPanels.class);

  public static void showSessionDialog(Shell shell, Session session) {
  }

  public static void showHelpDialog(Shell shell, Session session) {
  }

  public static void showLogDialog(Shell shell, Session session) {
  }

  public static class TestPanel extends BasePanel {

    @Bound
    public TextItem area;

    public TestPanel() {
      // The text field is placed between two null slots of the column layout.
      panelItem = new FormItem(this, new Layouts.ColumnLayout(null, new FieldItem("area", TextItem.class), null));
    }

    @Override
    protected void initialize() {}

    public String getAreaText() {
      return area.getText();
    }

    public static class TestPanelDialog
        extends AbstractOutputDialog<TestPanel, String> {

      public TestPanelDialog(Control c) {
        super(c, "テスト", new TestPanel());
      }

      @Override
      protected String getOutput() {
        // The text area is read at the moment the dialog asks for its output.
        return panel.getAreaText();
      }
    }
  }
}
