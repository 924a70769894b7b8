/*
 * Keeps a list of test customers filled from the customer clipboard and shows it in a grid whose
 * row i is customerList entry i. Picking a row informs the customer store and raises a
 * CustomerSelection event, and deselecting raises it with null. The embedded customer tab set is
 * laid out here, but this panel does not subscribe to its events.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.clip.CustomerClipList;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * \u9867客\u3092\u9078\u629e\u3059\u308b\u3002
 */
public class CustomerSelectionPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CustomerSelectionPanel.class);
  
  @Bound
  public Grid dataGrid;
  
  private CustomerTabSet customerPanel;
  
  /**
   * Backs the grid rows; clear swaps in a new list, and the columns read this field on each draw.
   */
  private List<Customer> customerList = new ArrayList<>();
  
  public CustomerSelectionPanel() {
    addChildren(customerPanel= new CustomerTabSet());
    
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("dataGrid", Grid.class),
      new Layouts.CompositeItemBuilder(
        customerPanel.getPanelItem(), null,
        new ItemGroup(new Item[] {
          new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"),
          new ButtonItem(null, "クリア", "clear")
        })))
    );
  }

  @Override
  protected void initialize() {
    dataGrid.setRowSelect(true);
    // Both columns index customerList by row at draw time, so the row count must follow every
    // change to the list.
    dataGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return customerList.get(row).cst_code;
        }
      },
      new Column("名称･規格", null) {
        @Override
        protected String getText(int row) {
          return customerList.get(row).getName();
        }
      }
    });
    
    // Bound by the string "CustomerSelection", which must match the handler's method name exactly.
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "CustomerSelection");
  }
  
  @EventHandler
  public void CustomerSelection(GridEvents.GridSelectionEvent e) {
    int row = dataGrid.getSelectedRow();
    if (row < 0) {
      // No selected row is passed on as a null customer, so the editor falls back to its message.
      dispatch(new CustomerSelection(null));
      return;
    }
    Customer Customer = customerList.get(row);
    Customer.CustomerStore CustomerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    // The store is notified before this panel's listeners receive the event.
    CustomerStore.select(this, Customer);
    dispatch(new CustomerSelection(Customer));
  }
  
  @EventHandler
  public void getClip(SelectionEvent e) {
    // All clipboard customers are appended without checks, so repeats are possible; the last one
    // becomes selected.
    Customer [] Customer = CustomerClipList.getInstance().queryRecords(session);
    customerList.addAll(Arrays.asList(Customer));
    dataGrid.setRowCount(customerList.size());
    dataGrid.setSelection(customerList.size()-1, 0);
  } 
  @EventHandler
  public void clear(SelectionEvent e) {
    customerList = new ArrayList<>();
    dataGrid.setRowCount(0);
    // Row count 0 with selection -1 leaves an empty grid with nothing selected.
    dataGrid.setSelection(-1, 0);
  }
  
  /**
   * Created only by this panel, since its constructor is private.
   */
  public class CustomerSelection {
    public final Customer customer;
    private CustomerSelection(Customer customer) {
      this.customer = customer;
    }
  }
}
