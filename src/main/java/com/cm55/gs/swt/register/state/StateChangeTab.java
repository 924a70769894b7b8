/*
 * Register tab "状変": changes how the goods of an earlier sale are handed over (take home or
 * ship). A trade is found from the text typed into the key input field (as on the return tab), its
 * goods rows are listed with the current and the requested method, and TradeMethodManager keeps the
 * requested changes. The CHANGE_ALL_METHOD key toggles the selected row, the 全切替 button all rows;
 * ENTER on an empty field writes the changes that can be carried out and commits them.
 */
package com.cm55.gs.swt.register.state;

import com.cm55.gs.bl.closing.TradeMethodManager;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.register2.FunctionButtonsPanel;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.TradeSelectDialog;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;

/**
 * 販売状態（持帰・配送）変更タブ
 */
public class StateChangeTab extends FunctionButtonsPanel {

  /**
   * Used only for trace output of each key input event.
   */
  private static final Logger log = LoggerFactory.getLogger(StateChangeTab.class);

  /**
   * Shows the selected trade's trace description and serial number, and is emptied whenever no
   * trade is selected.
   */
  @Bound public Label tradeLabel;
  /**
   * Each grid row is one item row of the manager's trade; setTrade sets the row count, and a row
   * that is not a goods item shows as a subtotal line.
   */
  @Bound public GridEvents registerGrid;

  /** 顧客表示 */
  private CustomerInfoPanel customerPanel;

  /** 対象取引の変更管理。取引が指定されていなければnull */
  private TradeMethodManager manager;

  public StateChangeTab(Session session) {
    addChildren(customerPanel = new CustomerInfoPanel());

    // Only these three functions get buttons on this tab, and they are the same functions the key
    // input accepts as single keys besides ENTER and line movement.
    Item funcItem = createFuncButtons(session, new HashSet<>(Arrays.asList(
      RegisterFunction.CHANGE_ALL_METHOD, RegisterFunction.CUSTOMER_SELECT, RegisterFunction.DELETE_ALL_ITEMS
    )));

    // The spacer named tradeLabel becomes the bound tradeLabel field, and the button's handler
    // name toggleAll matches the toggleAll method below.
    Item tradeItem = new Layouts.CompositeItemBuilder(null,
      new SpacerItem("tradeLabel", ""),
      new ButtonItem(null, "全切替", "toggleAll"));

    // Customer panel and trade label sit above the grid, and the hint text, the key input with its
    // warning label and the function buttons sit below it.
    panelItem = new FormItem(this, new LabeledItem(null, "状態変更",
      new Layouts.ColumnLayout(
        new ItemList(customerPanel.getPanelItem(), tradeItem),
        new FieldItem("registerGrid", GridEvents.class),
        new ItemList(
          new SpacerItem(null, "取引番号・JAN＋ENTER：取引指定　ENTER：変更確定"),
          new ItemGroup(new FieldItem("registerEdit", KeyInputField.class), new SpacerItem("warningLabel", "")),
          funcItem))));
  }

