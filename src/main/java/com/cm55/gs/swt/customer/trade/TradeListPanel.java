/*
 * Lists customer trades in a grid beside a TradeDetailPanel that shows the selected trade.
 * initialize creates the TradeQuery and binds the grid model to its query and joins. reset then
 * rewrites that query's SQL from the customer, fixedOnly and creditOnly filters and selects the
 * last row. Choosing a grid row loads that trade's record from the query list into the detail
 * panel. Each setter calls reset, which uses tradeTables, so initialize must have run before any
 * setter.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeQuery;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.MoneyColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.SerialColumn;
import com.cm55.gs.orm.data.TradeColumn.StateColumn;
import com.cm55.gs.orm.data.TradeColumn.TimeColumn;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * TradeList のリスト表示とダイアログ。
 * 現在取引の一覧を表示する。Customerを指定すると、その客の取引が表示される。
 */
public class TradeListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(TradeListPanel.class);
  
  @Bound
  public Group listGroup;
  
  /** 取引リスト表示グリッド */
  @Bound public TradeListGrid tradeListGrid;

  /** 取引明細パネル */
  private TradeDetailPanel tradeDetail;

  public TradeListPanel() {
    // The detail panel is registered as a child before its panel item is placed in the GridItem,
    // where 20 and 80 are paired with the list and detail items.
    addChildren(tradeDetail = new TradeDetailPanel());
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            null,
            new GridItem(null, new Item[] {
                new LabeledItem("listGroup", "取引リスト", new FieldItem("tradeListGrid", TradeListGrid.class)),
                tradeDetail.getPanelItem()
            }, new int[] {20,80}),
            null)
    );
  }

  /** 取引テーブル */
  private TradeQuery tradeTables;

  /** 初期化 */
  @Override
  protected void initialize() {
    // Created here, so reset and tradeSelection, which both use it, work only after initialize.
    tradeTables = new TradeQuery(session);

    TradeListGrid tradeListGrid = this.tradeListGrid;
    // Each ColumnDef reads one field from the main query or one of its joins, while the three
    // anonymous TradeColumns build their text from the whole CustomerTrade record. The 11 strings
    // passed to loadTableData match these 11 columns by position, with null at the customer
    // column.
    TradeGridModel model = new TradeGridModel(
        tradeTables,
        new ColumnDef[] {
            new StateColumn("状態", tradeTables.query, "ctd_trade_state", TradeState.class),
            new DateColumn("日付", tradeTables.traceJoin,"trc_date"),
            new TimeColumn("時刻", tradeTables.traceJoin,"trc_time"),
            new NameColumn("スタッフ", tradeTables.personJoin,"psn_name"),
            new NameColumn("端末", tradeTables.serverJoin,"trm_name"),
            new SerialColumn("No.", tradeTables.query,"ctd_serial"),
            tradeTables.customerDetailJoin.new NameColumn("顧客"),
            new TradeColumn("種別", tradeTables.query,1) {
              @Override
              public String format(int index) {
                CustomerTrade rec = (CustomerTrade)getRecord(index);
                return rec.getTradeType().desc;
              }
            },
            new MoneyColumn("合計金額", tradeTables.query,"ctd_sales_price"),
            new TradeColumn("売掛残額", tradeTables.query,2) {
              @Override
              public String format(int index) {
                CustomerTrade rec = (CustomerTrade)getRecord(index);
                return rec.getReceivableMoney().toString();
              }
            },
            new TradeColumn("締", tradeTables.query,1){
              @Override
              public String format(int index) {
                CustomerTrade rec = (CustomerTrade)getRecord(index);
                // ○ when ctd_close_number is non-zero, blank when it is zero.
                return rec.ctd_close_number != 0 ? "○":"";
              }
            }
        });
    // 顧客列は幅指定なし
    tradeListGrid.loadTableData(model, new String[] {"状態＊＊","1111/11/11**", "20:20:20**", "＊＊＊＊＊＊＊＊","＊＊＊＊＊＊＊＊","12345678",
      null, "＊＊＊","0123456789012","0123456789012","***"});
    
    // Selection events are routed by method name to tradeSelection.
    this.tradeListGrid.addListener(GridSelectionEvent.class, this,"tradeSelection");

    // Hook called last, after the grid model and listener are in place.
    init();
  }
  
  /**
   * Empty here; initialize calls it as its final step.
   */
  protected void init() {
  }

  /** 顧客 */
  protected Customer customer;

  /** 未完了のみ抽出するときtrue */
  protected boolean fixedOnly = true;
    
  /** 売掛のみを抽出するときtrue */
  protected boolean creditOnly;

  /** 顧客を設定する */
  public void setCustomer(Customer customer) {
    // Each setter rebuilds the query at once through reset.
    this.customer = customer;
    reset();
  }

  public void setFixedOnly(boolean fixedOnly) {
    this.fixedOnly = fixedOnly;
    reset();
  }
  public void setCreditOnly(boolean creditOnly) {
    this.creditOnly = creditOnly;
    reset();
  }

  //指定した条件でリストを再生成する
  protected void reset() {
    //WHERE句を作成
    StringBuilder where = new StringBuilder();
    //どの顧客か
    if (customer != null) {
      where.append("where ctd_customer_id=" + customer.f_id + " and");
    } else {
      //顧客指定なしは条件なし
      where.append("where");
    }
    // With customer f_id 5, fixedOnly true and creditOnly false, the clause is "where
    // ctd_customer_id=5 and ctd_trade_state=" followed by FIXED's ordinal. Without a customer it
    // starts directly with the state condition. When fixedOnly is false, the state condition
    // becomes ctd_valid=1.
    if (fixedOnly) where.append(" ctd_trade_state=" + TradeState.FIXED.ordinal());
    else where.append(" ctd_valid=1");
    // Appended with "and", so it narrows whichever state condition came before it.
    if (creditOnly) where.append(" and ctd_recovery_method_id is not null");
    if (log.isTraceEnabled()) log.trace("resetTradeList "+where.toString());
    // The left outer join keeps trades that have no matching trace row, and sorting by trace date
    // then time puts the latest trade last.
    tradeTables.query.setSql("select C.f_id from gs_cust_trade C "+
        " left outer join gs_trace T on T.f_id=C.ctd_trace_id "+
          where.toString()+" order by T.trc_date,T.trc_time");
    
    // If the list has rows, for example 12, row 11 (the latest by the sort) is selected in column
    // 0. If it is empty, the selection is cleared and the detail panel is given null.
    int zIndex = tradeListGrid.getRowCount();
    if (zIndex <= 0) {
      tradeListGrid.setSelection(-1, -1);
      tradeDetail.setTrade(null);
    } else {
      tradeListGrid.setSelection(zIndex - 1, 0);
    }
  }

  /**
   * Gridの取引選択イベント
   */
  @EventHandler
  protected void tradeSelection(GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("tradeSelection "+e.row);
    // A negative row means nothing is selected and is ignored.
    if (e.row < 0) return;
    // The record is fetched from the query's list at the grid row index and passed to the detail
    // panel.
    CustomerTrade trade = tradeTables.list.getRecord(e.row,CustomerTrade.class);
    TradeModel tradeModel = new TradeModel(session, trade.f_id);
    tradeDetail.setTrade(trade);
  }
  
  public static class TradeListDialog extends AbstractPanelDialog<TradeListPanel> {
    public TradeListDialog(Control parent, String title) {
      super(parent, title, new TradeListPanel());
      // The list group's heading shows the same title as the dialog.
      panel.listGroup.setText(title);
    }
    public void show(Session session, Customer customer, boolean fixedOnly, boolean creditOnly) {
      // The session and shell are passed to the panel first. Each setter then calls reset, and the
      // final reset rebuilds the query with all three values in place before the dialog opens.
      panel.init(session, getShell());
      panel.setCustomer(customer);
      panel.setFixedOnly(fixedOnly);
      panel.setCreditOnly(creditOnly);
      panel.reset();
      open(session);
    }    
  }
}
