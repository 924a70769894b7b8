/*
 * Runs the register tab for taking payment against a customer's outstanding receivables: pick a
 * customer, list their open trades in a grid, record a payment method and amount received, then
 * reconcile and print a receipt. Key presses in registerEdit and clicks on the function buttons
 * both end in processFunction, which sends each RegisterFunction to its handler. State is shared
 * through customer, handlerSet/handlerView, payMethod and receivedAmount. loadCustomer builds the
 * model and clear drops it, so a customer must be loaded before payment, reconciliation or
 * confirmation. confirmReceiving writes the balance, points, receiving record and reconciliation
 * in one transaction, then prints.
 */
package com.cm55.gs.swt.register.grid;

import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.receipt.ReceivableColumnsPanel;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.gs.swt.register.activity.PaymentDialog;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.ButtonControl;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.TopLeftAlign;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.PriceFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class ReceiveTab extends BasePanel implements RegisterTab {

  private static final Logger log = LoggerFactory.getLogger(ReceiveTab.class);

  /**
   * Set only through setFont and passed to every dialog this tab opens, so those dialogs use
   * whatever font the tab holds at that moment.
   */
  protected Font font;

  /**
   * ===宛先----------------------
   */
  protected Customer customer;
  protected CustomerRewardSummary points;
  /**
   * handlerSet and handlerView stay null until loadCustomer builds them, and clear sets them back
   * to null; most methods check handlerView for null to tell whether a customer is loaded.
   */
  protected ReceivableModel handlerSet;
  protected ReceivableModel.ReconcileBinder handlerView;
  /** 預かり金方法 */
  protected PaymentMethod payMethod;
  /** 預かり金額 */
  protected GsMoney receivedAmount;
  /** 宛先氏名、ポイント */
  @Bound public Label customerLabel1;
  /** 顧客詳細 */
  @Bound public Label customerLabel2;
  /** グループ世帯関連 */
  @Bound public Button associateCheck;
  /** 一覧グリッド */
  @Bound public GridEvents targetGrid;
  /** 詳細ボタン */
  @Bound public Button detailButton;
  /** 積算表示 */
  @Bound public Label totalLabel;
  /** 登録欄 */
  @Bound public KeyInputField registerEdit;
  /** =====警告領域================*/
  @Bound public Label warningLabel;
  /** レシート・スリップ */
  private ReceiptPrinter receiptSlip;
  /** 取引詳細ポップアップ・パネル */
  protected TradeDetailPanel.TradeInfoDialog detailPopup;

  /** 項目「消込」 */
  protected SizedColumn reconcileColumn = new SizedColumn("消込", "消込　") {
    // The cell shows reconciliation as a mark: ● when fully reconciled, ▲ when partly.
    @Override
    public String getText(int row) {
      return handlerView.getHandler(row).getStatusMark();
    }

    @Override
    public int getAlignment(int row) {
      return 1;
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

    // A click reconciles the row against what is left of the received amount, or takes back its
    // reconciliation; the received amount must be given first.
    @Override
    public void onClick(int row) {
      if (payMethod == null) {
        showError("まず預かり金額を指定してください");
        return;
      }
      ReceivableModel.TradeHandler handler = handlerView.getHandler(row);
      if (handler.getReconciled().isPositive()) {
        handler.toggleReconciled();
        return;
      }
      GsMoney restAmount = receivedAmount.subtract(handlerView.getTotalReconciled());
      if (restAmount.compareTo(handler.getReceivable()) >= 0) {
        handler.toggleReconciled();
        return;
      }
      handler.setReconciled(restAmount);
    }
  };
  
  /** 項目「取引日・顧客」 */
  protected SizedColumn dateCustomerColumn = new SizedColumn("取引日・顧客", "1111/11/11/＊＊＊＊＊＊＊＊") {
    @Override
    public String getText(int row) {
      return handlerView.getHandler(row).getTradeDate() + "/" + handlerView.getHandler(row).getCustomerName();
    }
  };
  /** 項目「売掛」 */
  protected SizedColumn saleColumn = new IntColumn("売掛", "01234567890") {
    // IntColumn formats the int returned here through PriceFormat, so the grid shows the trade's
    // receivable amount as a price.
    int rowValue(int row) {
      return handlerView.getHandler(row).getReceivable().toInteger();
    }
  };
  /** 項目「備考」 */
  protected SizedColumn noteColumn = new SizedColumn("備考", null) {
    @Override
    public String getText(int row) {
      String remarks = handlerView.getHandler(row).tradeSlot.trade.ctd_remarks;
      return remarks == null? "" : remarks;
    }
  };
  /** 項目「消込」 */
  protected SizedColumn reconcileAmountColumn = new IntColumn("消込", "01234567890") {
    int rowValue(int row) {
      return handlerView.getHandler(row).getReconciled().toInteger();
    }
  };

  /** 登録キーの定義 */
  protected KeyDefinitions keyDefinitions;
  /** 登録欄の入力モード */
  protected KeyInputField.NumberMode registerKeys;

  /**
   * コンストラクタ
   */
  public ReceiveTab(ReceiptPrinter receiptSlip, Session session) {
    this.receiptSlip = receiptSlip;

    /**
     * 顧客ラベル
     */
    Item customerItem = new ItemList(
      new CompositeItemBuilder(null, /** 顧客情報 */
        new SpacerItem("customerLabel1", ""), new ButtonItem2("associateCheck", "グループ・世帯も表示", "checkAssociate")),
      new SpacerItem("customerLabel2", ""));

    /**
     * 一覧グリッド
     */
    Item gridItem = new ColumnLayout(null, new FieldItem("targetGrid", GridEvents.class), null); // 本体

    // The input field and the warning label share one group, so messages from showError and
    // showMessage appear right next to where the cashier types.
    Item msgAndEditItem = new ItemList(new ItemGroup(//
      new FieldItem("registerEdit", KeyInputField.class), //
      new SpacerItem("warningLabel", "")));

    // The string names in these items match the @Bound fields and the @EventHandler methods
    // (checkAssociate, showDetail, recCustSearch), so renaming either side breaks the wiring
    // between them.
    panelItem = new FormItem(this, new LabeledItem(null, "売掛入金",
      // 本体カラム
      new ColumnLayout( // 
        customerItem, // 顧客
        new ColumnLayout(null, gridItem,
          // 詳細
          new CompositeItemBuilder(null, //
            new SpacerItem("totalLabel", ""), // 積算
            new ButtonItem("detailButton", "取引詳細", "showDetail"))),
        new ItemList(msgAndEditItem, //メッセージと登録欄
          new CompositeItemBuilder(null, createFuncButtons(session), // ファンクションキー
            new ButtonItem(null, "売掛顧客検索", "recCustSearch") // 売掛顧客
          ))))); //ファンクション
  }

  @Override protected void initialize() {
    initGrid();
  }

  private final void initGrid() {
    // registerEdit is set up first because the grid below hands its focus to registerEdit's
    // control.
    setupRegisterEdit();
    // 項目列群
    targetGrid.setColumns(reconcileColumn, dateCustomerColumn,
        saleColumn, noteColumn , reconcileAmountColumn);
    // 選択
    targetGrid.setRowSelect(true);
    // 登録欄
    targetGrid.setFocusTarget(registerEdit.getControl());
    // The handler is registered by method name, so gridSelection must keep this exact name.
    targetGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }

  /**
   * クリアする。
   */
  protected void clear() {
    // 各種データをクリア
    associateCheck.setEnabled(false); // 顧客が指定されていないので、選択不可
    // The check box is unticked here so that the next loadCustomer reads only the chosen customer,
    // without the group or household.
    associateCheck.setSelection(false);
    this.handlerSet = null;
    this.handlerView = null;
    this.customer = null;
    this.payMethod = null;
    // Reset to GsMoney.ZERO instead of null, so later arithmetic on the received amount always has
    // a value to work with.
    this.receivedAmount = GsMoney.ZERO;

    // UIをクリア
    customerLabel1.setText("");
    customerLabel2.setText("");
    targetGrid.setRowCount(0);
    clearWarning();
    showTotal();
  }

  /**
   * Acts only while the detail popup is open; with no row selected (-1) the popup is cleared,
   * otherwise it loads that row's trade.
   */
  @EventHandler protected void gridSelection() {
    if (detailPopup == null) return;
    int row = targetGrid.getSelectedRow();
    if (row < 0) {
      detailPopup.loadTrade(null);
      return;
    }

    /**
     * 現在の行によって、取引詳細表示を変更
     */
    ReceivableModel.TradeHandler handler = handlerView.getHandler(row);
    detailPopup.loadTrade(handler.getTradeId());
    
  }

  /**
   * 取引詳細
   */
  @EventHandler public void showDetail(SelectionEvent e) {

    /**
     * まだ開いてない場合オープン
     */
    if (detailPopup == null) {
      // The dispose override sets the field back to null, so the next showDetail call builds a new
      // popup instead of reusing a disposed one.
      detailPopup = new TradeDetailPanel.TradeInfoDialog(detailButton) {
        @Override
        protected void onDisposed() {
          super.onDisposed();
          detailPopup = null;
        }
      };
      detailPopup.openWith(session);
      // Focus goes back to registerEdit so that register keys keep working while the popup is
      // open.
      registerEdit.setFocus();
    }
    /**
     * 現在の行によって、取引詳細表示を変更
     */
    int row = targetGrid.getSelectedRow();
    if (row < 0) {
      detailPopup.loadTrade(null);
      return;
    }
    ReceivableModel.TradeHandler handler = handlerView.getHandler(row);
    detailPopup.loadTrade(handler.getTradeId());
  }

  /**
   * 積算金額表示
   */
  protected void showTotal() {
    // The label text depends on how far the cashier has got: no customer gives an empty label, a
    // zero receivable gives one message, no payment method shows the receivable only, and
    // otherwise the receivable, the received amount and what remains are all shown.
    if (handlerView == null) {
      totalLabel.setText("");
      return;
    }

    // 取引の値積算
    GsPrice totalReceivable = handlerView.getTotalReceivable();
    if (totalReceivable.isZero()) {
      totalLabel.setText("売掛はありません");
      return;
    }

    // ここから、得意先に対して取引が発生している

    StringBuilder buf = new StringBuilder();
    buf.append("売掛金額：" + totalReceivable.toString() + "　");

    // 預かり金が指定されていない場合
    if (payMethod == null) {
      totalLabel.setText(buf.toString() + "預かり金未指定");
      return;
    }

    // ここから預かり金がある場合

    buf.append("預かり" + payMethod.cpm_name + "：" + receivedAmount.toString() + "　");

    // The remainder is the received amount minus the total reconciled so far, for example 10000
    // received and 7500 reconciled leaves 2500; the assert expects reconciliation never to exceed
    // the received amount.
    GsPrice rest = receivedAmount.subtract(handlerView.getTotalReconciled()).toPrice();
    assert (rest.compareTo(GsPrice.ZERO) >= 0);

    if (rest.isZero()) { // 預かり金を全て使いきった場合
      buf.append("預かり残額はありません");
    } else { // 預かり金がまだ残っている場合
      buf.append("預かり残額：" + receivedAmount.subtract(handlerView.getTotalReconciled()).toString());
    }
    totalLabel.setText(buf.toString());
  }

  /**
   * レジ動作機能を処理する。
   */
  protected void processFunction(RegisterFunction func) {
    // Both the register keys and the FuncButtons arrive here; ENTER and ENTER2 share one path, and
    // CUSTOMER_SELECT passes a null keyword so that no search text is given.
    if (log.isTraceEnabled()) log.trace("processSingleFunc ... " + func);
    switch (func) {
      case DELETE_ALL_ITEMS: // 一括削除
        confirmClear();
        return;
      case ENTER: // エンター
      case ENTER2: // エンター
        confirmReceiving();
        return;
      case PREVIOUS_LINE: // 行上
        selectPreviousRow();
        return;
      case NEXT_LINE: // 行下
        selectNextRow();
        return;
      case CUSTOMER_SELECT:
        selectCustomer(null);
        return;
      case RECEIVE_BY_METHOD:
        usePoints();
        return;
      case HELP:
        showHelp();
        return;
      default:
        // Reached for any function that this tab neither binds to a key nor offers as a button.
        assert (false);
    }
  }

  /**
   * 前の行を選択
   */
  protected void selectPreviousRow() {
    int row = targetGrid.getSelectedRow();
    // Does nothing on row 0 or when nothing is selected (-1), so the selection stops at the top
    // row.
    if (row > 0) {
      targetGrid.setSelection(row - 1, 0);
    }
  }
  /**
   * 次の行を選択
   */
  protected void selectNextRow() {
    int row = targetGrid.getSelectedRow();
    // With nothing selected (-1) this selects row 0 whenever there is at least one row; on the
    // last row it does nothing.
    if (row < targetGrid.getRowCount() - 1) {
      targetGrid.setSelection(row + 1, 0);
    }
  }

  /**
   * 顧客選択機能を実行する。
   */
  protected void selectCustomer(String keyword) {
    if (log.isTraceEnabled()) log.trace("customerSelect");

    Customer selected;
    try {
      // The keyword is null when called from a function key and holds the typed text when it comes
      // from a TerminatedTextEvent; a null result means the cashier cancelled, and any exception
      // becomes a warning instead of being thrown on.
      selected = CustomerSelector.selectCustomer(targetGrid.getControl(), this.font, session, keyword);
      if (selected == null) return;
    } catch (Exception ex) {
      showError(ex.getMessage());
      return;
    }

    if (log.isTraceEnabled()) log.trace("選択 ...... " + selected.getName());
    customer = selected;
    loadCustomer();
  }

  /**
   * 売掛顧客検索する。
   */
  @EventHandler public void recCustSearch(SelectionEvent e) {
    /**
     * ReceivableCustomerSearchをオープンする。
     */
    Customer selected = new ReceivableColumnsPanel.ReceivableCustomerSearch(targetGrid.getControl()).open(session);
    // Focus returns to the input field before the null check, so it comes back even when the
    // search is cancelled.
    registerEdit.setFocus();

    /**
     * 顧客が選択されていないか -> 終了
     */
    if (selected == null) return;

    customer = selected;
    /**
     * 顧客を読み込む
     */
    loadCustomer();
  }

  /**
   * 顧客の請求情報を読み込む。
   */
  protected void loadCustomer() {
    // Rebuilds the receivable model from scratch each time a customer is chosen or the group check
    // box changes, throwing away any earlier reconciliation and payment.
    associateCheck.setEnabled(true);
    points = new CustomerRewardSummary(customer);

    // ラベルに表示
    CustomerInfo info = CustomerInfo.find(session, customer.f_id);
    customerLabel1.setText(info.name + "　ポイント数：" + points.getValidTotal());
    customerLabel2.setText(info.describe());
    // 取引を読み込む
    Set<Long> custIdSet = new HashSet<Long>();
    custIdSet.add(customer.f_id);
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    // When the group/household box is ticked, the related customers' IDs are added to the set, so
    // their receivables appear in the same grid.
    if (associateCheck.getSelection()) {
      custIdSet.addAll(customerStore.getRelatedIds(customer.f_id));
    }
    handlerSet = new ReceivableModel(session, custIdSet);
    handlerView = handlerSet.createBinder(handlerSet.getAllSlots());
    // Each reconcile change on the new binder calls handlersChanged, which redraws the grid and
    // recomputes the total label.
    handlerView.addListener(ReceivableModel.ChangeNotice.class, this, "handlersChanged");
    targetGrid.setRowCount(handlerView.getCount());

    targetGrid.redraw();

    // The payment is reset because any earlier amount received belonged to the model that was just
    // replaced.
    payMethod = null;
    receivedAmount = GsMoney.ZERO;
    showTotal();

    // 詳細表示を更新
    if (detailPopup != null) detailPopup.loadTrade(null);
  }

  /**
   * Toggling the group/household option reloads the current customer with or without the related
   * IDs.
   */
  @EventHandler public void checkAssociate(SelectionEvent e) {
    loadCustomer();
    registerEdit.setFocus();
  }

  /** まとめて削除を行う */
  protected void confirmClear() {
    if (customer == null) return;
    // Clears at once when nothing has been reconciled yet, and asks for confirmation only when
    // there is reconciliation work that would be lost.
    if (handlerView.getTotalReconciled().isZero()) {
      clear();
      return;
    }
    boolean yes = YesNoPanel.ask(targetGrid.getControl(), "一括削除", "入力途中ですが、クリアしますか？", font, session);
    if (!yes) return;
    clear();
  }

  /** 支払方法と預かり金を指定する */
  protected void usePoints() {
    if (handlerView == null) {
      showError("顧客を指定してください");
      return;
    }

    Pair<PaymentMethod, GsMoney> result = PaymentDialog.open(targetGrid.getControl(), font,
        session, false);

    // キャンセルの場合
    if (result == null) return;
    if (result.first == null) return;
    if (result.second == null) return;

    // Read before the method check because only a POINTS payment is limited by the customer's
    // valid point total.
    GsMoney availPoints = points.getValidTotal();

    // 支払方法がポイントの場合
    if (result.first.isSystem(PaymentSystem.POINTS)) {

      // ポイント数がゼロの場合
      if (availPoints.compareTo(GsMoney.ZERO) <= 0) {
        showError("顧客ポイント数がありません");
        return;
      }

      //ポイント数を越えた支払の場合
      if (result.second.compareTo(availPoints) > 0) {
        // ポイント数を越えたら、ポイント数にする
        showMessage("ポイント支払額を調整しました");
        // A points payment larger than the balance is cut down to the balance, for example 3000
        // requested with 1200 points available becomes 1200, and the cashier is told about the
        // change.
        result.second = availPoints;
      }
    }

    payMethod = result.first;
    receivedAmount = result.second;
    // Any earlier reconciliation is cleared, since it was made against the previous received
    // amount.
    handlerView.clearReconciled();
    // 再表示
    showTotal();
  }

  /**
   * 消込内容を確定して入金伝票を作成・印刷する。
   */
  protected void confirmReceiving() {
    if (handlerView == null) {
      showError("売掛入金がありません");
      return;
    }
    if (log.isTraceEnabled()) log.trace("fixReceiving");

    // 消込金額集計
    GsMoney totalReconcile = handlerView.getTotalReconciled();
    // A zero reconciliation total is refused, so no empty receiving record is ever written.
    if (totalReconcile.isZero()) {
      showError("消込金額が０です");
      return;
    }

    // おつりなし判定
    if (!payMethod.cpm_change_able && !receivedAmount.hasSameSignificant(handlerView.getTotalReconciled())) {
      // A method that does not allow change accepts only a received amount that hasSameSignificant
      // reports as matching the reconciled total.
      showError("お釣りは出せません");
      return;
    }

    // お釣り
    GsMoney change = receivedAmount.subtract(totalReconcile);

    // 確認メッセージ
    StringBuilder msg = new StringBuilder();
    msg.append("預かり" + payMethod.cpm_name + "額が " + receivedAmount.toString() + "円です\n");
    msg.append("消込金額は " + totalReconcile.toString() + "円です\n");

    // Change is the received amount minus the reconciled amount, for example 10000 − 7500 = 2500;
    // the change line is added only when change is positive.
    if (change.isPositive()) {
      msg.append("お釣りは " + change.toString() + "円です。");
    }

    boolean yes = YesNoPanel.ask(targetGrid.getControl(), "売掛入金確認", msg.toString(), font, session);
    if (!yes) return;

    // 実行
    Transaction savePt = session.setSavePoint();
    // doReceiving and commit run inside try, and clear() runs only after commit returns; an
    // exception skips the clear and the printing and is thrown on.
    Pair<CustomerReceiving, ReceivableModel.ReconcileResult[]> pair;
    try {
      pair = doReceiving(payMethod, totalReconcile, change);
      savePt.commit();
      session.commit(null);

      clear();
    } finally {
      // rollback runs on every path, including after a successful commit.
      savePt.rollback();
    }
    //伝票を出力
    try {
      // Printing happens after the transaction, so a print failure is shown as a warning and the
      // receiving already committed stays in place.
      receiptSlip.printPaymentReceipt(pair.first, pair.second, 1);
    }
    catch(RuntimeException ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }

  private void showHelp() {
    new HelpLauncher("window/register/register/TabReceive.html").show();
  }

  /** 売掛入金処理を実行する */
  private Pair<CustomerReceiving, ReceivableModel.ReconcileResult[]> doReceiving(PaymentMethod method, GsMoney reconciled,
    GsMoney change) {
    if (log.isTraceEnabled()) log.trace("doReceiving " + method + "," + reconciled + "," + change);
    // The work is done in a fixed order: add to the terminal's register balance, use or award
    // points, create a trace and a receiving record, then reconcile the receivables against that
    // record.
    Terminal terminal = Terminal.getCurrent();
    RegisterBalance.RegisterBalanceDao balanceStore =
      (RegisterBalance.RegisterBalanceDao) session.getRelated(RegisterBalance.class);
    // The balance is credited with the reconciled amount, not the amount received, so change
    // handed back is never counted in it.
    balanceStore.addBalance(terminal.f_id, method.f_id, reconciled);

    // ポイント支払の場合、ポイントを消費
    if (method.isSystem(PaymentSystem.POINTS)) {
      // Points are used only when the balance can cover the reconciled amount; otherwise no points
      // are deducted.
      if (points.canCover(reconciled)) points.useRewards(reconciled);
    }

    // ポイント付与する場合
    CustomerReward.Setting rewSetting = CustomerReward.Setting.load(session);
    boolean addRewards = rewSetting.isApplicable(customer);
    // Points are awarded only when the payment method allows it and the reward settings apply to
    // this customer.
    if (method.cpm_add_points && addRewards) { // ポイント付与する
      /**
       * 算出したポイントを加算する
       */
      GsMoney rewards = CustomerReward.calcPoints(session, method, reconciled);
      points.addRewards(rewards);
    }

    // 伝票を作成
    Trace trace = TraceFactory.getWriteTraceStore(targetGrid.getControl(), session);
    
    /**
     * 入金伝票に入力を設定
     */
    CustomerReceiving.CustomerReceivingStore recStore =
      (CustomerReceiving.CustomerReceivingStore) session.getRelated(CustomerReceiving.class);
    // The record is marked as coming from receivables, not taken at sale time, and already
    // reconciled; its remit date is the trace's date.
    CustomerReceiving receiving = recStore.create();
    receiving.crc_trace_id = trace.f_id;
    receiving.crc_on_sales = false;
    receiving.crc_customer_id = customer.f_id;
    receiving.crc_amount = reconciled;
    receiving.crc_change = change;
    receiving.crc_method_id = method.f_id; // 支払方法
    receiving.crc_receivable = true; // 売掛から
    receiving.setState(CustomerReceiving.ReceivingState.RECONCILED); // 消込済み
    receiving.crc_remit_date = trace.trc_date;
    // The record is inserted before reconcile so it can be handed to the binder as the receiving
    // the trades are reconciled against.
    receiving.insert(null);

    // 売掛を消し込む
    ReceivableModel.ReconcileResult[] results = this.handlerView.reconcile(receiving, trace);
    return new Pair<CustomerReceiving, ReceivableModel.ReconcileResult[]>(receiving,results);
  }

  /**
   * Called through the ChangeNotice listener registered in loadCustomer.
   */
  @EventHandler protected void handlersChanged() {
    targetGrid.redraw();
    showTotal();
  }

  protected void showMessage(String s) {
    warningLabel.setText(s);
  }
  /**
   * Same as showMessage, but it also beeps to mark an error.
   */
  protected void showError(String s) {
    warningLabel.setText(s);
    beep();
  }

  protected void clearWarning() {
    warningLabel.setText("");
  }

  protected void beep() {
    MessageDialogs.beep(targetGrid.getControl());
  }

  /**
   * レジ機能ボタン群を作成
   * 
   * @return レジ機能列
   */
  protected Item createFuncButtons(Session session) {
    if (log.isTraceEnabled()) log.trace("createFuncButtons");

    // レジ機能を読み込む
    DbUtil.BasicStoreAccess db = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    // Runs from the constructor before setupRegisterEdit, so keyDefinitions is loaded here first
    // and loaded again there.
    this.keyDefinitions = db.getInstance(KeyDefinitions.class, true);

    // 当タブに実装されている機能
    Set<RegisterFunction> funcSet = new HashSet<RegisterFunction>(Arrays.asList(new RegisterFunction[] {
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.RECEIVE_BY_METHOD, RegisterFunction.HELP }));

    ArrayList<Item> funcItems = new ArrayList<Item>();

    // ファンクションキー
    for (KeyCode key : KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);

      // このタブに機能が実装されていない場合、表示ウィジェットを作成しない
      if (func == null) continue;
      // Only these four functions get buttons; ENTER and the line-movement functions work from the
      // keyboard alone.
      if (!funcSet.contains(func)) continue;

      funcItems.add(new FieldItem(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }

    // テンキー。文字が入力されている状態で登録キーとして設定するために必要
    for (KeyCode key : KeyCode.TYPING_KEYS) {
      // Typing keys bound to one of these functions also get buttons, using the same filter as the
      // function keys.
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;

      funcItems.add(new FieldItem(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }

    // Each FieldItem carries a key/function Pair, and FuncButton.setUserData receives it when the
    // button is created.
    return new TopLeftAlign(new ItemGroup(funcItems.toArray(new Item[0])));
  }

  /**
   * 登録欄の動作をセットアップする。
   */
  protected void setupRegisterEdit() {
    if (log.isTraceEnabled()) log.trace("setupRegisterEdit ... ");

    DbUtil.BasicStoreAccess db = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    this.keyDefinitions = db.getInstance(KeyDefinitions.class, true);

    // Uses the key bound to ESCAPE, or the plain ESC key when none is bound.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    // In number mode the keys listed below fire at once as SingleKeyEvents, while text-mode keys
    // end typed text and produce a TerminatedTextEvent.
    registerKeys = new KeyInputField.NumberMode();

    // 動作入力モードで以下のキーを受け付ける
    registerKeys.addSingleKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2,// エンター、確定
      RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,// 行選択
      RegisterFunction.CUSTOMER_SELECT, // 顧客選択機能
      RegisterFunction.RECEIVE_BY_METHOD, // 売掛（支払方法）機能
      RegisterFunction.DELETE_ALL_ITEMS, // 一括削除
      RegisterFunction.HELP // ヘルプ
    }));

    // 文字入力モードで受け付けるのは、顧客選択のみ
    registerKeys.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.CUSTOMER_SELECT, }));

    // The "registerEditEvent" listener is bound by name, so that method must keep its name.
    registerEdit.setMode(registerKeys);
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "registerEditEvent");
  }

  /**
   * レジ動作編集フィールドからのイベントを受け取る。
   */
  @EventHandler public void registerEditEvent(KeyInputField.InputEvent event) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent ");

    // Any earlier warning is cleared on every input event, before the event type is checked.
    clearWarning();

    // エスケープイベントは無視する
    if (event instanceof KeyInputField.EscapedEvent) {
      // Escape events are ignored here.
      return;
    }

    // 単キーイベントは期待通りにレジ機能を実行する
    if (event instanceof KeyInputField.SingleKeyEvent) {
      KeyInputField.SingleKeyEvent singleKey = (KeyInputField.SingleKeyEvent) event;
      RegisterFunction func = keyDefinitions.getFunction(singleKey.key);
      // The key is turned back into its function through the same keyDefinitions that registered
      // it, so a key that fires here always has a function.
      processFunction(func);
      return;
    }

    // 文字入力後に終了キーが押された場合
    if (event instanceof KeyInputField.TerminatedTextEvent) {
      KeyInputField.TerminatedTextEvent textEvent = (KeyInputField.TerminatedTextEvent) event;

      // 指定終了キーの機能による場合分け
      RegisterFunction func = keyDefinitions.getFunction(textEvent.endKey);
      // CUSTOMER_SELECT is the only text-mode key, so the typed text is always used as the
      // customer search keyword.
      switch (func) {
        case CUSTOMER_SELECT:
          selectCustomer(textEvent.text);
          break;
        default:
          assert (false);
      }
      return;
    }

    assert (false);
  }

  /**
   * レジ機能のファンクションボタン。
   */
  public class FuncButton extends ButtonControl {
    /**
     * Both fields are filled in by setUserData from the Pair built in createFuncButtons; only the
     * function is used when the button is pressed.
     */
    protected KeyCode functionKey;
    protected RegisterFunction function;

    @Override public void setUserData(Object userData) {
      @SuppressWarnings("unchecked")
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>) userData;
      this.functionKey = pair.first;
      this.function = pair.second;
      // The caption joins the key's abbreviation and the function's abbreviation with a colon.
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      // After a click, focus returns to the register input field.
      setFocusTarget(registerEdit.getControl());
    }

    @Override protected void onSelected(SelectionEvent e) {
      clearWarning();
      processFunction(function);
    }
  }

  protected abstract class IntColumn extends SizedColumn {
    protected IntColumn(String title, String sample) {
      super(title, sample);
    }

    abstract int rowValue(int row);

    /**
     * Every IntColumn formats its value through PriceFormat, so subclasses only have to supply the
     * raw int.
     */
    @Override public String getText(int row) {
      return PriceFormat.toString(rowValue(row));
    }

    @Override public int getAlignment(int row) {
      return 2;
    }
  }

  protected abstract class SizedColumn extends Column {
    protected SizedColumn(String title, String sample) {
      super(title, sample);
    }
  }

  /**
   * Each time the tab is entered it starts clean, and the receipt printer manager is given a
   * callback that puts focus back on registerEdit.
   */
  @Override public void enteringTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    clear();

    registerEdit.setFocus();
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      public void setFocus() {
        registerEdit.setFocus();
      }
    });

  }

  @Override public boolean leavingTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    // The tab is not left when the cashier refuses to discard reconciliation in progress.
    if (!confirmDiscard()) return false;

    if (detailPopup != null) detailPopup.close();
    clear();
    // The popup is closed and the state cleared before the session commit, and the printer's focus
    // callback is removed last.
    session.commit();
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  @Override public boolean acceptActive(boolean toActive) {
    // Confirmation is asked only when the tab is about to become active; deactivation is always
    // allowed.
    if (toActive == true) {
      if (!confirmDiscard()) return false;
    }
    return true;
  }

  @Override public void setFont(Font font) {
    this.font = font;
  }

  /**
   * Asks only when a customer is loaded and some amount has been reconciled; in every other case
   * it returns true without asking.
   */
  protected boolean confirmDiscard() {
    if (handlerView != null) {
      if (!handlerView.getTotalReconciled().isZero()) {
        boolean yes = YesNoPanel.ask(targetGrid.getControl(), "入力途中です",
          "入力の途中ですが、廃棄してよろしいですか？", font, session);
        if (!yes) return false;
      }
    }
    return true;
  }

  /**
   * Focus always goes to registerEdit, the field that receives every register key.
   */
  public void setFocus() {
    registerEdit.setFocus();
  }
}
