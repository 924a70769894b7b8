/*
 * Receiving (入金) history: one grid row per CustomerReceiving, oldest first, with time, customer,
 * method, amount and state. With a customer loaded only that customer's receivings are listed,
 * with none every receiving. The detail button opens TradeAllocationDialog on the selected row.
 * Dialog opens it for all customers (the main window's 入金履歴); ReceivingHistoryWindow opens it
 * for one customer from the customer information button.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.gs.swt.customer.TradeAllocationPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入金履歴
 */
public class ReceivedHistoryPanel extends AbstractEditor<Customer> {

  @Bound public Grid historyGrid;
  @Bound public Button detailButton;

  /**
   * The array starts empty rather than null, so the grid's getText calls have an array to read
   * before the first refresh.
   */
  private CustomerReceiving[] receivings = new CustomerReceiving[0];

  public ReceivedHistoryPanel() {
    super(Customer.class, false);
    panelItem = new FormItem(this, new ColumnLayout(null,
        new FieldItem("historyGrid", Grid.class),
        new ActionItem(new ButtonItem("detailButton", "消込内容", "showDetail"))));
  }

  @Override
  protected void initialize() {
    historyGrid.setRowSelect(true);
    historyGrid.setColumns(new Column[] {
      new Column("入金日時", "1111/11/11 11:11:11*") {
        @Override public String getText(int row) {
          return receivings[row].getTrace().toDateTimeString();
        }
      },
      new Column("顧客", null) {
        @Override public String getText(int row) {
          Customer customer = receivings[row].getCustomer();
          // A receiving without a customer shows a blank cell instead of a code and name.
          return customer == null ? "" : customer.cst_code + "：" + customer.getName();
        }
      },
      new Column("入金方法", "12345678901234") {
        @Override public String getText(int row) {
          return receivings[row].getMethod().cpm_name;
        }
      },
      new RightTextColumn("入金金額", "1234567890") {
        @Override public String getText(int row) {
          return receivings[row].crc_amount.toString();
        }
      },
      new Column("状態", "123456789*") {
        @Override public String getText(int row) {
          return receivings[row].getState().desc;
        }
      },
    });
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");
    detailButton.setEnabled(false);
  }

  @Override
  protected void refresh() {
    CustomerReceiving.CustomerReceivingStore store = session.getStore(CustomerReceiving.class);
    // A null record lists receivings of every customer, which is what Dialog.open asks for;
    // otherwise only rows whose crc_customer_id equals the record's id are read.
    if (record == null) {
      receivings = store.getAll(null);
    } else {
      receivings = store.queryRecords(null, "crc_customer_id=?", new Object[] { record.f_id });
    }
    // idは採番順なので入金の順になる
    Arrays.sort(receivings, Comparator.comparing((CustomerReceiving r) -> r.f_id));
    // The row count is set after sorting, so grid row i shows receivings[i] in ascending id order;
    // for example, ids 7, 3 and 5 are shown as 3, 5, 7.
    historyGrid.setRowCount(receivings.length);
    // This selects the last row, the newest receiving. With no rows the index passed is -1.
    historyGrid.setSelection(receivings.length - 1, 0);
    // The detail button follows whether any row exists, since refresh has just selected the last
    // row when there is one.
    detailButton.setEnabled(receivings.length > 0);
  }

  @EventHandler
  public void historySelection(GridSelectionEvent e) {
    // A negative event row means the selection was cleared.
    detailButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void showDetail(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // The selected row is checked again here, because the button state alone does not guarantee a
    // selection.
    if (row < 0) return;
    new TradeAllocationPanel.TradeAllocationDialog(getShell()).open(session, receivings[row]);
  }

  /** 全顧客の入金履歴 */
  public static class Dialog extends AbstractEditor.EditorDialog<Customer> {
    public Dialog(Control parent) {
      super(parent, "入金履歴", new ReceivedHistoryPanel());
    }
    @Override
    public Object open(Session session) {
      // Opens with a null customer so that refresh lists every customer's receivings. The method
      // then returns null.
      open(session, null);
      return null;
    }
  }

  /** 一顧客の入金消込履歴 */
  public static class ReceivingHistoryWindow extends CustomerPicker2 implements ParamDialog {
    /**
     * For one customer, the same panel is placed in a CustomerPicker2 window.
     */
    public ReceivingHistoryWindow(Control parent) {
      super(parent, "入金消込履歴", new ReceivedHistoryPanel());
    }
  }
}
