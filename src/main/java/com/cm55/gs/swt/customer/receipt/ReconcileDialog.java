/*
 * Lets the user match one customer receipt against outstanding receivable trades, with optional
 * transfer fee and discount. setReceiving loads the receipt, and refreshTrades builds a customer
 * filter from the radio choice, asks ReceivableModel for trade slots and wraps them in a binder
 * whose handlers back the grid rows one by one. Grid clicks and the amount field change the
 * handlers' reconciled amounts, capped by the deemed total (receipt amount plus fee plus
 * discount). Change notices recompute the totals, and OK is enabled only when the difference is
 * zero. ok confirms with the user, moves reward points if the customer was re-picked, marks the
 * receipt reconciled and applies the handlers in one transaction. ReconcileWindow hosts the panel
 * and must call init before setReceiving.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.TextItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.ReceivingPanel;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.PriceFormat;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ReconcileDialog extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(ReconcileDialog.class);

  /**
   * Indices of the three narrowRadio options, in the order they are listed in the constructor;
   * refreshTrades switches on them.
   */
  private static final int NARROW_CUSTOMER = 0;
  private static final int NARROW_GROUP = 1;
  private static final int NARROW_ALL = 2;
  

  protected abstract class GridColumn extends GridControl.Column {

    protected GridColumn(String heading, String maxTestString) {
      super(heading, maxTestString);
    }
  }

  /**
   * Subclasses supply amountAt; the cell text is that amount run through PriceFormat, with
   * alignment code 2 for every row.
   */
  protected abstract class AmountColumn extends GridColumn {

    protected AmountColumn(String heading, String maxTestString) {
      super(heading, maxTestString);
    }
    
    abstract int amountAt(int row);
    
    @Override
    public String getText(int row) {
      return PriceFormat.toString(amountAt(row));
    }
    
    @Override
    public int getAlignment(int row) {
      return 2;
    }

  }

  /** 入金顧客パネル */
  private ReceivingPanel customerPanel;

  /** 入金顧客再指定ボタン */
  @Bound
  public Button recustButton;

  /** 入金顧客ID */
  private Long customerId;

  /**
   * Filled only by recust, with the name and description of the customer picked there.
   */
  @Bound
  public Label customerLabel;

  /** グリッド更新対象選択 */
  @Bound
  public RadioGroup narrowRadio;

  /**
   * Row n shows handlers.getHandler(n); the row count is reset from the binder on every refresh.
   */
  @Bound
  public Grid targetGrid;

  /** 選択された取引についての説明 */
  @Bound
  public TextItem selectionArea;

  /** 取引詳細ボタン */
  @Bound
  public Button tradeButton;

  /** 入金情報 */
  private CustomerReceiving receiving;

  /** 消込対象を集めるオブジェクト */
  private ReceivableModel reconcileModel;

  /** グリッドに渡されたハンドラ */
  private ReceivableModel.ReconcileBinder handlers;

  /** 入金金額 */
  @Bound
  public AmountLabel receivingLabel;

  /** 選択行の消込額を入力する */
  @Bound
  public IntegerField reconcileEdit;

  /** 入金時振込手数料 */
  @Bound
  public IntegerField transferEdit;

  /** 入金時値引き */
  @Bound
  public IntegerField discountEdit;

  /** みなし入金合計 */
  @Bound
  public AmountLabel deemedTotalLabel;

  /** 消込合計 */
  @Bound
  public AmountLabel reconciledTotalLabel;

  /** 差異表示 */
  @Bound
  public AmountLabel differenceLabel;

  /** OKボタン */
  @Bound
  public Button okButton;

  /**
   * Upper bound for the sum of all reconciled amounts. refreshTrades resets it to the receipt
   * amount, and totalChanged recomputes it from the fee and discount fields.
   */
  private GsMoney deemedTotal;

  public ReconcileDialog() {

    addChildren(customerPanel = new ReceivingPanel());

    Item customer = new LabeledItem(null, "入金内容", customerPanel.getPanelItem());

    Item recust =
        new LabeledItem(null, "再指定",
            new RowItems(new ButtonItem("recustButton", "入金顧客(再)指定", "recust"), new SpacerItem("customerLabel", "")));

    Item reconcileItem = new LabeledItem(null, "消込候補", new Layouts.ColumnLayout(
        new RadioOptions("narrowRadio", new String[] {"指定顧客の売掛を表示", "グループ・世帯も表示", "すべての売掛を表示"}, "narrowClick"),
        new FieldItem("targetGrid", Grid.class), new ActionItem(new ItemGroup(new SpacerItem(null, "消込金額"),
            new FieldItem("reconcileEdit", IntegerField.class)))));

    Item selectionArea = new LabeledItem(null, "選択取引情報", new Layouts.ColumnLayout(null, new FieldItem("selectionArea", TextItem.class),
        new ActionItem(new ButtonItem("tradeButton", "取引詳細", "showTrade"))));

    Item result =
        new LabeledItem(null, "集計",
            new ItemGroup(
                new RowItems(new SpacerItem(null, "　　実入金額"), new FieldItem("receivingLabel", AmountLabel.class),
                    new SpacerItem(null, "　　振込手数料"), new FieldItem("transferEdit", IntegerField.class),
                    new SpacerItem(null, "　　入金時値引"), new FieldItem("discountEdit", IntegerField.class)),
                new RowItems(new SpacerItem(null, "　　みなし入金合計"), new FieldItem("deemedTotalLabel", AmountLabel.class),
                    new SpacerItem(null, "　　消込合計"), new FieldItem("reconciledTotalLabel", AmountLabel.class),
                    new SpacerItem(null, "　　差異（+過大、-不足）"), new FieldItem("differenceLabel", AmountLabel.class))));

    Item buttons = new ItemGroup(
        new Item[] {new ButtonItem("okButton", "消込", "ok"), new ButtonItem(null, "キャンセル", "cancel")});


    Item item = new ItemList(customer, recust);
    Item item2 = new GridItem(null, new Item[] {reconcileItem, selectionArea}, new int[] {70, 30});
    Item item3 = new Layouts.ColumnLayout(null, result,
        new Layouts.CompositeItemBuilder(new ButtonItem(null, "ヘルプ", "help"), null, buttons));
    panelItem = new FormItem(this, new Layouts.ColumnLayout(item, item2, item3));
  }

  @EventHandler
  public void help(SelectionEvent e) {
    new HelpLauncher("window/delivery/ReceiveHistory.html#Detailed").show();
  }

  /**
   * 初期化を行う。
   */
  @Override
  protected void initialize() {
    // The model needs the session, so this runs after the session is set and before setReceiving,
    // which calls refreshTrades.
    reconcileModel = new ReceivableModel(session);
    initGrid();
  }

  /** グリッド初期化を行う。 */
  private final void initGrid() {
    targetGrid.setColumns(reconcileColumn, dateCustomerColumn, salesColumn, remarkColumn, reconcileAmountColumn);
    targetGrid.setRowSelect(true);
    // Only the single selected row is read in gridSelection, even though multi-select is on.
    targetGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // Editing fee or discount recomputes the totals at once; editing the amount field goes to
    // reconcileEditChanged, which caps the value.
    transferEdit.addListener(TextEdit.TextChangedEvent.class, this, "totalChanged");
    discountEdit.addListener(TextEdit.TextChangedEvent.class, this, "totalChanged");
    reconcileEdit.addListener(TextEdit.TextChangedEvent.class, this, "reconcileEditChanged");

    selectionArea.setEnabled(false);
    selectionArea.setEditable(false);

    // Set before setReceiving so the first refresh lists only the receipt's own customer.
    narrowRadio.select(NARROW_CUSTOMER);
  }

  /**
   * Requires a non-null receipt and a prior init. The fee field stays disabled when the payment
   * method has no transfer fee, so its value stays at the 0 written by refreshTrades.
   */
  public void setReceiving(CustomerReceiving receiving) {
    this.receiving = receiving;
    customerPanel.load(receiving);
    receivingLabel.setAmount(receiving.crc_amount);
    if (!receiving.getMethod().cpm_transfer_fee) transferEdit.setEnabled(false);
    // May be null; in that case the customer and group choices both produce an empty filter set.
    customerId = receiving.crc_customer_id;
    refreshTrades();
  }

  /** 消込対象絞り込み方法のクリックハンドラ。 */
  @EventHandler
  public void narrowClick(SelectionEvent e) {
    refreshTrades();
  }

  /**
   * 消込対象を読み込み直し、表示を初期化する。<br>
   */
  protected void refreshTrades() {
    // An empty set means no customer was chosen, and null stands for the show-all choice.
    Set<Long> targetCustomers = new HashSet<>();
    switch (narrowRadio.getSelectionIndex()) {
      case NARROW_CUSTOMER: { // 指定顧客のみ
        if (customerId != null)
          targetCustomers.add(customerId); // 指定顧客のみ
        break;
      }
      case NARROW_GROUP: { // グループ＋世帯
        if (customerId == null)
          break;
        targetCustomers.add(customerId);

        // グループ・世帯の顧客を加える
        Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
        // Being a HashSet, the filter keeps one entry if the related ids also contain customerId.
        targetCustomers.addAll(customerStore.getRelatedIds(customerId));
        break;
      }
      case NARROW_ALL: { // 全ての顧客
        targetCustomers = null;
        break;
      }
    }


    // 消込対象を集める。
    ReceivableModel.TradeSlot[] tradeDones = reconcileModel.getSlots(targetCustomers);

    // 消込対象ハンドラを作成する。
    handlers = reconcileModel.createBinder(tradeDones);
    handlers.addListener(ReceivableModel.ChangeNotice.class, this, "handlersChanged");

    // グリッドに展開する
    targetGrid.setRowCount(handlers.getCount());
    // The old selection would point into the discarded binder, so it is cleared, and the edit
    // field and detail button are then disabled through setCurrentHandler(null).
    targetGrid.setSelection(-1, -1);
    targetGrid.redraw();

    setCurrentHandler((ReceivableModel.TradeHandler) null);

    // みなし金額は入金額+入金時振込手数料+入金時値引き
    deemedTotal = receiving.crc_amount;
    transferEdit.setInt(0);
    discountEdit.setInt(0);

    reconciledTotalLabel.clear();
    deemedTotalLabel.setAmount(receiving.crc_amount);
    okButton.setEnabled(false);
  }

  /** ハンドラが何かの理由で変更されたときにリフレッシュする。 */
  @EventHandler
  protected void handlersChanged() {
    // Redraw first so the grid shows the new amounts, then recompute totals and the OK state.
    targetGrid.redraw();
    totalChanged();
  }

  /** 顧客指定ボタンのクリックイベントハンドラ。 */
  @EventHandler
  public void recust(SelectionEvent e) {
    Customer customer = new CustomerPicker.CustomerPickerDialog(recustButton).execute(session);
    // A null result from the picker leaves the customer and the loaded trades unchanged.
    if (customer == null)
      return;
    // Only the dialog's customer changes here; the receipt itself is updated in ok.
    customerId = customer.f_id;
    refreshTrades(); // 対象顧客再読み込み
    CustomerInfo info = CustomerInfo.find(session, customer.f_id);
    customerLabel.setText(info.name + "　　" + info.describe());
  }

  /** グリッド選択イベントハンドラ。 */
  @EventHandler
  public void gridSelection() {
    int row = targetGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (row < 0) {
      setCurrentHandler((ReceivableModel.TradeHandler) null);
      return;
    }
    setCurrentHandler(handlers.getHandler(row));
  }

  /**
   * Null whenever no row is selected; the amount field is disabled in that state.
   */
  protected ReceivableModel.TradeHandler currentHandler;

  /** 選択された行のハンドラを設定し、その情報を表示する。 */
  protected void setCurrentHandler(ReceivableModel.TradeHandler handler) {
    if (log.isTraceEnabled())
      log.trace("setCurrentHandler " + handler);
    currentHandler = handler;
    if (handler == null) {
      reconcileEdit.setInt(0);
      reconcileEdit.setEnabled(false);
      selectionArea.setText("");
      tradeButton.setEnabled(false);
      return;
    }
    reconcileEdit.setEnabled(true);
    // The field starts from the handler's current reconciled amount, so reselecting a row shows
    // what was entered before.
    reconcileEdit.setInt(handler.getReconciled().toInteger());
    tradeButton.setEnabled(true);
    StringBuilder message = new StringBuilder();

    CustomerInfo info = CustomerInfo.find(session, handler.getCustomerId());
    message.append("顧客：" + info.name + "　" + info.describe() + "\n");

    // Appears for trades listed through the group or show-all choices that belong to another
    // customer.
    if (customerId != null && !customerId.equals(handler.getCustomerId()))
      message.append("※入金顧客と消込対象取引顧客が異なります。\n");

    selectionArea.setText(message.toString());
  }

  protected GridColumn reconcileColumn = new GridColumn("消込", "消込　") {
    @Override
    public String getText(int row) {
      ReceivableModel.TradeHandler handler = handlers.getHandler(row);
      return handler.getStatusMark();
    }

    @Override
    public int getAlignment(int row) {
      return 1;
    }

    // Example: deemed total 10000, other rows 7000, receivable 5000: the remaining room is 3000,
    // so this row gets 3000. With a receivable of 2000, toggleReconciled is used instead.
    @Override
    public void onClick(int row) {
      ReceivableModel.TradeHandler handler = handlers.getHandler(row);
      // A row that already holds a positive amount is toggled, which this code treats as clearing
      // it.
      if (handler.getReconciled().compareTo(GsMoney.ZERO) > 0) {
        // すでに消込済みの場合は、入力しない、すべて消去
        handler.toggleReconciled();
        setCurrentHandler(handler);
        return;
      }

      // ここに消込を入れた場合に、合計が消込むべき金額を超えないか
      GsMoney restAmount = deemedTotal.subtract(handlers.getTotalReconciled());

      // 消込合計が消込むべき売上金額を超えないので、消込する
      if (handler.getReceivable().compareTo(restAmount) <= 0) {
        handler.toggleReconciled();
        setCurrentHandler(handler);
        return;
      }

      // 消込合計が消込むべき売上金額を超えるので、消込むべき金額の範囲内で消込する
      handler.setReconciled(restAmount);
      setCurrentHandler(handler);
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  @EventHandler
  public void reconcileEditChanged() {
    // 現在のを一時的に0にしておくこと。
    currentHandler.setReconciled(GsMoney.ZERO);
    // 数字入力された合計
    GsMoney value = new GsMoney(reconcileEdit.getInt());
    // 消込可能な残額を超えないようにする
    value = value.min(deemedTotal.subtract(handlers.getTotalReconciled()));
    // The room is negative when other rows already exceed the deemed total, for example after the
    // discount was lowered; the row is then set to zero.
    if (value.isNegative())
      value = GsMoney.ZERO;
    if (log.isTraceEnabled()) {
      log.trace("reconcileEditChanged " + reconcileEdit.getInt() + "," + deemedTotal.subtract(handlers.getTotalReconciled())
          + "," + value);
      log.trace("deemedTotal:" + deemedTotal + ", totalReconcile:" + handlers.getTotalReconciled());
    }
    currentHandler.setReconciled(value);
  }

  /**
   * 手数料、値引き額を変化させたとき、当然みなし金額と言うか、表示金額も変化して、消込合計と入金額の関係も予想される。
   */
  @EventHandler
  public void totalChanged() {

    // みなし金額合計。入金額+手数料+値引き額
    deemedTotal = receiving.crc_amount.add(new GsMoney(Integer.valueOf(transferEdit.getInt())))
        .add(new GsMoney(Integer.valueOf(discountEdit.getInt())));

    deemedTotalLabel.setAmount(deemedTotal);
    // 消込金額合計
    GsMoney totalReconcile = handlers.getTotalReconciled();
    reconciledTotalLabel.setAmount(totalReconcile);

    // 差異
    GsMoney diff = deemedTotal.subtract(totalReconcile);
    differenceLabel.setAmount(diff);
    // 合致してればOK可能
    okButton.setEnabled(diff.isZero());
  }

  /** 詳細表示列 */
  protected GridColumn dateCustomerColumn = new GridColumn("取引日・顧客", null) {
    @Override
    public String getText(int row) {
      ReceivableModel.TradeHandler handler = handlers.getHandler(row);
      return handler.getTradeDate().toString() + "　" + handler.getCustomerName();
    }
  };

  /** 備考 */
  protected GridColumn remarkColumn = new GridColumn("備考", "＊＊＊＊＊＊＊＊＊＊＊＊") {
    @Override
    public String getText(int row) {
      // Always blank.
      return "";
    }
  };

  /** 売上金額 */
  protected GridControl.Column salesColumn = new GridControl.RightTextColumn("売掛", "01234567890") {
    @Override
    protected String getText(int row) {
      return handlers.getHandler(row).getReceivable().toString();
    }
  };

  protected GridControl.Column reconcileAmountColumn = new GridControl.RightTextColumn("消込", "01234567890") {
    @Override
    protected String getText(int row) {
      return handlers.getHandler(row).getReconciled().toString();
    }
  };

  /** 選択された取引の詳細を表示する。 */
  @EventHandler
  public void showTrade(SelectionEvent e) {
    // The button is enabled only while a row is selected, so currentHandler is set here.
    new TradeDetailPanel.TradeViewWindow(tradeButton).showTrade(session, currentHandler.getTradeId());
  }

  /** ＯＫボタン押下処理を行う。 */
  @EventHandler
  public void ok(SelectionEvent e) {
    if (!confirmReconcile())
      return;

    // Commit happens only after every write succeeds; the finally block calls rollback on every
    // exit, so an exception in any step reaches rollback before it propagates.
    Transaction savePt = session.setSavePoint();

    try {

      // 顧客再指定あり
      if (receiving.crc_customer_id != null && !receiving.crc_customer_id.equals(customerId)) {
        if (receiving.crc_point_amount.isPositive()) {
          // ポイント使用されていれば
          // 元顧客に加算済ポイントを戻す
          Customer customer = session.getById(receiving.crc_customer_id);
          CustomerRewardSummary rewardsModel = new CustomerRewardSummary(customer);
          rewardsModel.useRewards(receiving.crc_point_amount);

          // 一旦保留ポイントとして退避。
          receiving.crc_customer_id = null;
          receiving.crc_suspended_point = receiving.crc_point_amount;
          receiving.crc_point_amount = GsMoney.ZERO;
        }
      }

      // 顧客再指定?
      if (receiving.crc_customer_id == null && receiving.crc_suspended_point.isPositive()) {
        // 新しい顧客に顧客ポイントが適用されているなら
        CustomerReward.Setting setting = CustomerReward.Setting.load(session);
        Customer customer = session.getById(customerId);
        if (setting.isApplicable(customer)) {
          // 保留ポイントを消込ポイントとして扱う
          CustomerRewardSummary rewardsModel = new CustomerRewardSummary(customer);
          rewardsModel.addRewards(receiving.crc_suspended_point);

          receiving.crc_point_amount = receiving.crc_suspended_point;
          receiving.crc_suspended_point = GsMoney.ZERO;
        }
      }

      // Written after the point handling, because that handling compares the old crc_customer_id
      // against customerId.
      receiving.crc_customer_id = customerId;
      receiving.setState(CustomerReceiving.ReceivingState.RECONCILED);
      receiving.crc_transfer_fee = new GsMoney(transferEdit.getInt());
      receiving.crc_discount = new GsMoney(discountEdit.getInt());
      receiving.write(null);

      Trace trace = TraceFactory.getWriteTraceStore(okButton, session);
      // Applies the handlers' reconciled amounts against this receipt, recorded with the staff
      // trace.
      handlers.reconcile(receiving, trace);
      savePt.commit();
      // close(true) lets ReconcileWindow report the reconciliation as confirmed.
      close(true);
      return;

    } finally {
      savePt.rollback();
    }
  }

  /** 入金顧客とグリッド選択行顧客の不一致などを確認する。 */
  protected boolean confirmReconcile() {

    Shell shell = okButton.getShell();

    // 入金も指定も顧客がない
    if (receiving.crc_customer_id == null && customerId == null) {
      boolean yes = MessageDialogs.askConfirm(shell, "入金顧客の指定がありません。\n消込を続行しますか？");
      if (!yes)
        return false;
    }

    // 入金の後に指定
    if (receiving.crc_customer_id != null && !receiving.crc_customer_id.equals(customerId)) {
      boolean yes = MessageDialogs.askConfirm(shell, "入金顧客が再指定されました。消込を続行しますか？");
      if (!yes)
        return false;
    }

    EDate receivingDate = receiving.crc_remit_date;
    // Without a remittance date, the date recorded in the receipt's trace is used.
    if (receivingDate == null)
      receivingDate = receiving.getTrace().trc_date;

    for (ReceivableModel.TradeHandler handler : handlers) {
      if (log.isTraceEnabled())
        log.trace("handler:" + handler);
      if (handler.getReconciled().isZero())
        continue;
      // 取引日付が入金日付より後なら警告する
      if (receivingDate.compareTo(handler.getTradeDate()) >= 0)
        continue;
      boolean yes = MessageDialogs.askConfirm(shell, "入金日付以後の取引もしくは請求を消込しようとしています。\n消込を続行しますか？");
      if (!yes)
        return false;
    }

    return true;
  }

  /**
   * キャンセルボタン押下。なにもせず終了する。
   */
  @EventHandler
  public void cancel(SelectionEvent e) {
    close(false);
  }

  /**
   * Does nothing here; ReconcileWindow overrides it to close the window.
   */
  protected void close(boolean total) {}

  /** 消込作業を行うためのdialog */
  public static class ReconcileWindow extends BaseDialog {

    /**
     * This subclass records the OK or cancel result and closes the host window when the panel
     * finishes.
     */
    protected ReconcileDialog reconcilePanel = new ReconcileDialog() {
      @Override
      protected void close(boolean confirmed) {
        ReconcileWindow.this.confirmed = confirmed;
        ReconcileWindow.this.close();
      }
    };

    protected boolean confirmed;

    /** @param parent 親となるSWTコントロール */
    public ReconcileWindow(Control parent) {
      super(parent, "詳細消込", DialogMode.PRIMARY_MODAL, true);

      DialogBuilder builder = new DialogBuilder();
      MenuBarLayout layout = new MenuBarLayout(reconcilePanel.getPanelItem());

      builder.applyMarginLayout(contentArea, this, layout);
    }

    /**
     * 当該ダイアログを表示する。
     * 
     * @param session セッション
     * @return ＯＫボタンによる消込作業確定か否か
     */
    public boolean show(Session session, CustomerReceiving receiving) {
      // The panel must be initialised with the session and shell before setReceiving, which reads
      // the grid and the model.
      reconcilePanel.init(session, getShell());
      reconcilePanel.setReceiving(receiving);
      getShell().pack();
      restoreBounds(session);
      return confirmed;
    }

    /** ウィンドウが破棄される際に呼ばれる */
    @Override
    public void onDisposed() {
      // Disposes the panel's resources before the dialog's own teardown.
      reconcilePanel.dispose2();
      super.onDisposed();
    }
  }
}
