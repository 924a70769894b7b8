/*
 * Shows one customer trade in a notebook whose pages, in order, are a basic-info panel, a
 * return-trade panel and an empty spacer page. setTrade picks the page by whether the trade
 * carries a return trade id and hands the trade to that page's panel. loadById fetches the trade
 * through the store taken from the session in initialize, so the panel must be initialised with a
 * session before any id is loaded. The nested dialogs call init and then load, and BasicInfoEditor
 * hosts a read-only instance in a picker dialog.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList2;
import com.cm55.grid.NotebookWidget;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 取引を参照、編集するためのパネル。
 */

public class TradeDetailPanel extends AbstractEditor<CustomerTrade> {

  private static final Logger logger = LoggerFactory.getLogger(TradeDetailPanel.class);



  // **************************************************************************
  // インスタンス変数
  // **************************************************************************

  /** 取引に関するアクセス */
  private TradeStore tradeService;

  /** 現在指定されている取引 */
  private CustomerTrade currentTrade;

  /** 基本情報パネル */
  private TradeDetailPanel2 basicPanel;

  /** 返品関係パネル */
  private ReturnTradePanel returnPanel;

  /**
   * Bound by the name "tradeNote" given to the ItemList2 in the constructor; its page indices
   * follow the order of the items listed there.
   */
  @Bound public NotebookWidget tradeNote;

  public TradeDetailPanel() {
    super(CustomerTrade.class, false);
    addChildren(basicPanel = new TradeDetailPanel2());
    addChildren(returnPanel = new ReturnTradePanel());

    // The item order fixes the page indices that setTrade selects: 0 for basic info, 1 for return
    // trades, 2 for the blank spacer shown when there is no trade.
    panelItem = new FormItem(this, new ItemList2("tradeNote", new Item[] {
        basicPanel.getPanelItem(),
        returnPanel.getPanelItem(),
        new SpacerItem(null, "")
        }));
  }

  /**
   * Passes the same flag to both child panels, through setEditable on one and setEditMode on the
   * other, and returns this so calls can be chained.
   */
  public TradeDetailPanel setEditable(boolean value) {
    if (logger.isTraceEnabled()) logger.trace("setEditable " + value);
    basicPanel.setEditable(value);
    returnPanel.setEditMode(value);
    return this;
  }

  @Override
  protected void initialize() {
    // loadById depends on this store, so loading an id before initialize has run would fail.
    tradeService = (TradeStore) session.getStore(CustomerTrade.class);
    initLayout();
  }

  /**
   * Empty hook run at the end of initialize; a subclass can override it to adjust the layout after
   * the store is set.
   */
  protected void initLayout() {
  }


  /**
   * 取引を読み込み、表示する。
   */
  @Override
  public boolean loadById(Long id) {
    // A null id clears the display without touching the store.
    if (id == null) return setTrade(null);
    // If findById returns null, setTrade shows the blank page just as it does for a null id.
    return setTrade(tradeService.findById(id));
  }

  @Override
  public boolean load(CustomerTrade custTrade) { return setTrade(custTrade); }

  /**
   * 取引を設定し、表示する。
   * @param custTrade 取引。nullも可。
   */
  public boolean setTrade(CustomerTrade custTrade) {
    // Remembered even when null. Every path returns true.
    currentTrade = custTrade;

    if (custTrade == null) {
      tradeNote.select(2);
      return true;
    }
    // A trade with ctd_return_trade_id set is a return and goes to page 1 and the return panel;
    // any other trade goes to page 0 and the basic panel.
    if (custTrade.ctd_return_trade_id == null) {
      tradeNote.select(0);
      basicPanel.load(custTrade);
    } else {
      tradeNote.select(1);
      returnPanel.load(custTrade);
    }
    return true;
  }

  /**
   * 取引を表示するだけの取引情報ウィンド。
   *
   */
  public static class TradeViewWindow extends BaseDialog {

    /**
     * Each window owns its own panel instance.
     */
    protected TradeDetailPanel detailPanel = new TradeDetailPanel();

    public TradeViewWindow(Control shell) {
      super(shell, "顧客取引表示", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyMarginLayout(contentArea, this,
          new MenuBarLayout(
              new ColumnLayout(null,
                  detailPanel.getPanelItem(),
                  new ActionItem(new ButtonItem(null, "閉じる", "close"))
                  )));
    }

    /**
     * init must come before loadById, because init is what gives the panel its session and store;
     * open runs last, with the trade already loaded.
     */
    public void showTrade(Session session, Long trade_id) {
      detailPanel.init(session, getShell());
      detailPanel.loadById(trade_id);
      open(session);
    }

    @EventHandler
    public void close(SelectionEvent e) {
      close();
    }

  }

  public static class TradeInfoDialog extends BaseDialog{
    private static final Log log = LogFactory.getLog(TradeInfoDialog.class);
    protected TradeDetailPanel detailPanel = new TradeDetailPanel();

    public TradeInfoDialog(Control shell) {
      super(shell, "顧客取引表示", null, true);
      new DialogBuilder().applyMarginLayout(contentArea, this,
          new MenuBarLayout(
              new ColumnLayout(null,
                  detailPanel.getPanelItem(),
                  new ActionItem(new ButtonItem(null, "閉じる", "close"))
                  )));
      // Fixed size of 300 by 400 for the dialog shell.
      getShell().setSize(300,400);
    }

    /**
     * Stores the session, initialises the panel and opens the dialog; loadTrade relies on this
     * init having run first.
     */
    public void openWith(Session conn) {
      session = conn;
      detailPanel.init(conn, getShell());
      open(conn);
    }

    public void loadTrade(Long id) {
      detailPanel.loadById(id);
    }

    public void close(SelectionEvent e) {
      close();
    }

    @Override
    protected void onDisposed() {
      super.onDisposed();
    }
  }

  public static class BasicInfoEditor
  extends AbstractEditor.PickerDialog<CustomerTrade>
  implements ResultDialog {

    public BasicInfoEditor(Control shell) {
      // The panel passed to super is made read-only at once, so this picker only views trades.
      super(shell, "基本情報", CustomerTrade.class, new TradeDetailPanel());
      ((TradeDetailPanel)panel).setEditable(false);
    }

    /**
     * Label for a picked trade, e.g. serial 42 gives "No.42".
     */
    @Override
    protected String formatLabel(CustomerTrade trade) { return "No." + trade.ctd_serial; }

    @Override
    public Object getContent() {
      return panel;
    }

  }
}