  @Override
  protected void initialize() {
    // Every column reads its row through goodsItem, which returns null both when no trade is
    // selected and for non-goods rows, so each column must handle null.
    registerGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("商品名・規格", null) {
        @Override protected String getText(int row) {
          TradeModel.TradeItem item = goodsItem(row);
          if (item == null) return "--------小計--------";
          return item.getRecord().getDisplayName();
        }
      },
      new RightTextColumn("数量", "12345") {
        @Override protected String getText(int row) {
          TradeModel.TradeItem item = goodsItem(row);
          return item == null ? "" : item.getQuantity().toString();
        }
      },
      new GridControl.Column("現在", "＊＊＊＊") {
        @Override protected String getText(int row) {
          TradeModel.TradeItem item = goodsItem(row);
          // manager is set here, because goodsItem returns non-null only when a manager exists.
          return item == null ? "" : manager.getCurrentMethod(item).desc;
        }
      },
      new GridControl.Column("変更", "＊＊＊＊＊＊") {
        @Override protected String getText(int row) {
          TradeModel.TradeItem item = goodsItem(row);
          if (item == null) return "";
          DeliveryMethod method = manager.getNewMethod(item);
          // A null new method from the manager leaves the column empty.
          if (method == null) return "";
          // "(不可)" marks a requested change the manager reports as not changeable; such a row is
          // still shown with its requested method.
          return method.desc + (manager.isChangeable(item) ? "" : "(不可)");
        }
      }
    });
    registerGrid.setRowSelect(true);
    // Focus is sent to the key input so typing continues there after the grid is clicked.
    registerGrid.setFocusTarget(registerEdit.getControl());

    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    KeyInputField.TextMode mode = new KeyInputField.TextMode();
    // ENTER, ENTER2 and CUSTOMER_SELECT are both single keys and end keys: with text typed they
    // end the text as a TextEvent, and on an empty field they act as single-key functions.
    mode.addSingleKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,
      RegisterFunction.CHANGE_ALL_METHOD, RegisterFunction.CUSTOMER_SELECT, RegisterFunction.DELETE_ALL_ITEMS
    }));
    mode.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.CUSTOMER_SELECT
    }));
    registerEdit.setMode(mode);
    // The listener is found by the method name registerEditEvent.
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "registerEditEvent");
  }

  @EventHandler
  public void registerEditEvent(KeyInputField.InputEvent e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    // Every input, an escape included, clears the previous warning first.
    clearWarning();
    if (e instanceof KeyInputField.EscapedEvent) return;
    if (e instanceof KeyInputField.SingleKeyEvent) {
      executeFunction(keyDefinitions.getFunction(((KeyInputField.SingleKeyEvent)e).key));
      return;
    }
    if (e instanceof KeyInputField.TextEvent) {
      KeyInputField.TextEvent te = (KeyInputField.TextEvent)e;
      // Text ended by CUSTOMER_SELECT is a customer search; text ended by ENTER or ENTER2 is a
      // trade number or JAN.
      if (keyDefinitions.getFunction(te.endKey) == RegisterFunction.CUSTOMER_SELECT) {
        selectCustomer(te.text);
      } else {
        selectTrade(te.text);
      }
    }
  }

  @Override
  protected void executeFunction(RegisterFunction function) {
    switch (function) {
      case ENTER: case ENTER2: applyChanges(); break;
      case PREVIOUS_LINE: moveSelection(-1); break;
      case NEXT_LINE: moveSelection(1); break;
      case CHANGE_ALL_METHOD: toggleSelected(); break;
      // A null input opens the customer selector without any search text.
      case CUSTOMER_SELECT: selectCustomer(null); break;
      case DELETE_ALL_ITEMS: discard(); break;
      default: showNotReady(function);
    }
  }

  /** 入力文字列から取引を探し、対象とする */
  protected void selectTrade(final String s) {
    CustomerTrade[] recs = new ProgressDialog(getShell(), "履歴調査中").run(new Callback<CustomerTrade[]>() {
      @Override public CustomerTrade[] execute(ProgressInfo progressInfo) {
        CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
        return tradeStore.searchTrades(progressInfo, s, 30);
      }
    });
    // The search runs before the discard question, so a key that finds no trade never prompts
    // about pending changes.
    if (recs.length == 0) {
      showWarning("取引が特定できません");
      return;
    }
    // The question appears only when the current trade has changes; answering no keeps the current
    // trade and manager.
    if (manager != null && manager.isModified()
        && !YesNoPanel.ask(registerGrid.getControl(), "変更中です", "変更を捨ててしまいますか？", font, session)) {
      return;
    }
    // A single hit is used directly, and several hits are offered in a dialog, where a cancel
    // returns null and ends here.
    CustomerTrade trade = recs.length == 1? recs[0] : TradeSelectDialog.selectTrade(registerEdit.getControl(), font, session, recs);
    if (trade == null) return;
    // A trade with a return trade id is a return and cannot have its method changed.
    if (trade.ctd_return_trade_id != null) {
      showWarning("返品取引は指定できません");
      return;
    }
    setTrade(trade);
  }

  /** 対象取引を設定する。nullは解除 */
  protected void setTrade(CustomerTrade trade) {
    if (trade != null) {
      // synchronize returns whoever holds the lock, or null. When the trade is locked, the
      // previously selected trade and manager stay as they were.
      Object lockBy = trade.synchronize(this);
      if (lockBy != null) {
        showWarning("ロックされています：" + lockBy);
        return;
      }
    }
    // Clearing also sets the row count to 0, so the grid draws no rows and the columns never see a
    // stale manager.
    if (trade == null) {
      manager = null;
      tradeLabel.setText("");
      customerPanel.setCustomerId(null);
      registerGrid.setRowCount(0);
      return;
    }
    // A fresh manager replaces the old one, so changes requested on the previous trade are dropped
    // from the screen.
    manager = new TradeMethodManager(session, trade.f_id);
    tradeLabel.setText(trade.getTrace().describe() + " No." + trade.ctd_serial);
    showCustomer();
    int rows = manager.getItems().getItemCount();
    registerGrid.setRowCount(rows);
    registerGrid.redraw();
    // Selecting the first row gives CHANGE_ALL_METHOD a target right away; a trade with no rows
    // leaves nothing selected.
    if (rows > 0) registerGrid.setSelection(0, 0);
  }

  private void showCustomer() {
    Customer customer = manager.getCustomer();
    // A trade without a customer empties the customer panel.
    customerPanel.setCustomerId(customer == null? null : customer.f_id);
  }

  private TradeModel.TradeItem goodsItem(int row) {
    if (manager == null) return null;
    return manager.getItems().getGoodsItem(row);
  }

  private void moveSelection(int delta) {
    // A move past either end is ignored rather than wrapping; for example, PREVIOUS_LINE on row 0
    // gives -1 and nothing changes.
    int row = registerGrid.getSelectedRow() + delta;
    if (row < 0 || row >= registerGrid.getRowCount()) return;
    registerGrid.setSelection(row, 0);
  }

  /** 選択行の受け渡し方法を切り替える */
  private void toggleSelected() {
    if (manager == null) {
      showWarning("取引が指定されていません");
      return;
    }
    // The selected row may be a subtotal row, and goodsItem returns null for it.
    TradeModel.TradeItem item = goodsItem(registerGrid.getSelectedRow());
    if (item == null) {
      showWarning("商品ではありません");
      return;
    }
    manager.toggleMethod(item);
    registerGrid.redraw();
  }

  /** 全商品の受け渡し方法を切り替える */
  @EventHandler
  public void toggleAll(SelectionEvent e) {
    // The finally block returns focus to the key input on every path, including the early return,
    // since clicking the button takes focus away from it.
    try {
      if (manager == null) {
        showWarning("取引が指定されていません");
        return;
      }
      manager.toggleAllMethods();
      registerGrid.redraw();
    } finally {
      registerEdit.setFocus();
    }
  }

  private void selectCustomer(String input) {
    if (manager == null) {
      showWarning("取引が指定されていません");
      return;
    }
    // The customer stored in the manager is what requiresCustomer checks in applyChanges;
    // cancelling the selector changes nothing.
    Customer customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, input);
    if (customer == null) return;
    manager.setCustomer(customer);
    showCustomer();
  }

  private void discard() {
    if (manager == null) return;
    if (manager.isModified()
        && !YesNoPanel.ask(registerGrid.getControl(), "全削除", "変更を捨ててしまいますか？", font, session)) {
      return;
    }
    // The rollback drops anything the session holds for this trade before the screen is cleared.
    session.rollback();
    setTrade(null);
  }

  /** 実行可能な変更を書き込む */
  private void applyChanges() {
    // The checks run in this order: a trade must be selected, it must have changes, delivery needs
    // a customer, and the user must confirm.
    if (manager == null) {
      showWarning("取引が指定されていません");
      return;
    }
    if (!manager.isModified()) {
      showWarning("変更がありません");
      return;
    }
    if (manager.requiresCustomer()) {
      showWarning("配送には顧客の指定が必要です");
      return;
    }
    if (!YesNoPanel.ask(registerGrid.getControl(), "状態変更", "変更を確定しますか？", font, session)) return;
    // The write and the commit share one try block, so a RuntimeException from either shows its
    // message and leaves the trade and its changes on screen.
    try {
      manager.applyChanges();
      session.commit(null);
    } catch (RuntimeException ex) {
      MessageDialogs.showError(getShell(), ex.getMessage());
      return;
    }
    // Success clears the tab, and the result message goes through the warning label.
    setTrade(null);
    showWarning("変更しました");
  }

  /**
   * Entering the tab always starts with no trade selected.
   */
  @Override public void enteringTab() {
    setTrade(null);
    clearWarning();
    setFocus();
  }

  /**
   * Returning false keeps the user on this tab; otherwise the session is rolled back and the trade
   * is cleared.
   */
  @Override public boolean leavingTab() {
    if (manager != null && manager.isModified()
        && !YesNoPanel.ask(registerGrid.getControl(), "変更中です", "変更を捨ててしまいますか？", font, session)) {
      return false;
    }
    session.rollback();
    setTrade(null);
    return true;
  }

  @Override public boolean acceptActive(boolean active) {
    // Deactivating always succeeds, and activation is refused only when there are changes and the
    // user declines to discard them.
    if (!active || manager == null || !manager.isModified()) return true;
    return YesNoPanel.ask(registerGrid.getControl(), "変更中です", "変更を捨ててしまいますか？", font, session);
  }
}
