/*
 * Lists one customer's trades within a date span. loadTrades queries only the matching trade ids,
 * and each grid cell then loads its trade by id from the trade store. The show button opens the
 * trade view for the selected row. initialize must run before loadTrades, because loadTrades uses
 * the grid and the button and tradeAt uses the store.
 */
package com.cm55.gs.swt.customer.info;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeViewWindow;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 取引履歴テーブルパネル
 * <p>
 * 「表示」ボタンを押すと、取引表示ダイアログが表示される。
 * </p>
 * <p>
 *   設定は無し。
 * </p>
 *
 */
public class TradeHistoryPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(TradeHistoryPanel.class);

  public TradeHistoryPanel() {
    panelItem = new FormItem(this,
        new ColumnLayout(null,
            new FieldItem("tradeGrid",Grid.class),
            new ActionItem(
              new ButtonItem("showButton", "表示", "showTrade")
            )
          )
    );
  }


  @Override
  protected void initialize() {

    // The store is kept because tradeAt looks up a trade by id through it for every cell drawn.
    tradeStore = (TradeStore)session.getStore(CustomerTrade.class);
    tradeGrid.setRowSelect(true);
    tradeGrid.setColumns(
      new Column("状態", "状態状態") {
        @Override
        public String getText(int index) {
          return tradeAt(index).getState().desc;
        }
      },
      new Column("日付", "1111/11/11*") {
        @Override
        public String getText(int index) {
          return tradeAt(index).getTrace().trc_date.toString();
        }
      },
      new Column("時刻", "11:11:11*") {
        @Override
        public String getText(int index) {
          return tradeAt(index).getTrace().trc_time.toString();
        }
      },
      new Column("スタッフ", null) {
        @Override
        public String getText(int index) {
          return tradeAt(index).getTrace().getStaff().getName();
        }
      },
      new Column("端末", null) {
        @Override
        public String getText(int index) {
          return tradeAt(index).getTrace().getTerminal().trm_name;
        }
      },
      new Column("種別", "種別＊") {
        @Override
        public String getText(int index) {
          return tradeAt(index).getTradeType().desc;
        }
      },
      new RightTextColumn("金額", "1234567890") {
        @Override
        public String getText(int index) {
          return tradeAt(index).ctd_sales_price.toString();
        }
      }
        );
    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");
    // The button stays disabled until tradeSelection reports a selected row.
    showButton.setEnabled(false);
  }

  private final void emptyHook() {}

  @Bound
  public Grid tradeGrid;
  @Bound
  public Button showButton;

  protected TradeStore tradeStore;
  protected Customer customer;
  protected DateSpan dateSpan;
  /**
   * Maps grid row index to trade id; its length is the grid's row count.
   */
  protected Long[] tradeIds;


  /**
   * 取引リストを読み込む
   * @param customer 顧客
   * @param dateSpan 期間
   */
  protected void loadTrades(Customer customer, DateSpan dateSpan) {

    this.customer = customer;
    this.dateSpan = dateSpan;
    // A null customer or span clears the list, which is how SalesSummaryPanel empties this panel
    // on reset.
    if (customer == null || dateSpan == null) {
      this.tradeIds = new Long[0];
      tradeGrid.setRowCount(0);
      return;
    }


    // Selects valid trades of the customer whose trace date lies in the span, with both ends
    // inclusive under SQL BETWEEN. Rows are ordered by date ascending and then by trade id
    // descending within a date. The customer id is written into the SQL text, while the dates are
    // bound as parameters. The where test on the trace date also drops trades that have no joined
    // trace row.
    this.tradeIds = session.queryArray(
      Long.class,
      "select CT.f_id from gs_cust_trade CT "+
      "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "+
      "where CT.ctd_valid=1 and CT.ctd_customer_id="+customer.f_id+" "+
      "and TR.trc_date between ? and ? order by TR.trc_date,CT.f_id desc",
      new Object[] {dateSpan.getStart(), dateSpan.getEnd()}
    );
    tradeGrid.setRowCount(tradeIds.length);
    // The old selection is cleared and the button disabled, because the same row index may now
    // point to a different trade.
    tradeGrid.setSelection(-1, -1);
    showButton.setEnabled(false);
  }

  private CustomerTrade tradeAt(int row) {
    // The row must be below tradeIds.length, which setRowCount keeps true for rows the grid asks
    // for.
    return tradeStore.findById(tradeIds[row]);
  }

  @EventHandler
  public void tradeSelection(GridSelectionEvent e) {
    showButton.setEnabled(e.row >= 0);
  }

  @EventHandler
  public void showTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    if (row < 0) return;
    new TradeViewWindow(getShell()).showTrade(session, tradeIds[row]);
  }
}
