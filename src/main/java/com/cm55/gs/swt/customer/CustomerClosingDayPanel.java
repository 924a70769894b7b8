/*
 * Lets the user set the closing day of a chosen group of customers, one row at a time or all at
 * once, and then writes the changes. ClosingDayDialog builds the panel, passes the customer ids to
 * loadCustomers, and on output calls saveClosingDays. loadCustomers wraps each customer in a
 * ClosingDaySlot that holds an editable copy of its closing day. The grid columns and the button
 * handlers read and change only these slots until saving. A closing day of 0 means the last day of
 * the month. loadCustomers must run before the grid draws any rows, because slots stays null until
 * then.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;

public class CustomerClosingDayPanel extends BasePanel
/**
 * 顧客締日一括設定
 *
 *
 */
{
  /**
   * ダイアログ
   *
   *
   */
  public static class ClosingDayDialog extends AbstractInputDialog<CustomerClosingDayPanel, Long[], Boolean> {

    public ClosingDayDialog(Control parentControl) {
      super(parentControl, "締日設定", new CustomerClosingDayPanel());
    }

    @Override
    protected void setInput(Long[] customerIds) {
      panel.loadCustomers(customerIds);
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveClosingDays();
    }

  }

  private static final Logger log = LoggerFactory.getLogger(CustomerClosingDayPanel.class);

  @Bound
  public Grid customerGrid;

  // ----------------------------------------------------------------------------------------
  private ClosingDaySlot [] slots;

  public CustomerClosingDayPanel() {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("customerGrid", Grid.class),
      new ActionItem(new ButtonItem(null, "全設定", "setAll"))));
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/CustOperation.html#CloseDate");
  }

  @Override protected void initialize() {
    customerGrid.setRowSelect(true);
    customerGrid.setColumns(new Column[] { new Column("顧客", null) {
      @Override public String getText(int row) {
        return slots[row].customer.getName();
      }
    }, new RightTextColumn("締日", "1234567890") {
      @Override public String getText(int row) {
        ClosingDaySlot slot = slots[row];
        // A stored 0 is shown as the month-end label instead of a number.
        if (slot.closingDay == 0) return "末日";
        return ""+slot.closingDay;
      }
      @Override protected boolean isEditable(int row) {
        return true;
      }
      @Override public void onClick(int row) {
        int closingDay = askClosingDay();
        // A negative result means the input was cancelled or rejected, so the slot keeps its
        // value.
        if (closingDay < 0) return;
        slots[row].closingDay = closingDay;
        // Only this row changed, so only it is redrawn.
        invalidateRow(row);
      };
    }
    });
  }


  private class ClosingDaySlot {
    Customer customer;
    int closingDay;

    private ClosingDaySlot(Customer customer) {
      this.customer = customer;
      // The slot starts from the stored value, so saveClosingDays can skip every slot the user
      // left unchanged.
      this.closingDay = customer.cst_closing_day;
    }
  }




  private final void initHook() {
  }
  protected void loadCustomers(Long[] customerIds) {
    Customer.CustomerStore store = (Customer.CustomerStore)session.getStore(Customer.class);
    Customer [] customers = store.getRecords((ProgressInfo)null, customerIds);
    // Builds one slot per fetched customer in the same order, so grid row i shows slots[i].
    slots = new Converter<Customer, ClosingDaySlot>(ClosingDaySlot.class) {
      @Override
      public ClosingDaySlot convert(Customer c) {
        return new ClosingDaySlot(c);
      }
    }.toTypedArray(customers);
    // The row count is set only after slots is filled, since the columns index into it.
    customerGrid.setRowCount(slots.length);
  }

  @EventHandler
  public void setAll(org.eclipse.swt.events.SelectionEvent event) {
    int closingDay = askClosingDay();
    if (closingDay < 0) return;
    for (ClosingDaySlot slot: slots) {
      slot.closingDay = closingDay;
    }
    // Every row changed, so the whole grid is redrawn rather than single rows.
    customerGrid.redraw();
  }


  /**
   * 締日を入力させる。0は末日。
   * @return 入力された締日。取消または指定できない値なら-1
   */
  protected int askClosingDay() {
    PriceInputDialog dialog = new PriceInputDialog(getShell(), "締日");
    Integer closingDay = dialog.open();
    // Valid results are 0 to 28. For example, 31 shows the error and returns -1, 0 returns 0 for
    // month end, and 15 returns 15.
    if (closingDay == null) return -1;
    if (closingDay < 0) return -1;
    if (closingDay >= 29) {
      MessageDialogs.showError(getShell(), "29以降は指定できません。末日の指定は０です");
      return -1;
    }
    return closingDay;
  }


  protected Boolean saveClosingDays() {
    // All writes happen under one savepoint, and the finally block calls rollback on it on every
    // way out of the try.
    Transaction pt = session.setSavePoint();

    try {
      for (ClosingDaySlot slot: slots) {
        // Only slots whose day differs from the record are written. The new value is copied onto
        // the record before the write, so a failed write still leaves it changed in memory.
        if (slot.closingDay != slot.customer.cst_closing_day) {
          slot.customer.cst_closing_day = slot.closingDay;
          try {
            slot.customer.write(null);
          } catch (DbException e) {
            // A failed write stops the loop and returns false before commit is reached.
            return false;
          }
        }
      }
      pt.commit();
    } finally {
      pt.rollback();
    }
    return true;
  }

}
