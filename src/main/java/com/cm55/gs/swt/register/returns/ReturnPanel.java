/*
 * Runs the returns tab of the register: the cashier picks a past customer trade, sets how much of
 * each item comes back, and commits a return trade that refunds money and prints a slip. The
 * constructor builds the layout, and initialize wires the grid and the key input field. Text typed
 * into the input field, or a goods pick, leads to chooseReturnTrade and then to setTrade, which
 * locks the trade and creates a RefundCalculator. The trade model, the state slots and every grid
 * column and total read from that calculator. The fields tradeItems, slotManager and returnProcess
 * are set or cleared together in setTrade. After doReturn commits, the panel is reset to no trade.
 */
package com.cm55.gs.swt.register.returns;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.ButtonControl;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.closing.ReturnReceipt;
import com.cm55.gs.bl.closing.RefundCalculator;
import com.cm55.gs.bl.closing.TradeStateModel;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsAmount;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.goods.GoodsBasicPanel;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register2.TextInputPanel;
import com.cm55.gs.swt.register2.TradeSelectDialog;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.EventHandler;
import com.cm55.util.Bound;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Pair;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 返品パネル
 *
 */
public class ReturnPanel extends BasePanel implements RegisterTab {

  private static final Logger log = LoggerFactory.getLogger(ReturnPanel.class);

  /**
   * These field names match the item names given in the constructor's layout, such as "tradeLabel"
   * and "detailButton". The class uses them without ever assigning them, so the layout items
   * supply them, and renaming either side breaks the link.
   */
  @Bound
  public Label tradeLabel;
  @Bound
  public Button detailButton;
  @Bound
  public Button allButton;
  @Bound
  public GridEvents registerGrid;

  @Bound
  public Label goodsStateLabel;

  @Bound
  public Label warningLabel;
  /**
   * The single keyboard entry point. Trade searches, quantities and every function key arrive as
   * events from this field through registerEditEvent.
   */
  @Bound
  public KeyInputField registerEdit;

  /** 現在選択されている取引と商品明細 */
  protected TradeModel tradeItems;

  /** 商品スロットマネジャ */
  protected TradeStateModel slotManager;

  /** 商品返品支払管理 */
  protected RefundCalculator returnProcess;

  /** フォント */
  protected Font font;

  /** 領収書/レシートを発行するクラス */
  private ReceiptPrinter receiptSlip;
  
  /** 処理終了後、直前の返品取引 */
  private Long lastReturnTradeId;

  // Totalラベル群

  @Bound
  public AmountLabel orgSalesTotalLabel;

  /**
   * Each total label is named in one of the createTotalItems string arrays in the constructor.
   * showTotal fills them all, or clears all eight when no trade is selected.
   */
  @Bound
  public AmountLabel returnedTotalLabel;

  @Bound
  public AmountLabel effSalesTotalLabel;

  @Bound
  public AmountLabel receivedTotalLabel;

  @Bound
  public AmountLabel receivableTotalLabel;

  @Bound
  public AmountLabel returningTotalLabel;

  @Bound
  public AmountLabel subRefundingLabel;

  @Bound
  public AmountLabel subReceivableLabel;

  /**
   * Holds the key-to-function map. It is first loaded in createFuncButtons during construction and
   * reloaded in setupRegisterEdit. registerEditEvent uses it to turn a pressed key back into a
   * RegisterFunction.
   */
  protected KeyDefinitions keyDefinitions;

  /** 文字編集コントロールの構成 */
  protected KeyInputField.TextMode registerEditConfig;


  /**
   * コンストラクタ。
   * @param receiptSlip レシート発行
   * @param session セッション
   */
  public ReturnPanel(ReceiptPrinter receiptSlip, Session session) {

    // Stored first because the printer is used later by doReturn, printReceipt and the tab focus
    // handling.
    this.receiptSlip = receiptSlip;

    // 取引ラベル、詳細ボタン、全返品ボタン
    Item tradeItem = new Layouts.CompositeItemBuilder(
      null,
      new SpacerItem("tradeLabel", ""),
      new ItemGroup(
        new ButtonItem("detailButton", "元取引詳細", "showDetail"),
        new ButtonItem("allButton", "全返品操作", "returnAll")
       ));

    // レジ登録グリッド
    Item gridItem;
    {
      // The grid sits above a status label, and registerGridSelection rewrites that label for the
      // selected row.
      gridItem = new Layouts.ColumnLayout(
        null,
        new FieldItem("registerGrid", GridEvents.class),
        new ItemList(new SpacerItem("goodsStateLabel", "")));
    }

    // 合計
    Item totalItem = new ItemGroup(
      createTotalItems(
        new String[] {
          "　取引総額", "orgSalesTotalLabel",
          "　返品済額", "returnedTotalLabel"}),
      createTotalItems(
        new String[] {
          "　実効取引額", "effSalesTotalLabel",
          "　入金済金額", "receivedTotalLabel",
          "　売掛残額", "receivableTotalLabel"}),
      createTotalItems(
        new String[] {
          "　今回返品額", "returningTotalLabel",
          "　返金額", "subRefundingLabel",
          "　返品後売掛残額", "subReceivableLabel"}));

    // メッセージ/編集　
    Item msgAndEditItem;
    {
      // The input field shares a row with the warning label, which showWarning and clearWarning
      // update.
      msgAndEditItem = new ItemList(
        new ItemGroup(
          new FieldItem("registerEdit", KeyInputField.class),
          new SpacerItem("warningLabel","")));
    }

    // 編集/入力フィールド＋機能ボタン
    Item item = new Layouts.ColumnLayout (
      tradeItem,
      gridItem,
      new Layouts.ColumnLayout(
        null,
        new LabeledItem("合計", totalItem),
        new ItemList(
          msgAndEditItem,
          createFuncButtons(session))));

    // Everything is wrapped in one form item titled 返品, and this item becomes the panel's content.
    panelItem = new FormItem (
      this,
      new LabeledItem("返品", item)
    );
  }


