/*
 * Provides a register tab for viewing and adjusting one customer's reward points. Once a customer
 * is chosen, one grid shows the customer's point slots by year-month and the other shows the
 * history of point operations. Text ended by an enter key is read as an action number: 1 adds
 * points, 2 removes points, 3 deletes the selected operation and 4 prints a receipt. Each change
 * updates the operation list and the point slots in one transaction. The customer is then
 * reloaded, which rebuilds both grids and labels, and a receipt is printed.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.bl.closing.RewardOpeList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.register2.KeyInputField.EscapedEvent;
import com.cm55.gs.swt.register2.KeyInputField.InputEvent;
import com.cm55.gs.swt.register2.KeyInputField.NumberMode;
import com.cm55.gs.swt.register2.KeyInputField.SingleKeyEvent;
import com.cm55.gs.swt.register2.KeyInputField.TerminatedTextEvent;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Label;

/**
 * リワードタブ
 *
 */
public class RewardsTab extends FunctionButtonsPanel {

  private static final Logger logger = LoggerFactory.getLogger(RewardsTab.class);

  /**
   * Shows the selected customer's details; given a null id when no customer is shown.
   */
  private CustomerInfoPanel customerPanel;

  /**
   * Field names match the layout item names built in the constructor ("availGrid", "opeHistGrid",
   * "eveLabel", "totalLabel").
   */
  @Bound public Grid availGrid;
  @Bound public Grid opeHistGrid;
  @Bound public Label eveLabel;
  @Bound public Label totalLabel;

  /**
   * Loaded once in initialize; its registerOnly flag makes numberEntry ask for confirmation when
   * the customer has no registered point card.
   */
  private CustomerReward.Setting setting;
  /**
   * Null while no customer is shown; numberEntry and reset treat null as that state, and the
   * availability grid's columns read their slots from it.
   */
  private CustomerRewardSummary customerRewards;
  /**
   * Operation history of the current customer that backs the opeHistGrid rows; replaced on every
   * showCustomer call with a customer.
   */
  private RewardOpeList opeList;
  private ReceiptPrinter receiptSlip;
  private NumberMode editConfig;

  /**
   * Builds the layout only: the customer panel on top, the points and history grids side by side
   * at 50/50, then the action hint, the key input field with its warning label, and the buttons;
   * widgets are configured later in initialize.
   */
  public RewardsTab(ReceiptPrinter receiptSlip, Session session) {
    this.receiptSlip = receiptSlip;

    addChildren(
      customerPanel = new CustomerInfoPanel()
    );

    Item availPanel = new LabeledItem(null, "ポイント数", new ColumnLayout(null,
      new FieldItem("availGrid", Grid.class),
      new ItemGroup(
        // 期限切れ直前
        new SpacerItem("eveLabel", ""),
        // 合計
        new SpacerItem("totalLabel", "")
      )
    ));

    Item opeHistPanel = new LabeledItem(null, "操作履歴", new ColumnLayout(null,
      new FieldItem("opeHistGrid", Grid.class), null));

    Item panelItem = new ColumnLayout(
      customerPanel.getPanelItem(),
      new GridItem(new Item[] {availPanel, opeHistPanel}, new int[] {50, 50}), null);

    // 入力フィールド
    Item editItem = new ItemGroup(
      // 入力フィールド
      new FieldItem("registerEdit", KeyInputField.class),
      // 警告表示
      new SpacerItem("warningLabel", "")
    );

    // ボタンパネル
    Set<RegisterFunction> funcSet = new HashSet<>(Arrays.asList(
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.HELP
    ));
    // Only these two functions get buttons; any other function reaching executeFunction shows a
    // not-ready message.
    Item funcPanelItem = createFuncButtons(session, funcSet);

    // 盤面セット
    this.panelItem = new FormItem(
      this, new LabeledItem(null, "ポイント処理",
      new ColumnLayout(
        null,
        panelItem,
        new ItemList(
          // 説明ラベル
          new SpacerItem(null, "1:ポイント追加 2:ポイント削除 3:操作削除 4:レシート発行"),
          // 入力フィールド
          editItem,
          // ボタンパネル
          funcPanelItem
        )
      )
    ));
  }

