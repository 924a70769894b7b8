/*
 * Lending-goods label screen following the same BaseLabelPrint flow as the goods label screen,
 * with a LendGoodsLabelPrinter as its model. The table shows the four extra lines of each row as
 * name, code, in-store JAN and owner. Window2 opens it as a modal dialog and fills it from goods
 * IDs after preparing the panel with a session and shell.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class LendGoodsLabelPrint extends BaseLabelPrint
  <LendGoodsLabelPrinter, LendGoodsLabelPrinter.LendGoodsInfo> {

  private static final Logger logger = LoggerFactory.getLogger(LendGoodsLabelPrint.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/LendGoodsLabelPrint.html");
  }

  public LendGoodsLabelPrint(boolean editable) {
    super(editable);
  }

  @Override
  protected void initialize() {
    // The model is set before super.initialize(), so the base initialization already finds it.
    labelModel = new LendGoodsLabelPrinter(session);
    super.initialize();
  }

  @Override
  protected Column[] createColumns() {
    return new Column[] {
      new Column("商品名", null) {
        @Override
        protected String getText(int row) {
          // Indices 0 to 3 of getExtraLines feed the four columns, so each row must supply at
          // least four lines.
          String[] t = rows.get(row).getExtraLines();
          return t[0];
        }
      },
      new RightTextColumn("コード", "123456789012345") {
        @Override
        protected String getText(int row) {
          String[] t = rows.get(row).getExtraLines();
          return t[1];
        }
      },
      new RightTextColumn("ｲﾝｽﾄｱJAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          String[] t = rows.get(row).getExtraLines();
          return t[2];
        }
      },
      new Column("所有者", null) {
        @Override
        protected String getText(int row) {
          String[] t = rows.get(row).getExtraLines();
          return t[3];
        }
      }
    };
  }

  public static class Window2 extends BasePanel.PrimaryModalDialog<LendGoodsLabelPrint> {
    public Window2(Control parent, boolean editable) {
      super(parent, "貸出品ラベル印刷", new LendGoodsLabelPrint(editable));
      getShell().pack();
    }

    public void printByIds(Session session, Long[] ids) {
      // prepare runs before any IDs are added; the saved bounds are restored last.
      panel.init(session, getShell());
      panel.addIds(ids);
      restoreBounds(session);
    }
  }
}
