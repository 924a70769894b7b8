/*
 * Totals customer payments for one month, in rows grouped by payment method and bank, showing the
 * received amount, the transfer fee borne and the discount. The month selector drives reset, which
 * passes the month to ReceivingSummary, loads it inside a progress dialog and sizes the grid to
 * the loaded rows. ReceiptTotalWindow wraps the panel in a dialog.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.gs.bl.closing.ReceivingSummary;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.MonthSelector;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;

/**
 * 月別 支払集計
 */
public class ReceiptTotalPanel extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/ReceiveTotal.html");
  }
  
  private static final Logger logger = LoggerFactory.getLogger(ReceiptTotalPanel.class);

  private MonthSelector monthPanel;
  private ReceivingSummary receiptModel;

  @Bound
  public Grid listGrid; 
  
  public ReceiptTotalPanel() {
    addChildren(
        monthPanel = new MonthSelector(false)
    );
    
    Item controlItem = new LabeledItem(null, "月選択", monthPanel.getPanelItem()
    );
    
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
            controlItem,
            new FieldItem("listGrid", Grid.class),
            null
        )
    );
  }
  
  @Override
  protected void initialize() {
    receiptModel = new ReceivingSummary(session);
    // The selector starts at the model's month; the listener is added afterwards, so this call
    // does not trigger reset through it.
    monthPanel.setSelectedMonth(receiptModel.getMonth());
    monthPanel.addListener(MonthSelector.MonthChange.class, this, "reset");

    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
        new Column("顧客支払方法", null) {
          @Override
          public String getText(int row) {
            return receiptModel.getRow(row).method.cpm_name;
          }
        },
        new Column("金融機関", null) {
          @Override
          public String getText(int row) {
            // A row with no bank shows an empty cell.
            Bank bank = receiptModel.getRow(row).bank;
            if (bank == null) return "";
            return bank.bnk_name;
          }
        },
        new LongColumn("入金金額", "123456789012345") {
          @Override
          public Number getNumber(int row) {
            return receiptModel.getRow(row).receivedAmount;
          }
        },
        new LongColumn("手数料負担", "123456789012345") {
          @Override
          public Number getNumber(int row) {
            return receiptModel.getRow(row).transferFee;
          }
        },
        new LongColumn("入金値引", "123456789012345") {
          @Override
          public Number getNumber(int row) {
            return receiptModel.getRow(row).discount;
          }
        }
    });
    // The grid opens with the selected month already totalled.
    reset();
  }
  
  @EventHandler
  public void reset() {
    // The month is set before load, so that the load covers the month just selected. setMonth
    // empties the model, so the grid drops its rows first: it repaints while the load runs.
    listGrid.setRowCount(0);
    receiptModel.setMonth(monthPanel.getSelectedMonth());
    
    new ProgressDialog(getShell(), "集計中").run(new Invoker.Callback<Object>() {
      @Override
      public Object execute(ProgressInfo info) {
        receiptModel.load(info);
        return null;
      }});
    // The grid is sized from receiptModel.size(), so the column callbacks ask only for rows the
    // model holds.
    listGrid.setRowCount(receiptModel.size());
  } 
  
  public static class ReceiptTotalWindow extends AbstractPanelDialog<ReceiptTotalPanel> {
    
    public ReceiptTotalWindow(Control control) {  
      super(control, "入金集計", new ReceiptTotalPanel());
    }
  }
}