  /**
   * Runs once the bound widgets exist: loads the setting, defines both grids' columns, sets the
   * input mode and subscribes registerEditEvent to the input field.
   */
  @Override protected void initialize() {

    setting = CustomerReward.Setting.load(session);

    availGrid.setRowSelect(true);
    // Columns pull their text from customerRewards by row, so the row count has to stay zero while
    // customerRewards is null, which showCustomer(null) ensures.
    availGrid.setColumns(
      new Column("年月", "1111/11*") {
        @Override public String getText(int row) {
          return customerRewards.getSlot(row).getYearMonth().toString();
        }
      },
      new RightTextColumn("ポイント数", null) {
        @Override public String getText(int row) {
          return customerRewards.getSlot(row).getPoints().toString();
        }
      },
      new TextColumn("有効", "有効　") {
        protected String getText(int row) {
          return customerRewards.getSlot(row).isValid() ? "○" : "×";
        };
      }
    );
    availGrid.setFocusTarget(registerEdit.getControl());

    opeHistGrid.setRowSelect(true);
    // Each row is one operation entry: its header gives time, terminal and staff, and the
    // operation gives the kind name and the signed amount, which is negative for removals.
    opeHistGrid.setColumns(
      new Column("日時", "1111/11/11 11:11:11 ") {
        @Override protected String getText(int row) {
          return opeList.getEntry(row).getTrace().toDateTimeString();
        }
      },
      new Column("端末", null) {
        @Override protected String getText(int row) {
          return opeList.getEntry(row).getTrace().getTerminal().trm_name;
        }
      },
      new Column("スタッフ", null) {
        @Override protected String getText(int row) {
          return opeList.getEntry(row).getTrace().getStaff().getName();
        }
      },
      new Column("区分", "＊＊＊＊＊＊＊＊") {
        @Override protected String getText(int row) {
          return opeList.getEntry(row).getOpe().getKind().crk_name;
        }
      },
      new RightTextColumn("増減", "1234567890") {
        @Override protected String getText(int row) {
          return opeList.getEntry(row).getOpe().cro_amount.toString();
        }
      }
    );
    opeHistGrid.setFocusTarget(registerEdit.getControl());

    // クリアキーを設定
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    editConfig = new NumberMode().setDecimal(true);
    // Customer select is both a single key and, below, an end key; text ended with it goes to
    // customerSelect as the selector's input.
    editConfig.addSingleKeys(keyDefinitions.getKeys(RegisterFunction.CUSTOMER_SELECT, RegisterFunction.HELP));

    // 終端文字として定義されるキーを設定
    editConfig.addEndKeys(keyDefinitions.getKeys(RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.CUSTOMER_SELECT));

    registerEdit.setMode(editConfig);

    // The handler is named by a string, so it has to match the method name registerEditEvent.
    registerEdit.addListener(InputEvent.class, this, "registerEditEvent");
  }


  /**
   * Every event clears the warning first; escape does nothing more; a single key runs its mapped
   * function; terminated text is dispatched by its end key, so typing 1 then ENTER calls
   * numberEntry("1").
   */
  @EventHandler
  public void registerEditEvent(InputEvent e) {
    if (logger.isTraceEnabled()) logger.trace("registerEditEvent "+e);
    clearWarning();
    if (e instanceof EscapedEvent) return;
    if (e instanceof SingleKeyEvent) {
      SingleKeyEvent ske = (SingleKeyEvent)e;
      RegisterFunction function = keyDefinitions.getFunction(ske.key);
      executeFunction(function);
      return;
    }
    if (e instanceof TerminatedTextEvent) {
      TerminatedTextEvent tte = (TerminatedTextEvent)e;
      // キーに対応する機能があるはず
      RegisterFunction function = keyDefinitions.getFunction(tte.endKey);
      // Only keys added as end keys in initialize arrive here, so the default branch is not
      // expected to run.
      switch (function) {
      case ENTER:
      case ENTER2:
        numberEntry(tte.text);
        break;
      case CUSTOMER_SELECT:
        customerSelect(tte.text);
        break;
      default:
        assert false;
        break;
      }
      return;
    }
    assert false;
  }

  /**
   * Only customer select, which runs with no search text, and help are handled; every other
   * function shows the not-ready message.
   */
  @Override protected void executeFunction(RegisterFunction func) {
    if (logger.isTraceEnabled()) logger.trace("processSingleFunc:"+func);
    // 単一キーで実現可能な機能を処理する。
    switch (func) {
      case CUSTOMER_SELECT: customerSelect(null); break;
      case HELP: showHelp(); break;
      default: showNotReady(func); break;
    }
  }

  // ----------------------------------------------------------------------------
  // 単一キーで実現可能な機能の処理
  // ----------------------------------------------------------------------------

  /** 顧客を選択する */
  private void customerSelect(String input) {
    if (logger.isTraceEnabled()) logger.trace("customerSelect "+input);

    // 顧客選択
    Customer customer;
    // A null selection returns without touching the display; an exception from the selector
    // becomes a warning instead of propagating.
    try {
      customer = CustomerSelector.selectCustomer(getShell(), font, session, input);
      if (customer == null) return;
    } catch (Exception ex) {
      showWarning(ex.getMessage());
      return;
    }

    if (logger.isTraceEnabled()) logger.trace("選択 ...... "+customer.getName());
    showCustomer(customer);
  }

