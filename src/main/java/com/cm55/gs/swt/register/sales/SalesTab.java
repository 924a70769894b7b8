/*
 * Register tab "レジ": registers one sale at a time in a TradeModel. Goods codes, in-store JANs and
 * JANs typed into the key input field and closed by ENTER add a row (an unknown JAN may be
 * registered there as interim goods; goods on today's bargain take its price); text closed by a function key sets the quantity, price or
 * discount of the selected row, or picks a customer. ENTER on an empty
 * field takes the cash payment, CREDIT_SALE leaves the whole amount on the customer's account with a
 * recovery method; both complete the trade with its inventory moves, commit, print the receipt and
 * start the next sale. Added goods and the cash taken are shown on the terminal's customer display.
 * The grid reads the model's rows directly, so each change is followed by showModel.
 */
package com.cm55.gs.swt.register.sales;

import com.cm55.gs.bl.closing.Settlement;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.bargain.BargainAggregate;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.cd.CustomerDisplay;
import com.cm55.gs.dev.cd.CustomerDisplayFactory;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.register2.FunctionButtonsPanel;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.SelectionTable;
import com.cm55.gs.swt.register2.TextInputPanel;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.widgets.Label;

/**
 * 販売登録タブ
 */
public class SalesTab extends FunctionButtonsPanel {

  /**
   * Used only for tracing key input events.
   */
  private static final Logger log = LoggerFactory.getLogger(SalesTab.class);

  @Bound public GridEvents registerGrid;
  @Bound public Label totalLabel;

  /**
   * Prints the receipt after each completed trade and on PRINT_RECEIPT. Its manager receives the
   * focus callback while this tab is shown.
   */
  private final ReceiptPrinter receiptSlip;

  /**
   * Shows the current trade's customer; set by selectCustomer and cleared by newSale.
   */
  private CustomerInfoPanel customerPanel;

  /** 登録中の取引。enteringTabで作られる */
  private TradeModel model;

  /** 直前に完了した取引のID */
  private Long lastTradeId;

  /** カスタマディスプレイ。initializeで作られる */
  private CustomerDisplay customerDisplay;

  /** 本日の特売。initializeで読むので、特売設定の変更はレジを開き直すと反映される */
  private BargainAggregate bargains;

  /**
   * The session argument is used here only to build the function buttons. Grid columns and key
   * handling are set up later, in initialize.
   */
  public SalesTab(ReceiptPrinter receiptSlip, Session session) {
    this.receiptSlip = receiptSlip;
    addChildren(customerPanel = new CustomerInfoPanel());

    // Only the functions in this set are handed to createFuncButtons.
    Item funcItem = createFuncButtons(session, new HashSet<>(Arrays.asList(
      RegisterFunction.ITEM_COUNT_INPUT, RegisterFunction.CHANGE_ITEM_PRICE,
      RegisterFunction.CHANGE_DISCOUNT_RATE, RegisterFunction.CHANGE_DISCOUNT_PRICE,
      RegisterFunction.ENSURE_SUBTOTAL, RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.GOODS_SELECT, RegisterFunction.SUSPEND_SESSION,
      RegisterFunction.PRINT_RECEIPT, RegisterFunction.CREDIT_SALE, RegisterFunction.HELP
    )));

    panelItem = new FormItem(this, new LabeledItem(null, "販売登録",
      new Layouts.ColumnLayout(
        customerPanel.getPanelItem(),
        new FieldItem("registerGrid", GridEvents.class),
        new ItemList(
          new SpacerItem("totalLabel", ""),
          new ItemGroup(new FieldItem("registerEdit", KeyInputField.class), new SpacerItem("warningLabel", "")),
          funcItem))));
  }

