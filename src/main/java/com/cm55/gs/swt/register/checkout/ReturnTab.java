/*
 * Register screen for returning lent items: codes typed into the key input field each become a row
 * of the return list shown in the grid, and confirming commits every listed return. Key events
 * from the field and clicks on the function buttons both pass through processSingleFunc, which
 * dispatches delete, row navigation, help and confirm. The grid reads its rows straight from the
 * ReturnBasket, so each change to the basket is followed by setRowCount to keep the grid in step.
 * A new basket is created whenever the tab is entered and after each confirmation, so
 * returnManager stays null until enteringTab has run.
 */
package com.cm55.gs.swt.register.checkout;

import com.cm55.gs.bl.lending.ReturnBasket;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.DbUtil.BasicStoreAccess;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.KeyInputField.EscapedEvent;
import com.cm55.gs.swt.register2.KeyInputField.InputEvent;
import com.cm55.gs.swt.register2.KeyInputField.NumberMode;
import com.cm55.gs.swt.register2.KeyInputField.SingleKeyEvent;
import com.cm55.gs.swt.register2.KeyInputField.TerminatedTextEvent;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.ButtonControl;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.ItemContainer.TopLeftAlign;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * 返却処理画面
 *
 */
public class ReturnTab extends BasePanel implements RegisterTab {

  private static final Logger logger = LoggerFactory.getLogger(ReturnTab.class);

  /** フォント */
  private Font font;

  /**
   * These field names match the FieldItem and SpacerItem names declared in the constructor, and
   * they are first used in initialize.
   */
  @Bound public GridEvents registerGrid;
  @Bound public KeyInputField registerEdit;
  @Bound public Label warningLabel;

  /** 返却リスト */
  private ReturnBasket returnManager;

  /** 文字入力フィールドのオプション */
  protected NumberMode registerEditOptions;

  /** キー定義 */
  private KeyDefinitions keyDefinitions;

  /**
   * Builds only the layout: the grid, then the edit field with its warning label, then the
   * function buttons, all under the 返却処理 caption. The widgets themselves are set up later in
   * initialize.
   */
  public ReturnTab(Session session) {
    Item editAndWarningItem = new ItemGroup(new Item[] {
      new FieldItem("registerEdit", KeyInputField.class),
      new SpacerItem("warningLabel", "")
    });
    Item modelPanel = new ColumnLayout(
      null,
      new FieldItem("registerGrid", GridEvents.class),
      editAndWarningItem
    );

    Item funcItem = createFuncButtons(session);
    panelItem = new FormItem(this, new LabeledItem(
      null,
      "返却処理",
      new ColumnLayout(null, modelPanel, funcItem)
    ));
  }