  @Override
  protected void initialize() {
    // Runs after the bound fields exist, so the grid and input field can be configured here and
    // not in the constructor.
    initButtons();
  }

  private final void initButtons() {
    setupRegisterGrid();
    setupRegisterEdit();

    // Both buttons stay disabled until setTrade loads a trade. The reset path of setTrade disables
    // them again.
    detailButton.setEnabled(false);
    allButton.setEnabled(false);
  }

  protected Item createTotalItems(String[] strings) {
    assert(strings.length%2 == 0);
    ArrayList<Item> items = new ArrayList<>();
    for (int i = 0; i < strings.length; i+=2) {
      items.add(new SpacerItem(null, strings[i+0]));
      items.add(new FieldItem(strings[i+1], AmountLabel.class));
    }
    // All pairs of one array share a single row.
    return new RowItems(items.toArray(new Item[]{}));
  }

  /**
   * 機能キー＋アクセラレータキー　作成。
   * @param session セッション
   */
  protected Item createFuncButtons(Session session) {

    // Called from the constructor, so the buttons reflect the key settings stored at the time the
    // panel is built.
    if (log.isTraceEnabled()) {
      log.trace("createFuncButtons");
    }


    // 設定を取得
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    // ファンクション項目に対する「機能キーの文字表示を行う」か否かの判定
    Set<RegisterFunction> funcSet = new HashSet<RegisterFunction>(Arrays.asList(new RegisterFunction[]{
      RegisterFunction.ITEM_COUNT_INPUT,
      RegisterFunction.DELETE_ONE_ITEM,
      RegisterFunction.GOODS_INFO,
      RegisterFunction.GOODS_SELECT,
      RegisterFunction.HELP,
      RegisterFunction.PRINT_RECEIPT
    }));
    // A button is made only for a key whose function is one of the six in funcSet. Unbound keys
    // are skipped. Function keys are scanned before typing keys, which sets the button order. A
    // function bound to two keys gets two buttons.
    ArrayList<Item> funcItems = new ArrayList<>();
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if(log.isTraceEnabled()) log.trace(key+"   "+func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      // FuncButton.setUserData unpacks this key/function pair to label the button and to know
      // which function to run.
      funcItems.add(new FieldItem(null, FuncButton.class, new Pair(key, func)));
    }
    for (KeyCode key: KeyCode.TYPING_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if(log.isTraceEnabled()) log.trace(key+"   "+func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      funcItems.add(new FieldItem(null, FuncButton.class, new Pair(key, func)));
    }
    return new ItemContainer(new ItemGroup(funcItems.toArray(new Item[]{})));
  }



  /**
   * レジ編集　セットアップ
   */
  protected void setupRegisterEdit() {
    // Replaces the keyDefinitions loaded at construction with a fresh read from the preference
    // store.
    if (log.isTraceEnabled()) log.trace("setupRegisterEdit ... ");

    // 設定を取得し、RegisterEditに設定
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);
    // The ESCAPE function falls back to the ESC key when no key is bound to it.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    registerEditConfig = new KeyInputField.TextMode();
    // Single keys report a SingleKeyEvent, which goes to executeFunc. End keys finish typed text
    // and report a TextEvent. ENTER, ENTER2 and ITEM_COUNT_INPUT are in both lists, and
    // registerEditEvent handles both forms: ENTER as a single key runs doReturn, while ENTER
    // ending text searches for trades.
    registerEditConfig.addSingleKeys(keyDefinitions.getKeys(
      new RegisterFunction[] {
        RegisterFunction.ENTER,
        RegisterFunction.ENTER2,
        RegisterFunction.PREVIOUS_LINE,
        RegisterFunction.NEXT_LINE,
        RegisterFunction.ITEM_COUNT_INPUT,
        RegisterFunction.DELETE_ONE_ITEM,
        RegisterFunction.GOODS_INFO,
        RegisterFunction.GOODS_SELECT,
        RegisterFunction.PRINT_RECEIPT,
        RegisterFunction.HELP
      }));
    registerEditConfig.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.ITEM_COUNT_INPUT
    }));
    registerEdit.setMode(registerEditConfig);
    // The handler is found by the method name string, so renaming registerEditEvent breaks input
    // handling.
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "registerEditEvent");

  }

  /**
   * レジ編集に対するイベントハンドラ
   * @param e イベント
   */
  @EventHandler
  public void registerEditEvent(KeyInputField.InputEvent e) {
    if(log.isTraceEnabled()) log.trace("registerEditEvent "+e);

    // Every input clears the previous warning, so a warning stays visible only until the next key
    // event.
    clearWarning();

    // Escape only clears the warning and does nothing else.
    if (e instanceof KeyInputField.EscapedEvent) return;

    if (e instanceof KeyInputField.SingleKeyEvent) {
      KeyInputField.SingleKeyEvent ske = (KeyInputField.SingleKeyEvent)e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      executeFunc(func);
      return;
    }

    if (e instanceof KeyInputField.TextEvent) {
      KeyInputField.TextEvent ie = (KeyInputField.TextEvent)e;
      // Only the three end keys configured in setupRegisterEdit are expected here. Any other
      // function reaches the assert.
      switch (keyDefinitions.getFunction(ie.endKey)) {
        case ENTER :
        case ENTER2:
          // Text ended by ENTER is a trade search string, passed to searchTrades.
          selectTrade(ie.text);
          break;
        case ITEM_COUNT_INPUT:
          // Text ended by ITEM_COUNT_INPUT is the return quantity for the selected row.
          inputItemCount(ie.text);
          break;
        default: assert(false);
      }
      return;
    }

    assert(false);
  }

  /**
   * 機能を実行する。
   * @param func 機能
   */
  protected void executeFunc(RegisterFunction func) {
    // Shared by the single-key path and FuncButton, so on-screen buttons and keyboard keys behave
    // the same. Functions not listed reach only the assert.
    switch (func) {
      case DELETE_ONE_ITEM: deleteOneItem(); break;
      case ENTER :
      case ENTER2: doReturn(); break;
      case ITEM_COUNT_INPUT: inputItemCount(null); break;
      case PREVIOUS_LINE : selectPreviousLine(); break;
      case NEXT_LINE : selectNextLine(); break;
      case GOODS_SELECT: selectGoods(); break;
      case GOODS_INFO: showGoodsInfo(); break;
      case PRINT_RECEIPT: printReceipt(); break;
      case HELP: showHelp(); break;
      default: assert(false);
    }
  }

  /**
   * 一行前を選択する。
   */
  protected void selectPreviousLine() {
    // A selected row of 0 or -1 (no selection) leaves the selection unchanged.
    if (!checkTradeSelected()) return;
    int row = registerGrid.getSelectedRow();
    if (row <= 0) return;
    registerGrid.setSelection(row-1, 0);
  }

  /**
   * 一行後を選択する。
   */
  protected void selectNextLine() {
    if (!checkTradeSelected()) return;
    int row = registerGrid.getSelectedRow();
    // The selection stays on the last row, so it does not wrap around.
    if (row >= registerGrid.getRowCount()-1) return;
    registerGrid.setSelection(row+1, 0);
  }

  /**
   * 商品情報を表示する。
   */
  protected void showGoodsInfo() {
    // checkGoodsSelected guarantees that the record is a CustomerTradeGoods before the cast below.
    // Subtotal rows are rejected with a warning.
    if (!checkGoodsSelected()) return;
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods)tradeItems.getItem(registerGrid.getSelectedRow()).getRecord();
    new GoodsBasicPanel.BasicInfoTab(registerGrid.getControl()).open(session, tradeGoods.getGoods());
  }

  private void showHelp() {
    // Opens the help page for this tab.
    new HelpLauncher("window/register/register/TabReturn.html").show();
  }

  /**
   * 商品選択
   */
  protected void selectGoods() {

    if (log.isTraceEnabled()) log.trace("selectGoods");

    // A null result means the picker was cancelled, and nothing else happens.
    final Goods goods = new GoodsPickerDialog(registerGrid.getControl()).execute(session);
    if (goods == null) return;

    // 取引を調査
    CustomerTrade[] trades = (new ProgressDialog(registerGrid.getControl(), "取引調査中")).run(new Callback<CustomerTrade[]>() {
      // Runs under a progress dialog. It finds trades containing the picked goods and passes 30 as
      // the limit argument, the same value selectTrade uses.
      @Override public CustomerTrade[] execute(ProgressInfo progressInfo) {
        CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
        return tradeStore.selectByGoods(progressInfo, goods, 30);
      }
    });
    // Goods-based search joins the same choose-and-confirm path as a typed search.
    chooseReturnTrade(trades);
  }

  /**
   * アイテム数の入力
   */
  protected void inputItemCount(String s) {
    // When s is null, the quantity is prompted for. deleteOneItem passes "0" so that it runs
    // through the same checks.
    if (log.isTraceEnabled()) log.trace("itemCountInput "+s);

    if (!checkTradeSelected()) return;
    if (!checkGoodsSelected()) return;

    int row = registerGrid.getSelectedRow();
    TradeModel.TradeItem goodsItem = tradeItems.getGoodsItem(row);

    // checkReturnable returns a message when the item cannot be returned, or null when it can. The
    // message is shown as is.
    String error = returnProcess.checkReturnable(goodsItem);
    if (error != null) {
      showWarning(error);
      return;
    }

    // A null value means the function came from a key or button with no typed text. Cancelling the
    // prompt leaves the quantity unchanged.
    if (s == null) {
      // 返品数量を入力
      s = TextInputPanel.askText(registerGrid.getControl(), "返品数量入力", "返品数量を入力してください",
        font, session, false);
      if (s == null) return;
    }

    try {
      Goods goods = goodsItem.getRecord().getGoods();
      // Goods that do not allow fractional quantities reject any decimal point. For example, "1.5"
      // throws here and ends in the generic warning below. Text that is not a number fails in
      // parseDouble the same way.
      if (!goods.gds_frac_quantity && s.indexOf('.') >= 0) throw new Exception();

      GsQuantity quantity = new GsQuantity(Double.parseDouble(s));
      assert(!Double.isNaN(quantity.toDouble()));

      GsQuantity returnable = returnProcess.getReturnableQuantity(goodsItem);
      assert(returnable.isPositive());

      // Too large a quantity is clamped, not rejected. With 2 returnable and 5 entered, the return
      // quantity becomes 2 and a warning is shown.
      if (returnable.compareTo(quantity) < 0) {
        showWarning("返品数量を調整しました");
        quantity = returnable;
      }

      // Only this row is repainted, because only its return quantity changed. The totals are then
      // recomputed from the calculator.
      returnProcess.setReturnQuantity(goodsItem, quantity);
      registerGrid.invalidateRow(row);
      showTotal();

    } catch (Exception e) {
      // Any exception in the block, including parse failures and the forced throw for fractions,
      // gives the same warning and leaves the stored quantity unchanged.
      showWarning("アイテム数量が不適当です");
    }
  }

  /** 全返品 */
  @EventHandler
  public void returnAll(SelectionEvent e) {
    // Sets every goods row to its full returnable quantity. The finally block returns focus to the
    // input field even when no trade is selected.
    try {
      if (!checkTradeSelected()) return;

      boolean already = false;
      for (int row = 0; row < tradeItems.getItemCount(); row++) {
        TradeModel.TradeItem goodsItem = tradeItems.getGoodsItem(row);
        // Rows without a goods item, such as subtotal rows, are skipped.
        if (goodsItem == null) continue;

        GsQuantity quantity = goodsItem.getQuantity();
        GsQuantity returnable = returnProcess.getReturnableQuantity(goodsItem);
        // A returnable quantity below the sold quantity means part of the item was already
        // returned. For example, 3 sold and 1 returnable sets the return to 1 and flags the
        // warning shown after the loop.
        if (returnable.compareTo(quantity) < 0) already = true;

        returnProcess.setReturnQuantity(goodsItem, returnable);
      }

      // The whole grid is redrawn because any row's return quantity may have changed.
      registerGrid.redraw();
      showTotal();

      if (already) showWarning("既に返品済みの商品があります");

    } finally {
      registerEdit.setFocus();
    }
  }

  /**
   * アイテム削除
   */
  protected void deleteOneItem() {
    // Removing an item means setting its return quantity to zero through inputItemCount, so the
    // returnable check still applies.
    inputItemCount("0");
  }

  /**
   * 取引選択
   */
  protected void selectTrade(final String s) {


    // The typed text is passed to searchTrades under a progress dialog, with 30 as the limit
    // argument.
    if (log.isTraceEnabled()) log.trace("selectTrade");

    // 取引を調査
    CustomerTrade[] recs = (new ProgressDialog(getShell(), "履歴調査中")).run(new Callback<CustomerTrade[]>() {
      @Override public CustomerTrade[] execute(ProgressInfo progressInfo) {
        CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
        return tradeStore.searchTrades(progressInfo, s, 30);
      }
    });

    chooseReturnTrade(recs);
  }

  /**
   * Shared by the typed search and the goods search. It handles no match, the discarding of an
   * unsaved return, a single or multiple match, and the rejection of return trades, before
   * setTrade is called.
   */
  protected void chooseReturnTrade(CustomerTrade[] recs) {
    if (recs.length == 0) {
      // 取引が特定できない
      showWarning("取引が特定できません");
      return;
    }

    // 返品処理が開始されている場合には破棄可能か否か确认
    if (returnProcess != null && returnProcess.hasReturnQuantities()) {
      // The confirmation appears only when the current return already has quantities entered.
      // Answering no keeps the current trade.
      boolean yes = YesNoPanel.ask(registerGrid.getControl(),
        "登録中です", "既に返品登録中ですが、登録を捨ててしまいますか？", font,
        session);
      if (!yes) return;
    }

    CustomerTrade targetTrade = null;

    // 複数の取引があれば選択
    if (recs.length == 1) {
      // A single match is used directly. Several matches open a selection dialog, which may return
      // null on cancel.
      targetTrade = recs[0];
    } else {
      targetTrade = TradeSelectDialog.selectTrade(registerEdit.getControl(), font, session, recs);
    }

    if (targetTrade == null) return;

    // 選択された取引が返品取引だったらエラー
    if (targetTrade.ctd_return_trade_id != null) {
      showWarning("返品取引は指定できません");
      return;
    }

    // 返品処理を開始
    setTrade(targetTrade);
  }

  /**
   * A guard used by most actions: it warns and returns false when no trade is loaded.
   */
  protected boolean checkTradeSelected() {
    if (tradeItems == null) {
      showWarning("返品対象取引が指定されていません");
      return false;
    }
    return true;
  }

  /**
   * Also checks that a trade is loaded, then requires the selected row to hold a goods record, not
   * a subtotal group.
   */
  protected boolean checkGoodsSelected() {
    if (!checkTradeSelected()) return false;

    int row = registerGrid.getSelectedRow();
    Record rec = tradeItems.getItem(row).getRecord();
    if (!(rec instanceof CustomerTradeGoods)) {
      showWarning("商品ではありません");
      return false;
    }
    return true;
  }

  /**
   * 処理する取引を設定する
   * @param targetTrade 取引
   */
  protected void setTrade(CustomerTrade targetTrade) {
    // synchronize returns the holder of the lock when another party has the trade. That holder is
    // shown and the method returns before anything is cleared, so the previously loaded trade, if
    // any, stays active.
    if (targetTrade != null) {
      Object lockBy = targetTrade.synchronize(this);
      if (lockBy != null) {
        showWarning("ロックされています："+lockBy);
        targetTrade = null;
        return;
      }
    }

    // Reset path: the three model fields are nulled together and the grid is emptied, so the
    // column renderers are never asked for rows. It is used after doReturn and on tab changes.
    if (targetTrade == null) {
      tradeItems = null;
      slotManager = null;
      returnProcess = null;
      tradeLabel.setText("");
      registerGrid.setRowCount(0); // グリッドをセット
      goodsStateLabel.setText("");
      detailButton.setEnabled(false);
      allButton.setEnabled(false);
      showTotal();
      return;
    }

    // 返品処理を開始する
    returnProcess = new RefundCalculator(session, targetTrade.f_id);

    // 取引明細, スロットマネジャ
    tradeItems = returnProcess.getTrade();
    // The trade model and the slot model both come from the new RefundCalculator, so the grid, the
    // status label and the totals all read one consistent state.
    slotManager = returnProcess.getStateSlots();

    // テーブルをセット
    int rowCount = tradeItems.getItemCount();
    // The row count is set before the redraw, because each column's getText indexes tradeItems by
    // row.
    registerGrid.setRowCount(rowCount); // グリッドをセット
    registerGrid.redraw();
    if (rowCount > 0) {
      registerGrid.setSelection(0, 0);
    }

    // 取引ラベルをセット
    Trace trace = targetTrade.getTrace();
    // Builds a line such as "date time No.serial 顧客：name", or ends with 顧客未設定 when the trade has
    // no customer.
    StringBuilder buf = new StringBuilder();
    buf.append(trace.trc_date.toString() + " " + trace.trc_time.toString()+" "
      + "No." + targetTrade.ctd_serial +" ");
    if (targetTrade.ctd_customer_id != null) {
      // Loads the customer by id only to show the name.
      Customer custInfo = session.getById(targetTrade.ctd_customer_id);
      buf.append("顧客：" + custInfo.getName() + " ");
    } else {
      buf.append("顧客未設定" + " ");
    }
    tradeLabel.setText(buf.toString());
    detailButton.setEnabled(true);
    allButton.setEnabled(true);

    showTotal();
  }

  protected void showTotal() {

    if (log.isTraceEnabled()) log.trace("showTotal "+returnProcess);

    // With no trade loaded, all eight labels are cleared and nothing is read from the models.
    if (returnProcess == null) {

      orgSalesTotalLabel.clear();
      returnedTotalLabel.clear();
      effSalesTotalLabel.clear();
      receivedTotalLabel.clear();
      receivableTotalLabel.clear();

      returningTotalLabel.clear();
      subRefundingLabel.clear();
      subReceivableLabel.clear();
      return;
    }

    CustomerTrade custTrade = tradeItems.getCustTrade();
    if (log.isTraceEnabled()) log.trace("setting labels "+custTrade.ctd_sales_price);

    // orgSales, orgReturned, effSales, receieved, receivable,
    // returning, subRefunding, subReceivable

    orgSalesTotalLabel.setAmount(custTrade.ctd_sales_price);
    returnedTotalLabel.setAmount(custTrade.ctd_returned_amount);
    // The effective amount is the sales price minus the returned amount rounded to money. For
    // example, a sales price of 1000 with 300 returned shows 700.
    effSalesTotalLabel.setAmount(custTrade.ctd_sales_price.subtract(custTrade.ctd_returned_amount.roundToMoney()));
    receivedTotalLabel.setAmount(custTrade.ctd_received_amount);
    receivableTotalLabel.setAmount(custTrade.getReceivableMoney());

    // The bottom row comes from the RefundCalculator and follows the entered return quantities.
    // The rows above come from the stored trade record.
    returningTotalLabel.setAmount(returnProcess.getReturningPrice());
    subRefundingLabel.setAmount(returnProcess.getAdjustedAmount());
    subReceivableLabel.setAmount(returnProcess.getCancelAmount());



  }

  @EventHandler
  public void showDetail(SelectionEvent e) {
    // Does nothing without a trade. Otherwise it opens the original trade by its id, then returns
    // focus to the input field.
    if (tradeItems == null) return;
    new TradeDetailPanel.TradeViewWindow(registerGrid.getControl()).showTrade(session, tradeItems.getCustTrade().f_id);
    registerEdit.setFocus();
  }

  /**
   * Commits the return: it checks that quantities exist, confirms in a dialog, builds the return
   * trade, adjusts register balances, commits, prints and resets. The order matters, because
   * balances must be adjusted before the commit that closes the transaction.
   */
  protected void doReturn() {

    // 取引中ですか
    if (returnProcess == null) {
      showWarning("返品対象取引がありません");
      return;
    }
    if (!returnProcess.hasReturnQuantities()) {
      showWarning ("返品登録がされていません");
      return;
    }
    // 確認を行う。読み取りのトランザクションを終え、レジを開いた後に登録された返品理由も選べるようにする
    session.commit(null);
    boolean yes = ReturnPanel2.showReturnDialog(registerGrid.getControl(),font, session, tradeItems.getCustTrade(), returnProcess);
    if (!yes) {
      // Declining also commits and returns while keeping the calculator, so the entered quantities
      // remain for further editing.
      session.commit(null);
      return;
    }

    // ターミナル
    Terminal terminal = Terminal.getCurrent();
    // スタッフ選択
    Staff staff = StaffManager.chooseStaff(registerGrid.getControl(), session);

    // 取引のDBオブジェクトを作成
    Transaction3 transactions = returnProcess.createTrade(terminal, staff);

    // 払戻の合計
    GsMoney refund = returnProcess.getAdjustedAmount();
    // A refund of zero or less skips the balance adjustments below.
    if (log.isTraceEnabled()) log.trace("total refund "+refund);

    // 払戻がプラスなら支払方法ごとに口座演算を行う
    if (refund.isPositive()) {

      // Each refund slot with a nonzero amount is subtracted from this terminal's balance for its
      // payment method. For example, 300 in cash and 200 by card give two subtractBalance calls.
      RegisterBalance.RegisterBalanceDao balanceStore = session.getStore(RegisterBalance.class);
      RefundCalculator.RefundPlan refundingMethods = returnProcess.getRefundPlan();
      for (RefundCalculator.RefundSlot slot: refundingMethods.slots) {
        if (log.isTraceEnabled()) log.trace("refundingSlot "+slot.method.cpm_name+", "+slot.refund);
        if (!slot.refund.isZero()) {
          balanceStore.subtractBalance(terminal.f_id, slot.method.f_id, slot.refund);
        }
      }
    }
    
    
    
    // transactionをクローズ（遅延処理はcreateTradeで実行済み）
    session.commit(null);

    // Read after createTrade and the commit, so the slip and lastReturnTradeId use the saved
    // return trade.
    CustomerTrade custTrade = returnProcess.getReturnTrade();
    // 返品のレシートを発行する
    try {
      // A printing failure is only shown. The return is already committed, and the panel still
      // resets afterwards.
      receiptSlip.printReturnSlip(new ReturnReceipt(custTrade), null);
    } catch (RuntimeException ex) {
      MessageDialogs.showError(getShell(), ex.getMessage()); // 表示だけはしておく
    }

    // 処理された返品取引を保存しておく
    lastReturnTradeId = custTrade.f_id;
    
    // 返品処理を破棄する。次の処理を待つ
    setTrade((CustomerTrade)null);

  }

  /**
   * Reprints the last return committed by this panel, reloading it by id. Unlike in doReturn, a
   * RuntimeException from printing is not caught here.
   */
  private void printReceipt() {
    if (lastReturnTradeId == null) {
      showWarning("直前の返品取引がありません");
      return;
    }
    CustomerTrade custTrade = session.getById(lastReturnTradeId);
    ReturnReceipt returnModel = new ReturnReceipt(custTrade);
    receiptSlip.printReturnSlip(returnModel, 1);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //  レジ登録グリッド
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * レジグリッドのセットアップ
   */
  protected void setupRegisterGrid() {

    // The column order here is the grid's display order. Each column reads the current row from
    // tradeItems or returnProcess at paint time.
    registerGrid.setColumns(new GridControl.Column[] {
      goodsColumn,
      discountColumn,
      unitPriceColumn,
      quantityColumn,
      amountColumn,
      returnQuantityColumn
    });


    // The handler is bound by the method name string, like the input field listener.
    registerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "registerGridSelection");
    registerGrid.setRowSelect(true);
    // Focus is sent back to the input field, so keyboard commands keep working after a grid click.
    registerGrid.setFocusTarget(registerEdit.getControl());
  }

  /**
   * グリッド選択時
   */
  @EventHandler
  protected void registerGridSelection() {
    // Shows the sold quantity, the sales method description and the slot's own description for the
    // selected goods row. It clears the label for subtotal rows, for no selection or when no trade
    // is loaded.
    int row = registerGrid.getSelectedRow();
    if (row < 0 || tradeItems == null || !(tradeItems.getItem(row).getRecord() instanceof CustomerTradeGoods)) {
      goodsStateLabel.setText("");
      return;
    }
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods)tradeItems.getItem(row).getRecord();
    StringBuilder status = new StringBuilder();
    status.append("数量:"+tradeGoods.ctg_quantity+" ");
    status.append("販売時:"+tradeGoods.getMethod().desc+" ");
    // The slot is looked up by the goods record's id, the same key getSlot uses.
    TradeStateModel.TradeGoodsSlot slot = slotManager.getSlot(tradeGoods.f_id);
    status.append(slot.describe());
    goodsStateLabel.setText("商品状態＝" + status.toString());
  }

  /**
   * Goods rows show the display name. Any other row shows a fixed subtotal marker with a different
   * alignment value.
   */
  private GridControl.Column goodsColumn = new GridControl.Column("商品名・規格", null) {
    @Override protected String getText(int row) {
      if (isGoodsRow(row)) {
        return getTradeGoods(row).getDisplayName();
      }
      return "--------小計--------";
    }
    @Override public int getAlignment(int row) {
      if (isGoodsRow(row)) return 0;
      return 1;
    }
  };

  /**
   * A positive fixed discount wins over a rate. For example, a goods row with a price of 50 and a
   * rate of 10 shows "50円". Group rows use their discount price only when the rate is 0, so a
   * group with a rate of 10 shows "10％".
   */
  private GridControl.Column discountColumn = new RightTextColumn("割引・値引", "1234567890") {
    @Override protected String getText(int row) {
      GsPrice discount_price = GsPrice.ZERO;
      int discount_rate = 0;
      if (isGoodsRow(row)) {
        CustomerTradeGoods tradeGoods = getTradeGoods(row);
        discount_rate = tradeGoods.ctg_discount_rate;
        discount_price = tradeGoods.ctg_discount_price;
      } else {
        TradeGroup tradeGroup = getTradeGroup(row);
        discount_rate = tradeGroup.ctp_discount_rate;
        if (discount_rate == 0) {
          discount_price = tradeGroup.ctp_discount_price.toPrice();
        }
      }

      if (discount_price.isPositive()) {
        return discount_price.toString()+"円";
      }
      if (discount_rate > 0) {
        return discount_rate+"％";
      }
      return "";
    }
  };

  /**
   * Unit price is shown only on goods rows. Group rows are blank.
   */
  private GridControl.Column unitPriceColumn = new RightTextColumn("単価", "1234567890") {
    @Override protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoods(row);
      if (tradeGoods != null) return tradeGoods.ctg_sales_price.toString();
      return "";
    }
  };

  private GridControl.Column quantityColumn = new RightTextColumn("数量", "12345") {
    @Override protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoods(row);
      if (tradeGoods != null) return tradeGoods.ctg_quantity.toString();
      return "";
    }
  };

  /**
   * Goods rows show their sales total. Group rows show the group amount after discount.
   */
  private GridControl.Column amountColumn = new RightTextColumn("金額", "1234567890") {
    @Override protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoods(row);
      if (tradeGoods != null) return tradeGoods.getSalesPriceTotal().toString();
      return getTradeGroup(row).getAfterDiscount().toString();
    }
  };

  private GridControl.Column notReceivedColumn = new RightTextColumn("未納数", "未納数**") {
    @Override protected String getText(int row) {
      TradeStateModel.TradeGoodsSlot slot = getSlot(row);
      if (slot == null) return "";
      return slot.getStateQuantity().toString();
    }
  };

  private GridControl.Column returnedColumn = new RightTextColumn("返品済", "返品済**") {
    @Override protected String getText(int row) {
      TradeStateModel.TradeGoodsSlot slot = getSlot(row);
      if (slot == null) return "";
      return slot.getReturnedQuantity().toString();
    }
  };

  /**
   * The return quantity comes from the calculator, not the stored record. Group rows show zero,
   * and a nonzero value is highlighted in the return colours.
   */
  private GridControl.Column returnQuantityColumn = new RightTextColumn("返品数", "返品数**") {
    @Override protected String getText(int row) {
      return getReturnQuantity(row).toString();
    }
    @Override public Color getBackground(int row) {
      if (getReturnQuantity(row).isNonZero()) return Colors.RETURNED_BACKGROUND;
      return null;
    }
    @Override public Color getForeground(int row) {
      if (getReturnQuantity(row).isNonZero()) return Colors.RETURNED_FOREGROUND;
      return null;
    }
    private GsQuantity getReturnQuantity(int row) {
      TradeModel.TradeItem goodsItem = getGoodsItem(row);
      if (goodsItem == null) return GsQuantity.ZERO;
      return returnProcess.getReturnQuantity(goodsItem);
    }
  };

  /**
   * A grid row index is a tradeItems item index. Each row holds either a CustomerTradeGoods or,
   * otherwise, a group record.
   */
  private boolean isGoodsRow(int row) {
    return tradeItems.getItem(row).getRecord() instanceof CustomerTradeGoods;
  }

  private TradeModel.TradeItem getGoodsItem(int row) {
    if (!isGoodsRow(row)) return null;
    return tradeItems.getGoodsItem(row);
  }

  private CustomerTradeGoods getTradeGoods(int row) {
    if (!isGoodsRow(row)) return null;
    return (CustomerTradeGoods)tradeItems.getItem(row).getRecord();
  }

  /**
   * Every row that is not a goods row is cast to TradeGroup.
   */
  private TradeGroup getTradeGroup(int row) {
    if (isGoodsRow(row)) return null;
    return (TradeGroup)tradeItems.getItem(row).getRecord();
  }

  /**
   * Returns null for group rows, so callers show a blank cell.
   */
  private TradeStateModel.TradeGoodsSlot getSlot(int row) {
    CustomerTradeGoods tradeGoods = getTradeGoods(row);
    if (tradeGoods == null) return null;
    return slotManager.getSlot(tradeGoods.f_id);
  }


  //////////////////////////////////////////////////////////////////////////////
  //
  //  メッセージ表示
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * メッセージを表示する
   * @param s メッセージ
   */
  protected void showWarning(String s) {
    // Every warning also beeps, giving audible feedback at the register.
    warningLabel.setText(s);
    beep();
  }

  /**
   * メッセージ表示をクリアする。
   */
  protected void clearWarning() {
    warningLabel.setText("");
  }

  /**
   * ビープ音
   */
  protected void beep() {
    MessageDialogs.beep(registerGrid.getControl());
  }


  //////////////////////////////////////////////////////////////////////////////
  //
  //  前パネルからの呼び出しにより、アクティベート／ディアクティベート
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 編集器をアクティベートする。
   */
  public void enteringTab() {
    // Registers a focus callback with the receipt printer manager so that it can send focus back
    // to the input field. leavingTab removes it.
    registerEdit.setFocus();
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      @Override public void setFocus() {
        registerEdit.setFocus();;
      }
    });
  }

  @Override
  public boolean leavingTab() {
    // Leaving discards any unsaved return, rolls back the session and always allows the tab
    // change.
    setTrade((CustomerTrade)null);
    clearWarning();
    session.rollback();
    // レシートフォーカス
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  @Override
  public boolean acceptActive(boolean active) {
    // Activation starts from the same clean state as leaving: no trade, no warning, and a
    // rolled-back session.
    if (active) {
      setTrade((CustomerTrade)null);
      clearWarning();
      session.rollback();
    }
    return true;
  }

  /**
   * This font is passed to every dialog the panel opens. It stays null until set.
   */
  public void setFont(Font font) {
    this.font = font;
  }

  public void setFocus() {
    registerEdit.setFocus();
  }

  /**
   * Buttons created by createFuncButtons. Each is labelled with its key and function
   * abbreviations, for example "key:func", and a click behaves like pressing the bound key.
   */
  public class FuncButton extends ButtonControl {

    protected KeyCode boundKey;
    protected RegisterFunction boundFunc;

    @Override
    public void setUserData(Object userData) {
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)userData;
      boundKey = pair.first;
      boundFunc = pair.second;

      button.setText(""+pair.first.abbreviation+":"+pair.second.abbreviation);
      // Focus returns to the input field after a click, so typing continues there.
      setFocusTarget(registerEdit.getControl());
    }

    @Override
    protected void onSelected(SelectionEvent e) {
      clearWarning();
      executeFunc(boundFunc);
    }
  }
}
