/*
 * Shows one customer receipt in four labels and a read-only remarks area. afterShow rebuilds every
 * label from the entity each time, and blanks them all when there is no entity. The customer name
 * comes from a CustomerInfo lookup through the session.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.SizedItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

public class ReceivingPanel extends AbstractEditor<CustomerReceiving> {

  private static final Log log = LogFactory.getLog(ReceivingPanel.class);

  @Bound
  public Label customerLabel;

  @Bound
  public Label moneyLabel;

  @Bound
  public Label methodLabel;

  @Bound
  public Label remitLabel;

  @Bound
  public TextItem remarksArea;

  public ReceivingPanel() {
    // false makes the editor non-editable.
    super(CustomerReceiving.class, false);
    if (log.isTraceEnabled()) log.trace("ReceivingPanel");

    // The SpacerItem ids bind to the @Bound labels and set their top-to-bottom order: customer,
    // receipt date, method, amounts.
    Item params = new ItemList(new Item[] {
      new SpacerItem("customerLabel", ""),
      new SpacerItem("remitLabel", ""),
      new SpacerItem("methodLabel", ""),
      new SpacerItem("moneyLabel", ""),

    });

    // The remarks field is 50 high; the -1 width is handed to SizedItem as given.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        params,
        new SizedItem(-1, 50, new FieldItem("remarksArea", TextItem.class)),
        null));
  }

  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");
    // Done here because remarksArea exists only after binding, not in the constructor.
    remarksArea.setEditable(false);
  }

  @Override
  protected void afterShow() {
    // Stops setText calls on widgets that are already disposed.
    if (isDisposed()) return;
    if (record == null) {
      customerLabel.setText("");
      moneyLabel.setText("");
      methodLabel.setText("");
      remitLabel.setText("");
      remarksArea.setText("");
      return;
    }
    StringBuilder s = new StringBuilder();
    // Becomes true only when a transfer fee or discount is set. The deemed amount from netAmount()
    // is added only in that case, so a plain receipt shows just its amount.
    boolean needDeemed = false;

// 実入金
    s.append("入金金額："+record.crc_amount.toString()+"円　　");

// 手数料負担
    if (record.crc_transfer_fee.isNonZero()) {
      s.append("手数料負担："+record.crc_transfer_fee.toString()+"円　　");
      needDeemed = true;
    }

// 入金値引
    if (record.crc_discount.isNonZero()) {
      s.append("入金値引："+record.crc_discount.toString()+"円　　");
      needDeemed = true;
    }

// みなし入金
    if (needDeemed) {
      s.append("みなし入金額："+record.netAmount().toString()+"円");
    }
    moneyLabel.setText(s.toString());

    StringBuilder s1 = new StringBuilder();
    s1.append("入金方法："+record.getMethod().cpm_name);

    // The bank is optional; when present, its name follows the method name in full-width
    // parentheses.
    Bank bank = record.getBank();
    if (bank != null) {
      s1.append("（"+bank.bnk_name+"）");
    }
    methodLabel.setText(s1.toString());

    if (record.crc_remit_date != null) {
      remitLabel.setText("入金日："+record.crc_remit_date.toString());
    } else {
      remitLabel.setText("(入金日未指定)");
    }

    if (record.crc_customer_id != null) {
      // The customer is looked up again on every show, so a session is needed whenever
      // crc_customer_id is set.
      CustomerInfo info = CustomerInfo.find(session, record.crc_customer_id);
      customerLabel.setText(info.code + "：" + info.name + " 　　" + info.describe());
    } else {
      customerLabel.setText("(顧客未指定)");
    }

    remarksArea.setText(record.crc_remarks);
  }

  @Override
  public void dispose2() {
    if (log.isTraceEnabled()) log.trace("disposed");
    super.dispose2();
  }
}
