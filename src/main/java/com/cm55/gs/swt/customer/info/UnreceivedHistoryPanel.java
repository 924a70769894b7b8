/*
 * Shows one customer's receivables history: a grid of trades from UnreceivedModel with sale amount
 * and outstanding balance, a check box limiting the list to trades that still have a balance, the
 * total balance in a label, and a button that opens the selected trade. initialize builds the
 * model and the columns, refresh loads the customer into the model, and reset resizes the grid,
 * selects the last row and updates the total.
 */
package com.cm55.gs.swt.customer.info;

import com.cm55.gs.bl.closing.UnreceivedModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeViewWindow;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客の売掛履歴を表示するパネル
 */
public class UnreceivedHistoryPanel extends AbstractEditor<Customer>  {

  private static final Log log = LogFactory.getLog(UnreceivedHistoryPanel.class);

  @Bound
  public Grid historyGrid;
  @Bound public Button unreceivedOnlyButton;
  @Bound public Label2 totalLabel;
  @Bound public Button showButton;

  public UnreceivedHistoryPanel() {
    super(Customer.class, false);
    // The string ids match the @Bound fields and @EventHandler methods of this class, so they must
    // be renamed together.
    Item item = new ColumnLayout(
      null,
      new FieldItem("historyGrid", Grid.class),
      new CompositeItemBuilder(
        new ButtonItem2("unreceivedOnlyButton", "売掛残有りのみ", "unreceivedOnlyChanged"),
        new LabelItem("totalLabel", ""),
        new ButtonItem("showButton", "詳細表示", "showDetail")
      )
    );
    panelItem = new FormItem(this, item);
  }

  protected UnreceivedModel unreceivedModel;


  @Override
  protected void initialize() {

    // Each column reads the model's record at the grid row index, so the model must exist before
    // setColumns.
    unreceivedModel = new UnreceivedModel(session);

    historyGrid.setRowSelect(true);
    historyGrid.setColumns(
      new Column("取引日時", "1111/11/11 11:11:11 ") {
        @Override protected String getText(int index) {
          Trace trace = unreceivedModel.getRecord(index).getCustomerTrade().getTrace();
          return trace.trc_date+" "+trace.trc_time;
        }
      },
      new Column("端末", null) {
        @Override protected String getText(int index) {
          return unreceivedModel.getRecord(index).getCustomerTrade().getTrace().getTerminal().trm_name;
        }
      },
      new Column("スタッフ", null) {
        @Override protected String getText(int index) {
          return unreceivedModel.getRecord(index).getCustomerTrade().getTrace().getStaff().getName();
        }
      },
      new NumberColumn("No.", "1234567890") {
          @Override protected Number getNumber(int index) {
          return unreceivedModel.getRecord(index).getCustomerTrade().ctd_serial;
        }
      },
      new RightTextColumn("販売金額","1234567890") {
        @Override protected String getText(int index) {
          return unreceivedModel.getRecord(index).getCustomerTrade().ctd_sales_price.toString();
        }
      },
      new RightTextColumn("売掛残","1234567890") {
        @Override protected String getText(int index) {
          // The outstanding balance comes from the trade itself, so it shows even when the filter
          // is off.
          return unreceivedModel.getRecord(index).getCustomerTrade().getReceivableMoney().toString();
        }
      }
    );
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");

    showButton.setEnabled(false);
    // The check box starts from the model's own flag, because this panel keeps no saved setting.
    unreceivedOnlyButton.setSelection(unreceivedModel.isUnreceivedOnly());
  }

  @Override
  protected void refresh() {
    unreceivedModel.setInput(record);
    // The total label's alignment is set again on every refresh, before reset writes its text.
    totalLabel.setAlignment(SWT.RIGHT);
    reset();
  }

  @EventHandler
  public void unreceivedOnlyChanged(SelectionEvent e) {
    unreceivedModel.setUnreceivedOnly(unreceivedOnlyButton.getSelection());
    reset();
  }

  protected void reset() {
    // After resizing, the last row is selected at column 0, so with 3 rows row 2 is selected. With
    // no rows the index passed is -1.
    historyGrid.setRowCount(unreceivedModel.getCount());
    historyGrid.setSelection(unreceivedModel.getCount() - 1, 0);
    GsMoney total = unreceivedModel.getTotalReceivable();
    // A zero total blanks the label rather than showing a zero balance.
    if (total.isZero()) {
      totalLabel.setText("");
    } else{
      totalLabel.setText("売掛残合計："+total.toString());
    }
  }

  @EventHandler
  public void historySelection(GridSelectionEvent e) {
    // The detail button follows the selection reported by the event, being enabled only for a row
    // at 0 or above.
    showButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void showDetail(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    // The trade view is opened with the selected record's trade id and the panel's session.
    new TradeViewWindow(getShell()).showTrade(
      session,
      unreceivedModel.getRecord(row).getCustomerTrade().f_id
    );
  }


  /**
   * Customer picker window around the receivables panel, labelled with the customer name only.
   */
  public static class UnreceivedHistoryWindow extends CustomerPicker2 implements ParamDialog {

    public UnreceivedHistoryWindow(Control parent) {
      super(parent, "売掛履歴", new UnreceivedHistoryPanel());
    }

    @Override
    protected String formatLabel(Customer customer) {
      return customer.getName();
    }

  }



}