  /**
   * Clears everything for null; otherwise it builds a fresh rewards object and operation list from
   * the customer, so it also serves as the refresh after every change.
   */
  private void showCustomer(Customer customer) {
    if (customer == null) {
      customerRewards = null;
      customerPanel.setCustomerId(null);
      availGrid.setRowCount(0);
      opeHistGrid.setRowCount(0);
      eveLabel.setText("");
      totalLabel.setText("");
      return;
    }
    customerPanel.setCustomerId(customer.f_id);

    customerRewards = new CustomerRewardSummary(customer);
    availGrid.setRowCount(customerRewards.size());

    // いちばん期間の遅いものを選択表示
    availGrid.setSelection(customerRewards.size()-1, 0);

    // A null period blanks the label; otherwise the prefix ends in 月 for a MonthPeriod and 年 for
    // any other period, followed by the period's text.
    CustomerReward.Period<?> eve = customerRewards.getPeriod();
    if (eve == null) {
      eveLabel.setText("");
    } else {
      String s = "期限切れ直前";
      if (eve instanceof CustomerReward.MonthPeriod) s+="月"; else s+="年";
      eveLabel.setText(s+"："+eve);
    }

    totalLabel.setText("期限切れ合計："+customerRewards.getInvalidTotal().toString()+"　利用可能合計："+customerRewards.getValidTotal().toString());
    opeList = new RewardOpeList(customer);
    opeHistGrid.setRowCount(opeList.size());
    opeHistGrid.setSelection(opeList.size()-1, 0);
  }

  /**
   * Reloads the shown customer after a change; does nothing while no customer is shown.
   */
  private void reset() {
    if (customerRewards == null) return;
    showCustomer(customerRewards.getCustomer());
  }

  /** ヘルプ表示  */
  private void showHelp() {
    if (logger.isTraceEnabled()) logger.trace("help");
    new HelpLauncher("window/register/register/TabRewards.html").show();
  }

  // ----------------------------------------------------------------------------
  // 番号指定の動作を行う
  // ----------------------------------------------------------------------------
  /**
   * 番号指定の動作を行う。
   */
  private void numberEntry(String text) {
    if (logger.isTraceEnabled()) logger.trace("numberEntry "+text);
    if (customerRewards == null) {
      showWarning("顧客を指定してください");
      return;
    }

    Customer customer = customerRewards.getCustomer();
    // When the setting restricts rewards to registered cards and this customer has none, a No
    // answer stops every action, including receipt printing.
    if (setting.registerOnly && !customer.cst_rewards_register) {
      boolean yes = YesNoPanel.ask(getShell(), "ポイントカード未登録です", "この顧客はポイントカード未登録ですが、よろしいですか？", font, session);
      if (!yes) return;
    }

    int no;
    // Text that is not an integer is rejected with a warning before any action runs.
    try {
      no = Integer.parseInt(text);
    } catch (Exception ex) {
      showWarning("番号が違います");
      return;
    }

    boolean changed;
    // Each action reports whether it changed data; 4 changes nothing and sets true only so that
    // the receipt is printed, and a number outside 1 to 4 warns and returns before printing.
    switch (no) {
    case 1: // ポイント追加
      changed = addPoints();
      break;
    case 2: // ポイント削除
      changed = removePoints();
      break;
    case 3:
      changed = deleteOperation();
      break;
    case 4:
      changed = true;
      break;
    default:
      showWarning("番号が違います");
      return;
    }

    // A runtime failure while printing is shown in an error dialog instead of propagating out of
    // the input handler.
    if (changed) { 
      // レシート発行
      try {
        receiptSlip.printCustomerPointSlip(customer, 1);
      }
      catch (RuntimeException ex) {
        MessageDialogs.showError(getShell(), ex.getMessage());
      }
    }
  }

