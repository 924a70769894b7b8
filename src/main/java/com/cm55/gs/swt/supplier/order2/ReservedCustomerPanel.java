/*
 * Lists the customer reservation chains linked to a supplier order and shows the selected customer
 * beside them. loadChainsFor collects the chains of every goods line of the order, and setChains
 * replaces the array the grid columns read by row index. Selecting a row loads that customer into
 * the embedded view and dispatches a ChainHolder to listeners; the button opens the customer's
 * trade.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入発注において、他顧客の予約欄が書き込まれたに伴い、どの顧客か表示する。
 */
public class ReservedCustomerPanel extends BasePanel {

  private final static Log log = LogFactory.getLog(ReservedCustomerPanel.class);

  @Bound public Grid chainGrid;
  
  @Bound public Button showCustTradeButton;
  protected CustomerPanel customerPanel;
  /**
   * Null until setChains first runs; the grid columns index into this array, so setChains sets the
   * row count from the same array.
   */
  protected OrderChain chains[];
  
  public ReservedCustomerPanel() {
    
    // The customer view is both a child panel and part of this form, placed through its own panel
    // item in the layout below.
    addChildren(customerPanel = new CustomerPanel.CustomerViewPanel());
    
    Item buttonsItem = new ItemGroup(new Item[] {
      new ButtonItem("showCustTradeButton", "取引表示", "showCustTrade")
    });
    
    Item bodyItem = new Layouts.ColumnLayout(
      null,
      new FieldItem("chainGrid", Grid.class),
      new Layouts.CompositeItemBuilder(customerPanel.getPanelItem(), null, buttonsItem)
    );
    
    panelItem = new FormItem(this, 
      new LabeledItem(null, "予約中顧客", bodyItem)
    );
  }
  
  @Override
  protected void initialize() {
    chainGrid.setColumns(new GridControl.Column[] {
      new GridControl.NumberColumn("ｺｰﾄﾞ", "123456") {
        @Override
        protected Number getNumber(int row) {
          // Each column follows chain, trade goods, customer trade and customer for the row; the
          // three columns all read the same path.
          return chains[row].getCustTradeGoods().getCustomerTrade().getCustomer().cst_code;
        }
      },
      new GridControl.Column("顧客名", null) {
        @Override
        protected String getText(int row) {
          return chains[row].getCustTradeGoods().getCustomerTrade().getCustomer().getName();
        }
      },
      new GridControl.RightTextColumn("数量", "123456") {
        @Override
        protected String getText(int row) {
          return chains[row].coc_quantity.toString();
        }
      }
    });
    chainGrid.setRowSelect(true);
    chainGrid.addListener(GridEvents.GridSelectionEvent.class, this, "customerSelection");
    showCustTradeButton.setEnabled(false);
  }
  
  private final void doNothing() {}

  @EventHandler
  public void customerSelection(GridEvents.GridSelectionEvent e) {
    // The trade button is enabled only while a row is selected; a negative row disables it and
    // stops here.
    showCustTradeButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;

    // 顧客Panelに表示させる
    Customer customer = chains[e.row].getCustTradeGoods().getCustomerTrade().getCustomer();
    // A null customer leaves the customer view as it was, but the ChainHolder event below is still
    // sent.
    if (customer != null) {
      customerPanel.load(customer);
    }
    dispatch(new ChainHolder(chains[e.row]));
  }

  /**
   * Carries the selected chain in events dispatched by this panel; the private constructor means
   * only this panel creates them.
   */
  public class ChainHolder {
    final public OrderChain chain;
    private ChainHolder(OrderChain chain) {
      this.chain = chain;
    }
  }
  
  @EventHandler
  public void showCustTrade(SelectionEvent e) {
    
    int row = chainGrid.getSelectedRow();
    if (row < 0) return;
    
    TradeDetailPanel.TradeViewWindow viewer = new TradeDetailPanel.TradeViewWindow(getShell());
    // Opens a trade viewer for the customer trade behind the selected chain, looked up by its id.
    viewer.showTrade(session, chains[row].getCustTradeGoods().getCustomerTrade().f_id);
    
  }
  
  public void loadChainsFor(SupplierOrder suppOrder) {
    // A null order clears the list by passing an empty array, giving zero rows.
    if (suppOrder == null) {
      setChains(new OrderChain[0]);
      return;
    }
    List<OrderChain> list = new ArrayList<OrderChain>();
    for (SuppOrderGoods orderGoods: suppOrder.getOrderGoods()) {
      list.addAll(Arrays.asList(orderGoods.getChains()));
    }
    setChains(list.toArray(new OrderChain[0]));
  }
  
  public void setChains(OrderChain[] chains) {
    this.chains = chains;
    chainGrid.setRowCount(chains.length);
    // The selection is reset because an old row index may point past the end of the new array.
    chainGrid.setSelection(-1, -1);
  }

}