  @Override
  protected void initialize() {
    // Rows come from the model. A goods row has a CustomerTradeGoods record; any other row is a
    // subtotal group whose TradeGroup record supplies the discount text and the amount after
    // discount.
    registerGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("商品名・規格", null) {
        @Override protected String getText(int row) {
          CustomerTradeGoods goods = tradeGoods(row);
          // A subtotal row shows the dashed label, with blank price and quantity.
          return goods == null? "--------小計--------" : goods.getDisplayName();
        }
      },
      new RightTextColumn("単価", "1234567890") {
        @Override protected String getText(int row) {
          CustomerTradeGoods goods = tradeGoods(row);
          return goods == null? "" : goods.ctg_sales_price.toString();
        }
      },
      new RightTextColumn("数量", "12345") {
        @Override protected String getText(int row) {
          CustomerTradeGoods goods = tradeGoods(row);
          return goods == null? "" : goods.ctg_quantity.toString();
        }
      },
      new RightTextColumn("割引・値引", "1234567890") {
        @Override protected String getText(int row) {
          CustomerTradeGoods goods = tradeGoods(row);
          if (goods != null) return goods.getDiscountText();
          return ((TradeGroup)model.getItem(row).getRecord()).getDiscountText();
        }
      },
      new RightTextColumn("金額", "1234567890") {
        @Override protected String getText(int row) {
          CustomerTradeGoods goods = tradeGoods(row);
          if (goods != null) return goods.getSalesPriceTotal().toString();
          return ((TradeGroup)model.getItem(row).getRecord()).getAfterDiscount().toString();
        }
      }
    });
    registerGrid.setRowSelect(true);
    // Clicking the grid sends focus back to the input field, so scanning can continue.
    registerGrid.setFocusTarget(registerEdit.getControl());

    // ESC is the fallback when no key is defined for ESCAPE.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    // Decimal input is allowed, so a quantity such as 1.5 can be typed.
    KeyInputField.NumberMode mode = new KeyInputField.NumberMode().setDecimal(true);
    // Single keys act at once and reach executeFunction; end keys close typed text and reach the
    // switch in registerEditEvent. ENTER, ENTER2 and CUSTOMER_SELECT are in both lists, so each
    // has one meaning with text and another without.
    mode.addSingleKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,
      RegisterFunction.ITEM_COUNT_1, RegisterFunction.ITEM_COUNT_2, RegisterFunction.ITEM_COUNT_3, RegisterFunction.ITEM_COUNT_4,
      RegisterFunction.ENSURE_SUBTOTAL, RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.GOODS_SELECT, RegisterFunction.SUSPEND_SESSION,
      RegisterFunction.PRINT_RECEIPT, RegisterFunction.CREDIT_SALE, RegisterFunction.HELP
    }));
    mode.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.ITEM_COUNT_INPUT, RegisterFunction.CHANGE_ITEM_PRICE,
      RegisterFunction.CHANGE_DISCOUNT_RATE, RegisterFunction.CHANGE_DISCOUNT_PRICE, RegisterFunction.CUSTOMER_SELECT
    }));
    registerEdit.setMode(mode);
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "registerEditEvent");
    // The display gets setFocus as a callback so it can hand focus back to this tab.
    customerDisplay = CustomerDisplayFactory.createDisplay(getShell(), session, this::setFocus);
    // Loaded once, for today's date span.
    bargains = new BargainAggregate(session, new DateSpan(new EDate()));
  }

  @EventHandler
  public void registerEditEvent(KeyInputField.InputEvent e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    // Every key event clears the previous warning, so a warning lasts only until the next input.
    clearWarning();
    if (e instanceof KeyInputField.EscapedEvent) return;
    if (e instanceof KeyInputField.SingleKeyEvent) {
      // executeFunction refreshes the grid and the focus itself, hence the early return.
      executeFunction(keyDefinitions.getFunction(((KeyInputField.SingleKeyEvent)e).key));
      return;
    }
    if (!(e instanceof KeyInputField.TextEvent)) return;
    KeyInputField.TextEvent te = (KeyInputField.TextEvent)e;
    RegisterFunction func = keyDefinitions.getFunction(te.endKey);
    try {
      switch (func) {
        case ENTER: case ENTER2: addGoods(te.text); break;
        // Example: "2" closed by the quantity key sets the selected row's quantity to 2; "abc"
        // throws NumberFormatException and shows the warning below.
        case ITEM_COUNT_INPUT: setQuantity(new GsQuantity(Double.parseDouble(te.text))); break;
        case CHANGE_ITEM_PRICE:
          if (checkGoodsRow()) changePrice(new GsPrice(te.text));
          break;
        case CHANGE_DISCOUNT_RATE:
          // Integer.parseInt rejects decimals, so a rate typed as "10.5" gets the numeric warning.
          if (checkRow()) model.setDiscountRate(selectedRow(), Integer.parseInt(te.text));
          break;
        case CHANGE_DISCOUNT_PRICE:
          if (checkRow()) model.setDiscountPrice(selectedRow(), new GsMoney(Double.parseDouble(te.text)));
          break;
        case CUSTOMER_SELECT: selectCustomer(te.text); break;
        default: showNotReady(func);
      }
    } catch (NumberFormatException ex) {
      showWarning("数値が不適当です");
    }
    // Runs after warnings too, so the grid always matches the model after any input.
    showModel();
    setFocus(); // ダイアログを続けて開いた後も、次の読み取りを入力欄で受ける
  }

  @Override
  protected void executeFunction(RegisterFunction function) {
    switch (function) {
      case ENTER: case ENTER2: settle(); break;
      case PREVIOUS_LINE: moveSelection(-1); break;
      case NEXT_LINE: moveSelection(1); break;
      case ITEM_COUNT_1: setQuantity(new GsQuantity(1)); break;
      case ITEM_COUNT_2: setQuantity(new GsQuantity(2)); break;
      case ITEM_COUNT_3: setQuantity(new GsQuantity(3)); break;
      case ITEM_COUNT_4: setQuantity(new GsQuantity(4)); break;
      case ENSURE_SUBTOTAL:
        // A non-null error string blocks the subtotal and is shown as a warning; otherwise a group
        // row is added.
        String error = model.getSubtotalError();
        if (error != null) showWarning(error); else model.addGroup();
        break;
      case DELETE_ONE_ITEM:
        if (checkRow()) model.deleteItem(selectedRow());
        break;
      case DELETE_ALL_ITEMS:
        // Asks for confirmation only when there is something to delete.
        if (model.getItemCount() > 0
            && YesNoPanel.ask(registerGrid.getControl(), "全削除", "すべて削除しますか？", font, session)) {
          model.clear();
        }
        break;
      case CUSTOMER_SELECT: selectCustomer(null); break;
      case GOODS_SELECT:
        Goods goods = new GoodsPickerDialog(registerGrid.getControl()).execute(session);
        if (goods != null) sell(goods);
        break;
      case SUSPEND_SESSION: suspend(); break;
      case CREDIT_SALE: creditSale(); break;
      case PRINT_RECEIPT:
        // For a reprint, a new TradeModel is loaded from lastTradeId, so the receipt shows the
        // stored trade.
        if (lastTradeId == null) showWarning("直前の取引がありません");
        else receiptSlip.printSalesSlip(new TradeModel(session, lastTradeId), 1);
        break;
      case HELP: new HelpLauncher("window/register/register/TabSales.html").show(); break;
      default: showNotReady(function);
    }
    showModel();
    setFocus();
  }

  /** 商品コード、店内JAN、JANから商品を追加する */
  protected void addGoods(String text) {
    // 読み取りのトランザクションを終え、レジを開いた後に登録された商品も見えるようにする
    session.commit(null);
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    // Lookup order: JAN first, then the in-store JAN code, then the plain text as a goods code.
    Goods[] candidates = goodsStore.findByJan(text);
    if (candidates.length == 0) {
      Integer code = InstoreJan.load(session).getGoodsHeadAccessor().parseCode(text);
      // Only text shorter than 8 characters is tried as a plain goods code. "123" becomes code
      // 123, while unmatched text of 8 or more characters goes on to interim registration.
      if (code == null && text.length() < 8) {
        try { code = Integer.parseInt(text); } catch (NumberFormatException ex) {}
      }
      Goods goods = code == null? null : goodsStore.findByCodeFiltered(code, false);
      if (goods != null) candidates = new Goods[] { goods };
    }
    if (candidates.length == 0) {
      Goods interim = registerInterim(text);
      if (interim == null) return;
      candidates = new Goods[] { interim };
    }
    // Copied into a final local so the anonymous column class can read it.
    final Goods[] found = candidates;
    Goods goods = found[0];
    // Several goods sharing a JAN need a choice; cancelling the choice adds nothing.
    if (found.length > 1) {
      goods = SelectionTable.showDialog(registerGrid.getControl(), "商品選択", found, font, session,
        new GridControl.Column("商品名", null) {
          @Override protected String getText(int row) {
            return found[row].getFullName();
          }
        });
      if (goods == null) return;
    }
    sell(goods);
  }

  /**
   * 見つからないJANを簡易JAN登録商品（管理JAN登録リストに載る）として登録する。JANでないか、
   * 登録しない場合は警告してnullを返す。単価は単価変更で入れる
   */
  private Goods registerInterim(String jan) {
    // Because of the short-circuit, text shorter than 8 characters is refused with a warning and
    // no question is asked.
    if (jan.length() < 8 || !YesNoPanel.ask(registerGrid.getControl(), "簡易JAN登録",
        "商品が見つかりません：" + jan + "\n簡易登録しますか？", font, session)) {
      showWarning("商品が見つかりません：" + jan);
      return null;
    }
    String name = TextInputPanel.askText(registerGrid.getControl(), "簡易JAN登録", "商品名を入力してください", font, session, false);
    // Cancelling the name returns null without a warning.
    if (name == null) return null;
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.create();
    // nextCode supplies the new goods code. The record is written into the session here but not
    // committed.
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = name;
    goods.setJanString(jan);
    goods.gds_interim = true;
    goods.write(null);
    return goods;
  }

  /** 商品を1個登録し（今特売中の単品なら特売の単価で）、カスタマディスプレイに表示する */
  private void sell(Goods goods) {
    BargainAggregate.GoodsInfo info = bargains.getGoodsInfo(goods.f_id);
    // The bargain is checked against the current time. One without a discountValue is dropped, so
    // the goods sell without a bargain price.
    BargainData.RealGoods bargain = info == null? null : info.getValidRealGoods(new ETimestamp());
    if (bargain != null && bargain.discountValue == null) bargain = null;
    // A null price is passed when there is no bargain. The bargain id goes on the item only when a
    // bargain price was used.
    TradeModel.TradeItem item = model.addGoods(goods,
      bargain == null? null : new GsPrice(bargain.getPrice(new EDate())), null, GsQuantity.ONE, null);
    if (bargain != null) item.setBargainId(bargain.getBargainData().getBargain().f_id);
    // 追加した行を選択し、数変・単価・割引がその行にかかるようにする（返品・貸出タブと同じ）
    registerGrid.setRowCount(model.getItemCount());
    registerGrid.setSelection(model.getItemCount() - 1, 0);
    // The display receives the trade total after this addition, the goods reading, the quantity
    // and the unit price.
    customerDisplay.onGoodsSold(model.getCustTrade().ctd_sales_price, goods::getYomi, item.getQuantity(),
      item.getRecord().ctg_sales_price);
  }

  /** 選択行の単価を変え、端末の単価変更履歴に記録する */
  private void changePrice(GsPrice price) {
    model.setItemPrice(selectedRow(), price);
    // The trace record supplies the terminal and staff for the history entry. Callers check first
    // that a goods row is selected.
    Trace trace = model.getTraceRecord();
    ((PriceStore.PriceStoreImpl)session.getRelated(PriceStore.class)).addRecord(trace.trc_terminal_id,
      tradeGoods(selectedRow()).ctg_goods_id, price.toInteger(), trace.trc_staff_id);
  }

  private void setQuantity(GsQuantity quantity) {
    if (!checkGoodsRow()) return;
    // Only zero is refused; any other value goes to the model.
    if (quantity.isZero()) {
      showWarning("数量が不適当です");
      return;
    }
    model.setQuantity(selectedRow(), quantity);
  }

  private void selectCustomer(String input) {
    // 読み取りのトランザクションを終え、レジを開いた後に登録された顧客も見えるようにする
    session.commit(null);
    Customer customer;
    try {
      // input is null for the single-key call and holds the typed text for the end-key call. A
      // RuntimeException is shown as its message, and a null result leaves the customer unchanged.
      customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, input);
    } catch (RuntimeException ex) {
      showWarning(ex.getMessage());
      return;
    }
    if (customer == null) return;
    model.setCustomer(customer);
    customerPanel.setCustomerId(customer.f_id);
  }

  /** 現金で精算し、取引を完了する */
  protected void settle() {
    if (model.getItemCount() == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    // The settlement is kept in a local so that changeDue can still be read after complete
    // replaces the model.
    Settlement settlement = model.toCashily();
    String text = TextInputPanel.askText(registerGrid.getControl(), "お預かり",
      "合計 " + model.getCustTrade().ctd_sales_price + "円　お預かり金額を入力してください（空欄は同額）", font, session, true);
    if (text == null) return;
    GsMoney cash;
    try {
      // Blank input means the exact total: a total of 1280 with a blank entry takes 1280 in cash.
      cash = text.length() == 0? model.getCustTrade().ctd_sales_price : new GsMoney(Double.parseDouble(text));
      settlement.setCash(cash);
    } catch (NumberFormatException ex) {
      showWarning("金額が不適当です");
      return;
    }
    Settlement.SettlementStatus status = settlement.getStatus();
    // A negative over-or-short that cannot be refunded removes the cash and keeps the trade open,
    // showing the status message.
    if (status.getOverOrShort().isNegative() && !status.isRefundable()) {
      settlement.removeCash();
      showWarning(status.toMessage());
      return;
    }
    if (!complete()) return;
    // Reached only after the trade is committed; the receipt printing has already been attempted.
    customerDisplay.onCashTrade(cash, settlement.changeDue());
    showWarning("おつり：" + settlement.changeDue() + "円");
  }

  /** 顧客の売掛として精算し、取引を完了する */
  private void creditSale() {
    if (model.getItemCount() == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    // A credit sale needs a customer to carry the amount.
    if (model.getCustTrade().ctd_customer_id == null) {
      showWarning("顧客が指定されていません");
      return;
    }
    final RecoveryMethod[] methods = ((RecoveryMethod.RecoveryMethodStore)session.getRelated(RecoveryMethod.class)).findAllSorted();
    RecoveryMethod method = SelectionTable.showDialog(registerGrid.getControl(), "回収方法", methods, font, session,
      new GridControl.Column("回収方法", null) {
        @Override protected String getText(int row) {
          return methods[row].rmd_name;
        }
      });
    if (method == null) return;
    model.getCustTrade().ctd_recovery_method_id = method.f_id;
    // Read before complete because complete starts a new sale, after which model holds the next
    // trade.
    GsMoney total = model.getCustTrade().ctd_sales_price;
    if (complete()) showWarning("掛売：" + total + "円");
  }

  /** 担当者を選び、取引を在庫移動とともに確定し、レジ残高に入金を加えて、レシートを印刷し次の販売に移る */
  private boolean complete() {
    Staff staff = StaffManager.chooseStaff(registerGrid.getControl(), session);
    // Without a staff member nothing is written and the trade stays open.
    if (staff == null) return false;
    try {
      model.getTraceRecord().trc_staff_id = staff.f_id;
      model.completeWithInventory();
      // 受け取った金額をレジ残高に加える（釣銭を除いた額）
      RegisterBalance.RegisterBalanceDao balanceStore = (RegisterBalance.RegisterBalanceDao)session.getRelated(RegisterBalance.class);
      // Each receiving record adds its amount to this terminal's balance under its own method.
      for (CustomerReceiving rec: model.toCashily().getRecords()) {
        balanceStore.addBalance(model.getTraceRecord().trc_terminal_id, rec.crc_method_id, rec.crc_amount);
      }
      session.commit(null);
    } catch (RuntimeException ex) {
      // A failure rolls back the whole completion and keeps the current model, so the sale can be
      // retried.
      session.rollback();
      MessageDialogs.showError(getShell(), ex.getMessage());
      return false;
    }
    // Set only after a successful commit, so PRINT_RECEIPT always refers to a committed trade.
    lastTradeId = model.getCustTrade().f_id;
    try {
      // A printing error is shown but does not undo the committed trade, and the next sale still
      // starts.
      receiptSlip.printSalesSlip(model, 1);
    } catch (RuntimeException ex) {
      MessageDialogs.showError(getShell(), ex.getMessage());
    }
    newSale();
    return true;
  }

  /** 登録中の取引を保留する */
  private void suspend() {
    // An empty trade is not suspended.
    if (model.getItemCount() == 0) return;
    model.suspend();
    session.commit(null);
    newSale();
    showWarning("保留しました");
  }

  private void newSale() {
    // Each new sale takes its staff from StaffManager.chooseStaff.
    model = new TradeModel(session, Terminal.getCurrent(), StaffManager.chooseStaff(registerGrid.getControl(), session));
    customerPanel.setCustomerId(null);
    showModel();
  }

  private void showModel() {
    // The model is null until enteringTab runs for the first time.
    if (model == null) return;
    registerGrid.setRowCount(model.getItemCount());
    registerGrid.redraw();
    // The count uses goods items only, so subtotal rows are not counted.
    totalLabel.setText("合計：" + model.getCustTrade().ctd_sales_price + "円　点数：" + model.getGoodsItems().length);
  }

  private CustomerTradeGoods tradeGoods(int row) {
    TradeModel.TradeItem item = model.getGoodsItem(row);
    // Null marks a row that is not a goods row.
    return item == null? null : item.getRecord();
  }

  private int selectedRow() {
    return registerGrid.getSelectedRow();
  }

  private boolean checkRow() {
    // Rejects both no selection and a selected index at or past the model's item count.
    if (selectedRow() < 0 || selectedRow() >= model.getItemCount()) {
      showWarning("行が選択されていません");
      return false;
    }
    return true;
  }

  private boolean checkGoodsRow() {
    if (!checkRow()) return false;
    if (model.getGoodsItem(selectedRow()) == null) {
      showWarning("商品ではありません");
      return false;
    }
    return true;
  }

  private void moveSelection(int delta) {
    int row = selectedRow() + delta;
    // Moves stop at the first and last rows.
    if (row < 0 || row >= registerGrid.getRowCount()) return;
    registerGrid.setSelection(row, 0);
  }

  @Override public void enteringTab() {
    // The model is created only on first entry; after that the existing model is kept across tab
    // switches.
    if (model == null) newSale();
    clearWarning();
    setFocus();
    // While this tab is shown, the receipt printer's manager can return focus here; leavingTab
    // removes the callback.
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      @Override public void setFocus() {
        SalesTab.this.setFocus();
      }
    });
  }

  @Override public boolean leavingTab() {
    // Leaving is refused while any goods are registered.
    if (model != null && model.getItemCount() > 0) {
      showWarning("登録中です。精算・保留・全削除してください");
      return false;
    }
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  @Override public boolean acceptActive(boolean active) {
    // Only a trade with items needs the user's consent before it is discarded.
    if (model == null || model.getItemCount() == 0) return true;
    return YesNoPanel.ask(registerGrid.getControl(), "登録中です", "登録中の取引を捨ててしまいますか？", font, session);
  }
}
