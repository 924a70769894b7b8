/*
 * Shows the receivable balances of the customers that CustomerRows returns for a chosen customer,
 * one grid row each, with code, name, phone, address, balance and held points. loadCustomer
 * refreshes the rows, selects the first one, sets the detail button and shows a total; reset
 * repeats this for the current customer. Selecting a row passes that customer to the customer
 * store's notifySelected, and the 売掛リスト button opens the trade list for the selected row's
 * customer.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.closing.CustomerRows;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.trade.TradeListPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.PriceFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 顧客ごとの売掛残一覧。
 */
public class ReceivableListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(ReceivableListPanel.class);

  @Bound
  public Grid listGrid;

  protected CustomerTabSet model;

  public ReceivableListPanel() {
    // The tab set is a child panel, and its item sits in the bottom row next to the total label
    // and the detail button.
    addChildren(model = new CustomerTabSet());

    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            null,
            new FieldItem("listGrid", Grid.class),
            new Layouts.CompositeItemBuilder(
                model.getPanelItem(),
                new LabelItem("totalLabel", ""),
                new ButtonItem("detailButton", "売掛リスト", "showDetail")
            )
        )
    );
  }

  protected CustomerRows service;

  @Override
  protected void initialize() {

    // Every column callback reads service.rowAt(row), so the row count given to the grid must
    // always come from service.size().
    service = new CustomerRows(session);

    // 複数選択可能
    listGrid.setRowSelect(true);

    // カラム
    listGrid.setColumns(new Column[] {
        new NumberColumn("コード", "123456789") {
          @Override
          public Number getNumber(int row) {
            return service.rowAt(row).customer.cst_code;
          }},
        new Column("顧客", "\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a") {
          @Override
          public String getText(int row) {
            return service.rowAt(row).customer.getName();
          }},
        new Column("電話", "1234-111-1111*") {
          @Override
          public String getText(int row) {
            Location area = service.rowAt(row).customer.getArea();
            return area == null ? "" : area.getPhoneNumber();
          }},
        new Column("住所", null) {
          @Override
          public String getText(int row) {
            Location area = service.rowAt(row).customer.getArea();
            return area == null ? "" : area.getAddress();
          }},
        new LongColumn("売掛残", "1234567890") {
          @Override
          public Number getNumber(int row) {
            return service.rowAt(row).count;
          }},        
        new RightTextColumn("保持ﾎﾟｲﾝﾄ", "保持ﾎﾟｲﾝﾄ**") {
          @Override
          public String getText(int row) {
            return service.rowAt(row).customer.getBalance().toString();
          }}
    });      
    
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    // Sizes the grid from whatever the new service holds before any customer is loaded; the detail
    // button stays disabled until loadCustomer or a selection enables it.
    listGrid.setRowCount(service.size());
    totalLabel.setAlignment(SWT.RIGHT);
    detailButton.setEnabled(false);
  }

  private final void placeholder() {
  }
  
  public void loadCustomer(Customer customer) {
    service.setCustomer(customer);
    int rowCount = service.size();
    listGrid.setRowCount(rowCount);
    // With rows, the first row is selected and the button enabled; with none, the selection is
    // cleared with -1 and the button disabled.
    if (rowCount > 0) {
      listGrid.setSelection(0,0);
      detailButton.setEnabled(true);
    } else {
      listGrid.setSelection(-1, -1);
      detailButton.setEnabled(false);
    }
    
    // A total of zero leaves the label blank instead of showing 0.
    int total = service.getTotal();
    if (total == 0) {
      totalLabel.setText("");
    } else {
      totalLabel.setText("関連グループ・世帯売掛残計：" + PriceFormat.toString(total));    
    }
  }

  /**
   * Reloads the rows using the customer already held by service.
   */
  public void reset() {
    loadCustomer(service.getCustomer());
  }

  @EventHandler
  @SuppressWarnings("unused") // event binding by name
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // The detail button follows the selection; with no row selected, nothing is notified.
    detailButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    Customer customer = service.rowAt(e.row).customer;
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);    
    customerStore.select(this, customer);
  }

  @Bound
  public Label2 totalLabel;

  @Bound
  public Button detailButton;

  @EventHandler
  @SuppressWarnings("unused") // event binding by name
  public void showDetail(SelectionEvent e) {
    // Uses the grid's current selection rather than an event row, and does nothing when no row is
    // selected.
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    Customer customer = service.rowAt(row).customer;
    new TradeListPanel.TradeListDialog(getShell(), customer.getName() + "様 売掛")
        .show(session, customer, true, true);
  }
}
