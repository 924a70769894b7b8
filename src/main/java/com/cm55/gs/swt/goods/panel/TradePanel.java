/*
 * Lists the valid customer trades that contain a given goods within a date span, as a child panel
 * of SumHistoryPanel. loadTrades fetches only the matching trade ids and keeps them in tradeIds.
 * Each grid cell then loads its trade by id through the session's TradeStore. Selecting a row
 * enables a button that opens the trade's detail window for that id.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class TradePanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(TradePanel.class);

  public TradePanel() {
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(null,
        new FieldItem("tradeGrid", Grid.class),
        new ActionItem(
          new ButtonItem("showButton", "表示", "showTrade")
        )
      )
    );
  }
  
  /** 売上グリッド */
  @Bound public Grid tradeGrid;
  
  /** 表示ボタン */
  @Bound public Button showButton;

  /** 商品 */
  protected Goods goods;
  
  /** 期間 */
  protected DateSpan dateSpan;
  
  /** 売上サービス */
  protected CustomerTrade.TradeStore customerService;

  /** 売上IDリスト */
  protected Long[] tradeIds;
  
  @Override protected void initialize() {
    // The store is looked up from the session for CustomerTrade and cast to TradeStore; every cell
    // lookup goes through it.
    customerService = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    tradeGrid.setRowSelect(true);
    tradeGrid.setColumns(new Column[] {
        new Column("状態", "状態状態") {
          @Override protected String getText(int row) {
            return tradeAt(row).getState().desc;
          }
        },
        new Column("日時", "1111/11/11 11:11:11*") {
          @Override protected String getText(int row) {
            Trace trace = tradeAt(row).getTrace();
            return trace.trc_date + " " + trace.trc_time;
          }
        },
        new NumberColumn("No.", "12345678") {
          @Override protected Number getNumber(int row) {
            return tradeAt(row).ctd_serial;
          }
        },
        new Column("スタッフ", null) {
          @Override protected String getText(int row) {
            Trace trace = tradeAt(row).getTrace();
            return trace.getStaff().getName();
          }
        },
        new Column("端末", null) {
          @Override protected String getText(int row) {
            Trace trace = tradeAt(row).getTrace();
            return trace.getTerminal().trm_name;
          }
        },
        new Column("種別", "種別＊") {
          @Override protected String getText(int row) {
            return tradeAt(row).getTradeType().desc;
          }
        },
        new RightTextColumn("金額", "1234567890") {
          @Override protected String getText(int row) {
            return tradeAt(row).ctd_sales_price.toString();
          }
        }
      }
    );
    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");
    
    showButton.setEnabled(false);
  }

  /**
   * Private and empty; nothing in this class calls it.
   */
  private final void onClear() {
  }
  
  /** 指定された商品、期間にリセットします。 */
  protected void loadTrades(Goods goods, DateSpan dateSpan) {
    if (log.isTraceEnabled()) log.trace("reset " + goods + ", " + dateSpan);
    this.goods = goods;
    this.dateSpan= dateSpan;
    // A null goods or span empties the id array and the grid, so tradeAt is never asked for a row
    // that no longer exists.
    if (goods == null || dateSpan == null) {
      tradeIds = new Long[0];
      tradeGrid.setRowCount(0);
      return;
    }
    // Only valid trades (ctd_valid=1) containing this goods are selected, filtered by the trace
    // date between the span's start and end, which are bound as parameters and are inclusive under
    // SQL BETWEEN. The rows are ordered by date ascending and, within a date, by trade id
    // descending. DISTINCT makes a trade with several lines of the same goods appear once.
    this.tradeIds = session.queryArray(Long.class,
      "select distinct CT.f_id"
      + " from gs_cust_trade_goods TG"
      + " left outer join gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id"
      + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
      + " where CT.ctd_valid=1"
      + " and TG.ctg_goods_id="+goods.f_id
      + " and TR.trc_date between ? and ?"
      + " order by TR.trc_date,CT.f_id desc"
      , dateSpan.getStart(), dateSpan.getEnd()
    );
    
    if (log.isTraceEnabled()) {
      log.trace(" tradeIds "+tradeIds.length);
      for (Long id: tradeIds) {
        log.trace(" "+id);
      }
    }
    
    // After a reload no row is selected, so the show button is disabled to match.
    tradeGrid.setRowCount(tradeIds.length);
    tradeGrid.setSelection(-1, -1);
    showButton.setEnabled(false);
  }
  
  /** 売上を取得 */
  private CustomerTrade tradeAt(int row) {
    // Each cell's getText calls this, so one row costs a findById for every column that reads the
    // trade.
    return customerService.findById(tradeIds[row]);
  }
  
  /** 売上が選択された */
  @EventHandler public void tradeSelection(GridSelectionEvent e) {
    // The button is enabled only while a row is selected.
    showButton.setEnabled(e.row >= 0);
  }
  
  /** 売上を表示する */
  @EventHandler public void showTrade(SelectionEvent e) {
    int index = tradeGrid.getSelectedRow();
    if (index < 0) return;
    // The window receives the trade id, not the loaded trade object.
    new TradeDetailPanel.TradeViewWindow(getShell()).showTrade(session, tradeIds[index]);
  }
}