  /**
   * Defines the grid columns, each of which reads from returnManager at its row, and sets up the
   * edit field's key handling from the stored KeyDefinitions.
   */
  protected void initialize() {
    registerGrid.setRowSelect(true);
    registerGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override protected Number getNumber(int row) {
          return returnManager.getItem(row).getIndiv().ldi_code;
        }
      },
      new Column("貸出品名称", null) {
        protected String getText(int row) {
          return returnManager.getItem(row).getIndiv().getGoods().getFullName();
        }
      },
      new Column("ｲﾝｽﾄｱJAN", "123456789012345") {
        @Override protected String getText(int row) {
          String jan = returnManager.getItem(row).getJanCode();
          // Items without an in-store JAN show four dashes rather than an empty cell.
          if (jan == null) return "----";
          return jan;
        }
      },
      new Column("貸出中顧客", null) {
        protected String getText(int row) {
          Customer customer = returnManager.getItem(row).getCustomer();
          // Shown as the customer code and the name, joined by a full-width colon.
          return customer.cst_code + "：" + customer.getName();
        }
      }
    });

    BasicStoreAccess prefStore = (BasicStoreAccess) session.getRelated(DbUtil.class);
    // Read again here even though createFuncButtons already loaded the definitions during the
    // constructor.
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    // ENTER and ENTER2 are registered both as single keys and as end keys. registerEditEvent sends
    // a SingleKeyEvent for them to fixReturn and a TerminatedTextEvent to addItem.
    registerEditOptions = new KeyInputField.NumberMode().setDecimal(true);
    registerEditOptions.addSingleKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,
      RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS, RegisterFunction.HELP
    }));
    registerEditOptions.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2
    }));
    registerEdit.setMode(registerEditOptions);
    // The listener is bound by method name, so renaming registerEditEvent would stop input
    // handling.
    registerEdit.addListener(InputEvent.class, this, "registerEditEvent");
  }

  /*
   * ファンクションボタン生成
   */
  protected Item createFuncButtons(Session session) {
    if (logger.isTraceEnabled()) {
      logger.trace("createFuncButtons");
    }

    // Runs from the constructor before initialize, so it loads keyDefinitions itself from the
    // session's preference store.
    BasicStoreAccess prefStore = (BasicStoreAccess) session.getRelated(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    // Only these three functions get on-screen buttons; the other assigned functions remain
    // keyboard-only.
    Set<RegisterFunction> funcSet = new HashSet<>(Arrays.asList(new RegisterFunction[] {
      RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS, RegisterFunction.HELP
    }));
    ArrayList<Item>funcItems = new ArrayList<>();

    // Function keys are scanned before typing keys, so their buttons come first. A function bound
    // to several keys gets one button per key.
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);

      if (logger.isTraceEnabled()) logger.trace(key + "   " + func);

      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      // The key/function pair becomes the button's user data, which FuncButton.setUserData
      // unpacks.
      funcItems.add(new FieldItem(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }

    for (KeyCode key: KeyCode.TYPING_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);

      if (logger.isTraceEnabled()) logger.trace(key + "   " + func);

      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      funcItems.add(new FieldItem(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }

    return new TopLeftAlign(new ItemGroup(funcItems.toArray(new Item[0])));
  }

  /**
   * Shared dispatcher for single-key events and button clicks. Functions without a case, such as
   * ESCAPE, only show the not-implemented warning.
   */
  protected void processSingleFunc(RegisterFunction func) {
    if (logger.isTraceEnabled()) {
      logger.trace("processSingleFunc:" + func);
    }

    switch (func) {
      case DELETE_ONE_ITEM:
        deleteItem();
        break;
      case DELETE_ALL_ITEMS:
        deleteAllItems();
        break;
      case ENTER: case ENTER2:
        fixReturn();
        break;
      case PREVIOUS_LINE:
        selectPreviousRow();
        break;
      case NEXT_LINE:
        selectNextRow();
        break;
      case HELP:
        showHelp();
        break;
      default:
        notImplemented(func);
        break;
    }
  }

  /**
   * 登録入力イベント
   */
  @EventHandler
  public void registerEditEvent(InputEvent e) {
    if (logger.isTraceEnabled()) {
      logger.trace("registerEditEvent " + e);
    }

    // Every input event first clears the previous warning, so a warning stays visible only until
    // the next key event.
    clearWarning();

    // Esc
    if (e instanceof EscapedEvent) {
      // Escape does nothing beyond clearing the warning.
      return;
    }

    // シングルキー
    if (e instanceof SingleKeyEvent) {
      SingleKeyEvent ske = (SingleKeyEvent)e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      processSingleFunc(func);
      return;
    }

    // 文字＋終端キー
    if (e instanceof TerminatedTextEvent) {
      TerminatedTextEvent ie = (TerminatedTextEvent)e;
      // Only ENTER and ENTER2 were registered as end keys in initialize, so no other function is
      // expected here.
      switch (keyDefinitions.getFunction(ie.endKey)) {
        case ENTER:
        case ENTER2:
          addItem(ie.text);
          break;
        default:
          assert(false);
      }
      return;
    }

    // 既に終端キーを処理しているので、ここは来ない筈
    assert(false);
  }

  /**
   * 選択行を一つ上に移動する
   */
  private void selectPreviousRow() {
    int row = registerGrid.getSelectedRow();
    // With no selection (-1) or the top row selected, the selection stays unchanged.
    if (row <= 0) return;
    registerGrid.setSelection(row - 1, 0);
  }

  /**
   * 選択行を一つ下に移動する
   */
  private void selectNextRow() {
    int row = registerGrid.getSelectedRow();
    // At the last row nothing moves; with an empty grid the limit is -1, so a selection of -1 also
    // returns.
    if (row >= registerGrid.getRowCount() - 1) return;
    registerGrid.setSelection(row + 1, 0);
  }

  /**
   * ヘルプ表示
   */
  private void showHelp() {
    if (logger.isTraceEnabled()) logger.trace("help");
    new HelpLauncher("window/register/register/TabLendReturn.html").show();
  }

  /**
   * 入力されたテキストを指定して返却リストにアイテムを追加する
   */
  private void addItem(String s) {
    try {
      // A non-null result is warning text for rejected input. In that case the grid is left
      // untouched.
      String warning = returnManager.add(s);
      if (warning != null) {
        showWarning(warning);
        return;
      }
      // Resync the row count and select the newly appended last row.
      registerGrid.setRowCount(returnManager.size());
      registerGrid.setSelection(returnManager.size() - 1, 0);
    } finally {
      // The finally block returns focus to the edit field on every path, including the early
      // return.
      setFocus();
    }
  }

  /**
   * 選択されている行のアイテムを削除する
   */
  private void deleteItem() {
    try {
      int row = registerGrid.getSelectedRow();
      if (row < 0) return;
      // After removal the same index holds the next item. If the last row was removed the index
      // steps back, e.g. deleting row 2 of 3 selects row 1, and deleting the only row selects -1.
      returnManager.removeItem(row);
      registerGrid.setRowCount(returnManager.size());
      if (row >= returnManager.size()) row--;
      registerGrid.setSelection(row, 0);
    } finally {
      setFocus();
    }
  }

  /**
   * 返却リストを消去する
   */
  private void deleteAllItems() {
    try {
      // Asks for confirmation first; on No the list is kept as it is.
      boolean yes = YesNoPanel.ask(registerGrid.getControl(), "全削除", "すべて削除しますか？", font, session);
      if (!yes) return;
      returnManager.clear();
      registerGrid.setRowCount(returnManager.size());
    } finally {
      setFocus();
    }
  }

  /**
   * 返却確定
   */
  private void fixReturn() {
    if (logger.isTraceEnabled()) logger.trace("fix");
    try {

      // A non-null result is warning text; the list is then kept and nothing is asked or
      // committed.
      String warning = returnManager.validate();
      if (warning != null) {
        showWarning(warning);
        return;
      }

      // 念の為、本当に良いかどうかメッセージを出す
      boolean yes = YesNoPanel.ask(registerGrid.getControl(), "返却確定", "返却を確定します", font, session);
      if (!yes) {
        return;
      }

      // ＤＢロジック
      final Terminal terminal = Terminal.getCurrent();
      // The staff member is chosen only after the Yes answer and before the commit.
      final Staff staff = StaffManager.chooseStaff(getShell(), session);

      try {
        // A DbException shows a warning, releases the table lock and keeps the list so it can be
        // confirmed again.
        returnManager.commitReturn(terminal, staff);
      } catch(DbException dbException) {
        showWarning("エラーが発生しました");
        session.commit(null);
        return;
      }

      session.commit(null);

      // A fresh basket and an empty grid make the screen ready for the next return.
      returnManager = new ReturnBasket(session);
      registerGrid.setRowCount(0);

    } finally {
      setFocus();
    }
  }

  /**
   * 未作成メッセージ表示
   */
  protected void notImplemented(RegisterFunction func) {
    MessageDialogs.showWarning(
      registerGrid.getControl(),
      "まだ作成していません　。。。 " + func
    );
  }

  private void clearWarning() {
    warningLabel.setText("");
  }

  /**
   * Warnings go to the label next to the edit field, together with a beep. The next input event or
   * button click clears them.
   */
  protected void showWarning(String text) {
    warningLabel.setText(text);
    MessageDialogs.beep(registerGrid.getControl());
  }

  /**
   * Each entry creates a new basket, so an unconfirmed list does not survive a switch to another
   * tab and back.
   */
  public void enteringTab() {
    if (logger.isTraceEnabled()) logger.trace("enteringTab");
    setFocus();
    returnManager = new ReturnBasket(session);
    registerGrid.setRowCount(0);
  }

  /**
   * Leaving this tab is never blocked.
   */
  public boolean leavingTab() {
    if (logger.isTraceEnabled()) logger.trace("leavingTab");
    return true;
  }

  public boolean acceptActive(boolean active) {
    return true;
  }

  /**
   * The font is only passed on to the YesNoPanel confirmation dialogs.
   */
  public void setFont(Font font) {
    this.font = font;
  }

  /**
   * 入力フィールドにフォーカスを設定する。
   */
  public void setFocus() {
    registerEdit.setFocus();
  }

  /**
   * ファンクションボタンのクラス。
   */
  public class FuncButton extends ButtonControl {
    protected KeyCode key;
    protected RegisterFunction func;
    @Override public void setUserData(Object userData) {
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)userData;
      key = pair.first;
      func = pair.second;
      // The caption is the key abbreviation, a colon, and then the function abbreviation.
      button.setText("" + pair.first.abbreviation + ":" + pair.second.abbreviation);
      setFocusTarget(registerEdit.getControl());
    }
    @Override protected void onSelected(SelectionEvent event) {
      // Clears the warning the same way registerEditEvent does before dispatching.
      clearWarning();
      processSingleFunc(func);
    }
  }

}
