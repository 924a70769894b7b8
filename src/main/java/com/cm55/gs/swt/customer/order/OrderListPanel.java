/*
 * Shows the order list as a one-column grid of trade date-times with New, Edit and Delete buttons,
 * and Factory opens it as a dialog. initialize loads an OrderList from the session, and the grid
 * pulls each cell from that list by row index, so the list must exist before the row count is set.
 * The New button chains two dialogs: CustomerSalesPanel.Dialog picks the customer and sales
 * category, then NewOrderPanel runs with that selection.
 */
package com.cm55.gs.swt.customer.order;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl;
import com.cm55.gs.bl.closing.OrderList;
import com.cm55.gs.bl.closing.trade.SalesSelection;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.order.CustomerOrderPanel.NewOrderPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class OrderListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(OrderListPanel.class);
  
  private OrderList orders;
  
  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/CustOrderList.html");
  }
  
  /**
   * These fields are filled from the layout items that carry the same names: listGrid from the
   * FieldItem and the two buttons from their ButtonItems.
   */
  @Bound public Grid listGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  
  public OrderListPanel() {
    // Each ButtonItem's last argument matches the name of an @EventHandler method below, and the
    // New button carries no field name.
    Item buttonsItem = new ItemList(
      new ButtonItem(null,      "新規", "newOrder"),
      new ButtonItem("editButton", "編集", "editOrder"),
      new ButtonItem("deleteButton", "削除", "deleteOrder")
    );
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null, 
      new FieldItem("listGrid", Grid.class),
      buttonsItem
    ));
  }
  
  @Override protected void initialize() {
    orders = new OrderList(session);
    listGrid.setRowSelect(true);
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("日時", "1111/11/11 11:11:11 "){
        @Override protected String getText(int row) {
          return orders.get(row).trade.getTrace().toDateTimeString();
        }
      }
    });
    listGrid.setRowCount(orders.size());
    
    // invokeLater defers the information message until after initialize has returned.
    MessageDialogs.invokeLater(new Runnable() {
      @Override public void run() {
        MessageDialogs.showInfo(OrderListPanel.this.getShell(), "この機能はまだ使えません");
      }
    });
  }
  
  @EventHandler public void newOrder(SelectionEvent e) {
    SalesSelection cc = (new CustomerSalesPanel.Dialog(getShell())).execute(session);
    // A null selection means the dialog produced none, so no order panel opens.
    if (cc == null) return;
    (new NewOrderPanel(getShell())).executeWith(session, cc);
  }
  
  @EventHandler public void editOrder(SelectionEvent e) {  
  }
  
  @EventHandler public void deleteOrder(SelectionEvent e) {  
  }
  
  public static class Factory extends AbstractPanelDialog<OrderListPanel> {
    public Factory(Control control) {
      super(control, "受注リスト", new OrderListPanel());
    }
  }
}
