/*
 * Edits a single repair-trust record in a form that shows its number, a customer picker, a goods
 * selector and a remarks field. The nested dialog passes the record in through setRecord and takes
 * the result from saveRecord. A null input counts as a new entry: setRecord reserves the next
 * number from the store, and saveRecord creates the record only at that point. setRecord must run
 * before saveRecord so that the number is already set.
 */
package com.cm55.gs.swt.customer.repair;

import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.chooser.GoodsSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextItem;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class RepairTrustEditPanel extends BasePanel {

  /**
   * Connects the generic editor dialog to this panel. Input goes to setRecord, and output is
   * whatever saveRecord returns, which is null when the customer is missing or the write fails.
   */
  public static class RepairTrustEditDialog extends BasePanel.BaseEditorDialog<RepairTrustEditPanel, RepairTrust> {
    public RepairTrustEditDialog(Control parent) {
      super(parent, "修理品預かり記録", new RepairTrustEditPanel());
    }
    @Override
    protected void setInput(RepairTrust rec) {
      panel.setRecord(rec);
    }
    @Override
    protected RepairTrust getOutput() {
      return panel.saveRecord();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(RepairTrustEditPanel.class);

  /**
   * Holds null for a new entry until saveRecord creates the record. The null check in saveRecord
   * depends on this.
   */
  private RepairTrust repairTrust;

  /**
   * Shown in the number label. For a new entry it is also the value stamped on the record when
   * saveRecord creates it.
   */
  private int number;

  @Bound
  public Label2 numberLabel;

  private CustomerPanel2 customerPanel;

  private GoodsSelector goodsPanel;

  @Bound
  public TextItem remarksArea;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/RepairTrustList.html#Edit");
  }

  public RepairTrustEditPanel() {
    customerPanel = new CustomerPanel2(null);
    addChildren(customerPanel);
    goodsPanel = new GoodsSelector(null, true);
    addChildren(goodsPanel);
    Item numberItem = new LabeledItem(null, "番号", new LabelItem("numberLabel", ""));
    Item customerItem = new LabeledItem(null, "顧客", customerPanel.getPanelItem());
    Item goodsItem = new LabeledItem(null, "商品", goodsPanel.getPanelItem());
    // Number and customer share one horizontal row, split by the 30/70 weights, and the goods
    // picker sits below them.
    Item controlItem = new ItemList(new Item[] {
      new HorizontalLayout(new Item[] {numberItem, customerItem}, new int[] {30, 70}),
      goodsItem
    });
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      controlItem,
      new LabeledItem(null, "備考", new FieldItem("remarksArea", TextItem.class)),
      null
    ));
  }

  @Override
  protected void initialize() {
    numberLabel.setAlignment(SWT.RIGHT);
  }

  public void setRecord (RepairTrust record) {
    this.repairTrust = record;
    // An existing record fills every field. For a null record only the number changes, so the
    // customer, goods and remarks keep whatever they held before.
    if (record != null) {
      numberLabel.setText(record.rpt_number + "");
      customerPanel.setSelectedCustomer(record.getCustomer());
      goodsPanel.setValue(record.getGoods());
      remarksArea.setText(record.rpt_remarks);
      number = record.rpt_number;
    } else {
      RepairTrust.Store store = (RepairTrust.Store) session.getStore(RepairTrust.class);
      number = store.nextNumber();
    }
    numberLabel.setText(number + "");
  }

  /**
   * Returns null without writing when no customer is chosen. Otherwise it copies the form into the
   * record and writes it inside a savepoint.
   */
  public RepairTrust saveRecord() {
    if (customerPanel.getSelectedCustomer() == null) {
      MessageDialogs.showError(getShell(), "顧客を指定してください");
      return null;
    }
    Transaction savept = session.setSavePoint();
    try {
      // Only a new entry is created here. It gets the reserved number and the id of a write trace
      // obtained for the current user.
      if (repairTrust == null) {
        Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
        RepairTrust.Store store = (RepairTrust.Store) session.getStore(RepairTrust.class);
        repairTrust = store.create();
        repairTrust.rpt_number = number;
        repairTrust.rpt_trace_id = trace.f_id;
      }
      repairTrust.rpt_customer_id = customerPanel.getSelectedCustomer().f_id;
      Goods goods = goodsPanel.getValue();
      // Goods are optional, so the id is null when nothing is selected.
      repairTrust.rpt_goods_id = (goods != null) ? goods.f_id : null;
      repairTrust.rpt_remarks = remarksArea.getText();
      repairTrust.write(null);
      savept.commit();
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(), "書き込みできません：" + ex.getMessage());
      return null;
    } finally {
      savept.rollback();
    }
    return repairTrust;
  }
}
