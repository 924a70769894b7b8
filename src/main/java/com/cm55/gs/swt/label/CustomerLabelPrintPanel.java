/*
 * Customer label printing screen built on BaseLabelPrint with CustomerLabelPrint as its model.
 * When editable, customers are added from the customer clipboard. The table shows the four extra
 * lines of each row: name, address, phone and in-store JAN. CustomerLabelPrintDialog opens it as a
 * modal dialog, empty or filled with customer ids.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.Item;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.CustomerClipList;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客ラベル印刷画面
 */
public class CustomerLabelPrintPanel extends BaseLabelPrint<CustomerLabelPrint, CustomerLabelPrint.CustomerInfo> {

  public CustomerLabelPrintPanel(boolean editable) {
    super(editable);
  }

  @Override
  protected Item createPanel() {
    // The button's handler is getCustomerClip below.
    return new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getCustomerClip");
  }

  @Override
  protected void initialize() {
    // Set before super.initialize, because the base class hands labelModel to the settings panel
    // there.
    labelModel = new CustomerLabelPrint(session);
    super.initialize();
  }

  @Override
  protected Column[] createColumns() {
    // Each column shows one fixed index of the row's extra lines, so a customer info must return
    // at least four of them.
    return new Column[] {
      new Column("名前", null) {
        @Override
        protected String getText(int row) {
          return rows.get(row).getExtraLines()[0];
        }
      },
      new Column("住所", null) {
        @Override
        protected String getText(int row) {
          return rows.get(row).getExtraLines()[1];
        }
      },
      new RightTextColumn("電話", "1234567890123") {
        @Override
        protected String getText(int row) {
          return rows.get(row).getExtraLines()[2];
        }
      },
      new RightTextColumn("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          return rows.get(row).getExtraLines()[3];
        }
      }
    };
  }

  @EventHandler
  public void getCustomerClip(SelectionEvent e) {
    // Every customer on the clipboard is added as one row, with no check against rows already
    // listed.
    Customer[] customers = CustomerClipList.getInstance().queryRecords(session);
    Long[] ids = new Long[customers.length];
    for (int i = 0; i < ids.length; i++) ids[i] = customers[i].f_id;
    addIds(ids);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // ダイアログ
  //
  //////////////////////////////////////////////////////////////////////////////

  public static class CustomerLabelPrintDialog extends BasePanel.PrimaryModalDialog<CustomerLabelPrintPanel> {

    public CustomerLabelPrintDialog(Control parent, boolean editable) {
      super(parent, "顧客ラベル印刷", new CustomerLabelPrintPanel(editable));
      // Sizes the window to its content once, at construction.
      getShell().pack();
    }

    /** 指定された顧客を印刷対象として開く */
    public void open(Session session, Long[] ids) {
      // The panel is initialised with the session before ids are added, as addIds looks each one
      // up through labelModel.
      panel.init(session, getShell());
      panel.addIds(ids);
      restoreBounds(session);
    }
  }
}
