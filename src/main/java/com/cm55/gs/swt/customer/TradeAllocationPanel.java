/*
 * Editor for one customer receiving (payment). The top half shows the receiving through
 * ReceivingPanel. The bottom half is a notebook that shows one of two pages: a grid of the trades
 * the payment was reconciled against, or a notice that the payment is on hold. refresh picks the
 * page from the record's state and, for reconciled receivings only, builds the ReconcileModel that
 * every grid column reads by row. Selecting a grid row enables the detail button, which opens the
 * selected trade in its own view window.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.closing.ReconcileModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.NotebookWidget;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ItemContainer.TopCenterAlign;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入金ごとの、個別の消込詳細表示
 * 
 */
public class TradeAllocationPanel extends AbstractEditor<CustomerReceiving> {

  // 入金情報
  protected ReceivingPanel paymentSection;
  // 消込の状態。消込済みでなければnull
  protected ReconcileModel allocations;

  @Bound
  public Grid allocGrid;
  @Bound
  public Button detailButton;
  @Bound
  public NotebookWidget note;

  public TradeAllocationPanel() {
    super(CustomerReceiving.class, false);

    addChildren(
        paymentSection = new ReceivingPanel()
    );

    // Two notebook pages in fixed order: index 0 holds the grid and detail button, index 1 the
    // on-hold notice; refresh selects them by these indices.
    ItemList2 noteItem = new ItemList2("note", new Item[] {
        // 取引一覧がある場合
        new Layouts.ColumnLayout(null, new FieldItem("allocGrid", Grid.class),
            new ActionItem(new ButtonItem("detailButton", "詳細表示", "showDetail"))
        ),
        // 取引一覧がない場合
        new TopCenterAlign(new SpacerItem(null, "入金は保留中です"))
    });

    // Splits the form into two items with weights 50 and 50, receiving info first and
    // reconciliation targets second.
    panelItem = new FormItem(this,
        new GridItem(
            new Item[] {
              // 入金情報
              new LabeledItem(null, "入金情報", paymentSection.getPanelItem()),
              // 消しこみ情報
              new LabeledItem(null, "消込対象取引", noteItem)
            }, new int[] {50, 50}));
  }

  @Override
  protected void initialize() {
    allocGrid.setRowSelect(true);
    // Every column goes through allocations.getAlloc(row), so rows only appear after refresh has
    // built the model and set the row count.
    allocGrid.setColumns(new Column[] {
        new RightTextColumn("消込金額", "1234567890") {
          @Override
          public String getText(int row) {
            return allocations.getAlloc(row).getAllocation().cpa_amount.toString();
          }
        },
        new Column("取引日時", "1111/11/11 11:11:11*") {
          @Override
          public String getText(int row) {
            Trace trc = allocations.getAlloc(row).getTradeDetails().getTrace();
            // Date and time from the trade's trace, joined by a single space.
            return trc.trc_date + " " + trc.trc_time;
          }
        },
        new NumberColumn("No.", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return allocations.getAlloc(row).getTradeDetails().ctd_serial;
          }
        },
        new Column("取引顧客", null) {
          @Override
          public String getText(int row) {
            Customer c = 
            allocations.getAlloc(row).getTradeDetails().getCustomer();
            // Trades with no customer show an empty cell.
            if (c == null) return "";
            return c.getName();
          }
        },
        new RightTextColumn("取引総額", "1234567890") {
          @Override
          public String getText(int row) {
            return allocations.getAlloc(row).getTradeDetails().ctd_sales_price.toString();
          }
        }        
    });
    // Grid selection events are routed to gridSelection by method name.
    allocGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    // Stays disabled until a row is selected.
    detailButton.setEnabled(false);
  }

  @Override
  protected void refresh() {
    // Receiving info is shown for every state.
    paymentSection.load(record);
    // Only RECONCILED receivings have allocations to list; any other state switches to the on-hold
    // page without touching the grid.
    if (record.getState() == CustomerReceiving.ReceivingState.RECONCILED) {
      allocations = new ReconcileModel(record);
      // Row count equals the number of allocations in the model, e.g. 3 allocations give 3 rows.
      allocGrid.setRowCount(allocations.size());
      note.select(0);
    } else {
      note.select(1);
    }
  }

  @EventHandler
  public void gridSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected and disables the button.
    detailButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void showDetail(SelectionEvent e) {
    int row = allocGrid.getSelectedRow();
    // Checks the selection again instead of relying on the button state.
    if (row < 0) return;
    // The trade details id is passed to the viewer window together with the session, and the
    // window shows that trade.
    Long stqId = allocations.getAlloc(row).getTradeDetails().f_id;
    new TradeDetailPanel.TradeViewWindow(getShell()).showTrade(session, stqId);
  }

  public static class TradeAllocationDialog extends AbstractEditor.EditorDialog<CustomerReceiving> {
    public TradeAllocationDialog(Control parentControl) {
      super(parentControl, "消込内容",  new TradeAllocationPanel());
    }
  }
}