  /** ポイントを追加する */
  private boolean addPoints() {

    // 増やす区分を選択させる
    CustomerRewardsOpeKind kind = selectKind("追加");
    // A cancelled step returns false, so nothing is saved and no receipt is printed.
    if (kind == null) return false;

    // 増やすポイント数を入力させる
    GsMoney amount = inputPoints("追加");
    if (amount == null) return false;

    // DBに実行
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    Transaction savePt = session.setSavePoint();
    try {
      // The history entry and the point slots are changed together and then committed; if either
      // step throws, the finally block rolls back.
      opeList.addReward(staff, kind, amount);
      customerRewards.addRewards(amount);
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    session.commit(null);

    // Reloading shows the new totals and the added history row.
    reset();

    return true;
  }

  /** ポイントを削除する */
  private boolean removePoints() {

    // 減らす区分を選択させる
    CustomerRewardsOpeKind kind = selectKind("削除");
    if (kind == null) return false;

    // 減らすポイント数を入力させる
    GsMoney amount = inputPoints("削除");
    if (amount == null) return false;

    // まだポイントが足りなければメッセージ
    if (!customerRewards.canCover(amount)) {
      showWarning("他端末でポイントによる支払いか、ポイント削除を実行中です");
      return false;
    }

    // DBに実行
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    Transaction savePt = session.setSavePoint();
    try {
      // Removals are stored as negative amounts, so 100 is saved as -100; deleteOperation relies
      // on that sign to decide how to undo an entry.
      opeList.addReward(staff, kind, amount.negate());
      customerRewards.useRewards(amount);
      savePt.commit();
    } finally {
      savePt.rollback();
    }

    session.commit(null);

    reset();

    return true;
  }


  /**
   * Returns null with a warning when no kinds are registered; otherwise it returns the dialog's
   * result as is, and callers treat null as cancellation.
   */
  private CustomerRewardsOpeKind selectKind(String title) {
    CustomerRewardsOpeKind.Store store = (CustomerRewardsOpeKind.Store)session.getRelated(CustomerRewardsOpeKind.class);
    CustomerRewardsOpeKind[] kinds = store.getAll(null);
    if (kinds.length == 0) {
      showWarning("ポイント操作区分の登録がありません");
      return null;
    }

    CustomerRewardsOpeKind kind = SelectionTable.showDialog(
      getShell(), title+"：ポイント操作区分選択", kinds, font, session,
      new Column("名称", null) {
        @Override protected String getText(int row) {
          return kinds[row].crk_name;
        }
      }
    );
    return kind;
  }

  /**
   * Repeats until a positive integer is entered or the dialog returns null; zero, negatives and
   * non-numbers prompt again without a message, so "-5" asks again and "20" returns 20 points.
   */
  private GsMoney inputPoints(String title) {

    while(true) {
      String text = TextInputPanel.askText(getShell(), "ポイント数入力", title+"ポイント数を入力してください", font, session, false);
      if (text == null) return null;
      try {
        int points = Integer.parseInt(text);
        if (points <= 0) continue;
        return new GsMoney(points);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Undoes the operation selected in the history grid by removing its entry and reversing its
   * effect on the point slots.
   */
  private boolean deleteOperation() {

    // 選択行取得
    int row = opeHistGrid.getSelectedRow();
    // 選択されていなければ警告
    if (row < 0) {
      showWarning("削除対象の操作行を選択してください");
      return false;
    }

    // 選択行を削除しても良いか確認する
    boolean yes = YesNoPanel.ask(getShell(), "ポイント操作の削除", "このポイント操作を削除しますか？", font, session);
    if (!yes) return false;

    GsMoney amount = opeList.getEntry(row).getOpe().cro_amount;
    // A non-negative entry was an addition, so undoing it uses up those points, and they must
    // still be available; deleting +200 when 150 are usable is refused. A negative entry was a
    // removal, so its negated amount is added back without any check.
    if (amount.isNotNegative()) {
      // 追加ポイントを取り消す場合
      // 他で利用されているか、現在利用中ならば不許可
      if (!customerRewards.canCover(amount)) {
        showWarning("他端末でポイントによる支払いか、ポイント削除を実行中です");
        return false;
      }

      // DBに実行
      Transaction savePt = session.setSavePoint();
      try {
        opeList.removeReward(row);
        customerRewards.useRewards(amount);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    } else {

      // DBに実行
      Transaction savePt = session.setSavePoint();
      try {
        opeList.removeReward(row);
        customerRewards.addRewards(amount.negate());
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }

    session.commit(null);
    reset();

    return true;
  }

  /**
   * Every entry starts with no customer shown, and hands the receipt printer's manager a
   * FocusControl that refocuses this tab.
   */
  @Override public void enteringTab() {
    if (logger.isTraceEnabled()) logger.trace("enteringTab");
    showCustomer(null);
    setFocus();
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      @Override public void setFocus() {
        RewardsTab.this.setFocus();
      }
    });
  }

  /**
   * Removes the focus control set on entering and always allows leaving.
   */
  @Override public boolean leavingTab() {
    if (logger.isTraceEnabled()) logger.trace("leavingTab");
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  /**
   * Always accepts activation and ignores the argument.
   */
  @Override public boolean acceptActive(boolean o) {
    return true;
  }
}
