/*
 * Lets the user match one incoming customer payment against a single candidate receivable trade,
 * and then records the reconciliation. setReceiving shows the payment, asks ReceivableModel for
 * trade slots near the payment amount, and passes their ids to the trade query behind the
 * candidate grid. Selecting a row fills the text area with the slot, its customer, any customer
 * mismatch and the shortfall or excess, and keeps selectedSlot and warningText for the buttons.
 * The 消込 button confirms any warning, then reconcile updates the payment, the trade and the
 * allocation inside one entity-cache transaction. ReconcileWindow hosts the panel and turns close
 * into a dialog result.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.ReceivingPanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.PriceFormat;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入金と消込対象受注のマッチングを行うダイアログ。
 * 
 * 簡易消込用
 * 
 */
public class ReconcileDialog2 extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ReconcileDialog2.class);

  public ReconcileDialog2() {

    addChildren(
        receivingPanel = new ReceivingPanel()
    );

    // String names given to FieldItem and ButtonItem match this class's @Bound fields and
    // @EventHandler methods, such as candidateGrid, okButton and showTrade, so renaming only one
    // side breaks the wiring.
    Item paramsPanel = new Layouts.ColumnLayout(
        new LabeledItem(null, "入金内容", receivingPanel.getPanelItem()),
        new LabeledItem(null, "消込候補", new FieldItem("candidateGrid", TradeListGrid.class)),
        null
    );

    Item selectionItem = new LabeledItem(null, "消込選択",
        new Layouts.ColumnLayout(
            null,
            new FieldItem("selectionArea", TextItem.class),
            new ActionItem(new ButtonItem("tradeButton", "取引詳細", "showTrade"))
        )
    );

    Item buttonsItem = new ItemGroup(new Item[] {
        new ButtonItem("okButton", "消込", "ok"),
        new ButtonItem(null, "キャンセル", "cancel")
    });

    // The upper area is split 70 to 30 between the payment-and-candidates column and the selection
    // column; the bottom row holds the help button and the grouped action buttons.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            null,
            new GridItem(
                new Item[] { paramsPanel, selectionItem },
                new int[] { 70, 30 }
            ),
            new Layouts.CompositeItemBuilder(
                new ButtonItem(null, "ヘルプ", "help"),
                null,
                buttonsItem
            )
        )
    );
  }

  /**
   * 「ヘルプ」ボタン
   */
  @EventHandler
  public void help(SelectionEvent e) {
    new HelpLauncher("window/delivery/ReceiveHistory.html#Simple").show();
  }

  @Bound
  public TradeListGrid candidateGrid;
  /**
   * Finds candidate trade slots for a payment; it is created in initialize, once the session is
   * available.
   */
  private ReceivableModel allocator;
  private ReceivingPanel receivingPanel;
  private CustomerReceiving receiving;
  /**
   * Candidate slots from the last setReceiving; the selection handler indexes this array with the
   * grid row, so row n stands for slots[n].
   */
  private ReceivableModel.TradeSlot[] slots;
  /**
   * Query that supplies the customer, date and time columns of the candidate grid; each
   * setReceiving replaces its trade id list.
   */
  private CustomerTrade.TradeQuery tradeQuery;

  @Bound
  public Button okButton;

  @Bound
  public TextItem selectionArea;

  @Bound
  public Button tradeButton;

  @Override
  protected void initialize() {
    // Both objects need the session, and bindGrid reads tradeQuery, so they must be built before
    // bindGrid is called.
    allocator = new ReceivableModel(session);
    tradeQuery = new CustomerTrade.TradeQuery(session);
    bindGrid();
  }

  /**
   * 候補テーブル構築
   */
  private final void bindGrid() {

    // The 種類 and 金額 columns read slots by row, while the other columns come from tradeQuery, so
    // the row only agrees with itself while the query returns rows in the order of the ids taken
    // from slots.
    candidateGrid.loadTableData(
        new TradeGridModel(
            // 取引クエリ
            tradeQuery,

            // カラム
            new ColumnDef[] {
                new TradeColumn.NameColumn("種類") {
                  @Override
                  public String format(int row) {
                    return slots[row].getLabel();
                  }
                },
                new TradeColumn.MoneyColumn("金額", null) {
                  @Override
                  protected Number getObject(int row) {
                    return slots[row].getSaleAmount().toInteger();
                  }
                },
                tradeQuery.customerDetailJoin.new NameColumn("顧客"),
                new TradeColumn.DateColumn("取引日付", tradeQuery.traceJoin, "trc_date"),
                new TradeColumn.TimeColumn("取引時刻", tradeQuery.traceJoin, "trc_time") 
            }
        ),

        // サンプル
        new String[] {"＊＊＊＊", "01234567890",
            "\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a",
            "1111/11/11/　", "11:11:11:　　"}
    );

    /*
     * 選択変更時イベントバインド
     */
    candidateGrid.addListener(GridEvents.GridSelectionEvent.class, this, "candidateSelection");
    // Nothing is selected yet, so the controls that depend on selectedSlot start disabled;
    // candidateSelection enables them.
    okButton.setEnabled(false);
    tradeButton.setEnabled(false);
    selectionArea.setEnabled(false);
    // 編集はできない
    selectionArea.setEditable(false);
  }
  
  /**
   * 処理対象となる入出金を指定する。
   */
  protected void setReceiving(CustomerReceiving receiving) {
    // Stored for candidateSelection and reconcile, which both read its amount, customer and
    // payment method.
    this.receiving = receiving;
    /* GUI更新 */
    receivingPanel.load(receiving);
    
    /** 1000円以下のものも考慮する */
    slots = allocator.findSlotsInRange(receiving.crc_amount, new GsMoney(1000));
    // Ids are collected in slot order so that grid rows can line up with slots; when no slots are
    // found, an empty id array is passed.
    ArrayList<Long> ids = new ArrayList<Long>(slots.length);
    for (ReceivableModel.TradeSlot slot: slots) {
      ids.add(slot.getTradeId());
    }
    /* 紐付く取引一覧 */    
    tradeQuery.setIds(ids.toArray(new Long[0]));
  }

  @EventHandler
  protected void candidateSelection() {
    if (logger.isTraceEnabled()) logger.trace("candidateSelection");
    // A negative row means no selection; the branch clears the text, disables the buttons and
    // drops selectedSlot and warningText, so the buttons cannot act on a stale slot.
    int row = candidateGrid.getSelectedRow();
    
    // 非選択状態
    if (row < 0) {
      okButton.setEnabled(false);
      selectionArea.setText("");
      tradeButton.setEnabled(false);
      selectedSlot = null;
      warningText = null;
      return;
    }
    
    // 選択状態
    okButton.setEnabled(true);
    tradeButton.setEnabled(true);
    ReceivableModel.TradeSlot slot = slots[row];

    // 表示文字列を編集
    StringBuilder sb = new StringBuilder();
    // sb builds the full explanation shown in selectionArea, while warnSb collects only the points
    // the user must confirm before 消込; an empty warnSb means no confirmation is needed.
    StringBuilder warnSb = new StringBuilder();
    sb.append(slot.toString());
    
    /* 受注の顧客 */
    CustomerInfo info = CustomerInfo.find(session, slot.getCustomerId());
    // A missing customer record is reported as 顧客不明 instead of failing.
    if (info != null) sb.append("\n\n顧客：" + info.name + "　" + info.describe());
    else sb.append("\n\n顧客不明");
    
    // 取引先 != 入出金先チェック
    if (receiving.crc_customer_id != null && !receiving.crc_customer_id.equals(slot.getCustomerId())) {
      // The mismatch check runs only when the payment already has a customer; a payment without
      // one is given the slot's customer later, in reconcile.
      sb.append("\n※入金顧客と消込対象取引顧客が異なります。");
      warnSb.append("\n入金顧客と消込対象顧客が異なります。");
    }

    /* 一致判定 */    
    sb.append("\n\n※");
    // Shortfall case: a sale of 10,000 and a payment of 9,560 give 440. reconcile stores this as
    // crc_transfer_fee when the method has cpm_transfer_fee set, and as crc_discount otherwise;
    // only the transfer-fee case adds a warning.
    if (slot.getSaleAmount().compareTo(receiving.crc_amount) > 0) {
      GsMoney amount = slot.getSaleAmount().subtract(receiving.crc_amount);
      sb.append("売掛に対して入金が " + amount.toString() + "円不足しています");
      
      PaymentMethod method =  receiving.getMethod();
      if (method.cpm_transfer_fee) {  
        sb.append("この金額は差し引かれた振込手数料として記録されます。");
        warnSb.append("\n入金不足 " + amount.toString() + "円は振込手数料として記録します。");
      } else {
        sb.append("この金額は入金時値引きとして記録されます。");
      }
    } else if (slot.getSaleAmount().compareTo(receiving.crc_amount) < 0) {
      // Excess case: a payment of 10,500 against a sale of 10,000 gives 500. reconcile records
      // nothing for it and credits the trade with the sale amount only.
      int diff = receiving.crc_amount.subtract(slot.getSaleAmount()).toInteger().intValue();
      sb.append("売掛に対して入金が " + PriceFormat.toString(diff) + "円超過です");
      warnSb.append("\n入金超過 " + PriceFormat.toString(diff) + "円は単純に無視されます");       
    } else sb.append("売掛額と入金額が一致しています。");    
    selectionArea.setText(sb.toString());
    
    selectedSlot = slot;
    // warningText stays null when no warning applies, and ok uses that to skip the confirmation
    // dialog.
    warningText = warnSb.length() > 0 ? warnSb.toString() : null;
  }

  /**
   * 「取引詳細」ボタン
   */
  @EventHandler
  public void showTrade(SelectionEvent e) {
    // Reached through tradeButton, which candidateSelection enables only after setting
    // selectedSlot.
    new TradeDetailPanel.TradeViewWindow(tradeButton).showTrade(session, selectedSlot.getTradeId());
  }

  /**
   * 「消込」ボタン
   */
  @EventHandler
  public void ok(SelectionEvent e) {
    assert(selectedSlot != null);
    // A warning from candidateSelection must be confirmed; declining leaves the dialog open and
    // writes nothing.
    if (warningText != null) {
      boolean yes = MessageDialogs.askConfirm(okButton.getShell(), warningText + "\nよろしいですか？");
      if (!yes) return;                 
    }

    // All writes in reconcile go through the session's entity cache as one transaction; if
    // reconcile throws, the exception leaves before close(true), so the dialog stays open.
    Transaction savePt = session.setSavePoint();
    try {
      reconcile();
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    close(true);    
  }
  
  /**
   * 消込を行う。
   * 入出金データ自体の登録も行う。
   */
  protected void reconcile() {
    // The trade is always credited with the slot's full sale amount, whatever the payment amount
    // is.
    GsMoney reconcileAmount = selectedSlot.getSaleAmount();
    Trace trace = TraceFactory.getWriteTraceStore(okButton, session);
    /* 入出金チェック、現金、振込か */
    PaymentMethod method = receiving.getMethod();
    PayAllocation.PayAllocationStore allocStore = (PayAllocation.PayAllocationStore) session.getRelated(PayAllocation.class);
    // A payment without a customer takes the slot's customer; any suspended points are then added
    // to that customer's rewards, moved into crc_point_amount and cleared.
    if (receiving.crc_customer_id == null) {
      receiving.crc_customer_id = selectedSlot.getCustomerId();
      /* 保留ポイントを入金ポイント残高に変更 */
      if (receiving.crc_suspended_point.isPositive()) {
        CustomerRewardSummary rewardsModel = new CustomerRewardSummary(receiving.getCustomer());
        rewardsModel.addRewards(receiving.crc_suspended_point);
        receiving.crc_point_amount = receiving.crc_suspended_point;
        receiving.crc_suspended_point = GsMoney.ZERO;
      }
    }
    /* 不足分 */
    GsMoney shortOrOver = receiving.crc_amount.subtract(selectedSlot.getSaleAmount());
    // Only a shortfall is recorded: its absolute value goes to the transfer fee or the discount,
    // depending on the payment method, while an excess leaves both fields untouched.
    if (shortOrOver.isNegative()) {
      shortOrOver = shortOrOver.negate();
      if (method.cpm_transfer_fee) receiving.crc_transfer_fee = shortOrOver;
      else receiving.crc_discount = shortOrOver;
    }
    
    /* 入出金ステータスを消込済みに変更 */
    receiving.setState(CustomerReceiving.ReceivingState.RECONCILED);
    // The payment is written after its customer, points, fee or discount and state have been set,
    // so a single write stores them all.
    receiving.write(null);
    /* 受注関係処理、入出金残金との相殺 */
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    // The trade's received amount grows by reconcileAmount, and recalcState derives the trade's
    // new state from it before the write.
    CustomerTrade custTrade = tradeStore.getRecord(selectedSlot.getTradeId());
    custTrade.ctd_received_amount = custTrade.ctd_received_amount.add(reconcileAmount);
    custTrade.recalcState();
    custTrade.write(null);

    /* 入出金と受注の関係を作成 */
    if (reconcileAmount.isPositive()) {
      // A zero or negative sale amount creates no allocation record, although the payment and the
      // trade are still written.
      allocStore.add(trace.f_id, receiving.f_id, reconcileAmount, custTrade.f_id);
    }
  }

  /**
   * Slot chosen in the grid and the warning text for it; both are reset to null when the selection
   * is cleared.
   */
  protected ReceivableModel.TradeSlot selectedSlot;
  protected String warningText;

  /**
   * 「キャンセル」ボタン
   */
  @EventHandler
  public void cancel(SelectionEvent e) {
    close(false);
  }

  /**
   * Hook that does nothing here; ReconcileWindow overrides it to store the result and close the
   * window, and both ok and cancel end here.
   */
  protected void close(boolean result) {
  }

  /**
   * Modal window that hosts the panel; the anonymous subclass routes close into this window's
   * result field.
   */
  public static class ReconcileWindow extends BaseDialog {
    protected ReconcileDialog2 dialog = new ReconcileDialog2() {
      @Override
      protected void close(boolean r) {
        ReconcileWindow.this.result = r;
        ReconcileWindow.this.close();
      }
    };        
    protected boolean result;
    public ReconcileWindow(Control parentControl) {
      super(parentControl, "簡易消込", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(dialog.getPanelItem()));
    }
    
    /**
     * Initialises the panel with the session and shell, loads the payment and its candidates,
     * sizes the shell and restores the saved bounds. It returns result as set by the overridden
     * close, which is false unless close ran with true.
     */
    public boolean execute(Session session, CustomerReceiving receiving) {
      dialog.init(session, getShell());
      dialog.setReceiving(receiving);
      getShell().pack();
      restoreBounds(session);
      return result;
    }
    
    @Override
    public void onDisposed() {
      // The inner panel is disposed before the window's own disposal.
      dialog.dispose2();
      super.onDisposed();
    }
  }
}
