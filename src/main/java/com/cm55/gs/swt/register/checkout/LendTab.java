/*
 * Runs the lending tab of the register: a key input field takes codes and function keys, each
 * recognized code is added to a LendingModel, and the model's lines are shown in a grid beside the
 * customer panel. Function keys and on-screen buttons both end up in processFunc, which dispatches
 * to row movement, deletion, customer selection, help or finishing. Finishing checks the model,
 * asks for a return deadline, saves with the current terminal and a chosen staff member, commits
 * the session, prints a lending slip and starts a new model. The model is replaced on entering the
 * tab, on leaving it and after each completed lending, and the grid row count is reset to zero
 * each time so the grid never reads lines from a discarded model.
 */
package com.cm55.gs.swt.register.checkout;

import com.cm55.grid.ButtonControl;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.SingleItem;
import com.cm55.gs.bl.lending.LendingModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.register2.YesNoPanel;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.KeyInputField.EscapedEvent;
import com.cm55.gs.swt.register2.KeyInputField.InputEvent;
import com.cm55.gs.swt.register2.KeyInputField.SingleKeyEvent;
import com.cm55.gs.swt.register2.KeyInputField.TextMode;
import com.cm55.gs.swt.register2.KeyInputField.TextEvent;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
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

public class LendTab extends BasePanel implements RegisterTab {

  private static final Logger logger = LoggerFactory.getLogger(LendTab.class);

  /**
   * Font handed to the customer selector, the yes/no panel and the deadline dialog; it is set only
   * through setFont and stays null until then.
   */
  private Font font;

  /** 顧客パネル */
  private CustomerInfoPanel customerPanel;

  /** レジグリッド */
  @Bound public GridEvents registerGrid;

  /** レジ編集 */
  @Bound public KeyInputField registerEdit;

  /** 警告ラベル */
  @Bound public Label warningLabel;

  /** レンタルモデル */
  private LendingModel lendingModel;

  /**
   * Function assigned to each key, read from the database; createFuncButtons loads it with the
   * constructor's session and initialize loads it again with the panel's session, and it maps
   * incoming keys back to functions.
   */
  protected KeyDefinitions keyDefinitions;
  /**
   * Mode given to registerEdit, listing the keys that fire a function on their own and the keys
   * that end a text entry and fire together with it.
   */
  protected TextMode editOptions;

  public LendTab(Session queries) {

    customerPanel = new CustomerInfoPanel();
    addChildren(customerPanel);

    Item registerEditGroup = new ItemGroup(new Item[] {
      new FieldItem("registerEdit", KeyInputField.class),
      new SpacerItem("warningLabel","")
    });

    Item editArea = new Layouts.ColumnLayout(
      customerPanel.getPanelItem(), 
      new FieldItem("registerGrid", GridEvents.class),
      registerEditGroup
    );

    Item areaFuncsItem = createFuncButtons(queries);

    this.panelItem = new FormItem(this, 
      new LabeledItem(null, "貸出処理", new Layouts.ColumnLayout(null, editArea, areaFuncsItem))
    );
  }

  // ======================================================================
  // ファンクションボタン作成
  // ======================================================================

  /**
   * ファンクションボタンを下部に作成する
   * @param queries
   */
  protected Item createFuncButtons(Session queries) {
    if (logger.isTraceEnabled()) logger.trace("createFuncButtons");
    keyDefinitions = DbUtil.getInstance(queries, KeyDefinitions.class, true);

    // 有効になるファンクション群
    Set<RegisterFunction> validFuncCodes = new HashSet<>(Arrays.asList(
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.HELP
    ));

    // ファンクションボタン群を作成
    ArrayList<Item> funcItems = new ArrayList<>();
    
    // Function keys are scanned before typing keys, so their buttons come first; a key with no
    // function, or with a function outside validFuncCodes, gets no button. For example, if one key
    // maps to HELP and another to ENTER, only the HELP key gets a button, because ENTER is not in
    // the set.
    for (KeyCode keyCode: KeyCode.FUNCTION_KEYS) {
      RegisterFunction funcCode = keyDefinitions.getFunction(keyCode);
      if (logger.isTraceEnabled()) logger.trace(keyCode + "   " + funcCode);
      if (funcCode != null) {
        if (validFuncCodes.contains(funcCode)) {
          funcItems.add(new 
            FieldItem(null, FunctionButton.class, new Pair<>(keyCode, funcCode)));
        }
      }
    }
    // Typing keys mapped to an allowed function also get a button, placed after all function-key
    // buttons.
    for (KeyCode keyCode: KeyCode.TYPING_KEYS) {
      RegisterFunction funcCode = keyDefinitions.getFunction(keyCode);
      if (logger.isTraceEnabled()) logger.trace(keyCode + "   " + funcCode);      
      if (funcCode != null) {
        if (validFuncCodes.contains(funcCode)) {
          funcItems.add(new 
            FieldItem(null, FunctionButton.class, new Pair<>(keyCode, funcCode)));
        }
      }
    }    
    return new SingleItem(new ItemGroup(funcItems.toArray(new Item[0])));
  }
  
  // ======================================================================
  // ファンクション処理
  // ======================================================================
  
  public class FunctionButton extends ButtonControl {
    /**
     * Key and function come from the Pair passed as user data by the FieldItem built in
     * createFuncButtons.
     */
    protected KeyCode key;
    protected RegisterFunction function;
    
    @SuppressWarnings("unchecked")
    @Override
    public void setUserData(Object obj) {
      // The user data must be that Pair<KeyCode, RegisterFunction>; the button text joins both
      // abbreviations with a colon, and the focus target is set to the input field's control.
      Pair<KeyCode, RegisterFunction> p = (Pair)obj;
      this.key = p.first;
      this.function = p.second;
      button.setText(p.first.abbreviation + ":" + p.second.abbreviation);
      setFocusTarget(registerEdit.getControl());
    }
    @Override
    protected  void onSelected(SelectionEvent ev) {
      // A click first clears the warning, as a key event does in registerEditEvent, and then takes
      // the same dispatch path as the key.
      clearWarning();
      processFunc(function);
    }
  }

  
  /**
   * Shared dispatch for buttons and keys; any function without a case here goes to
   * showNotImplemented, which opens an info dialog naming it.
   */
  protected void processFunc(RegisterFunction funcCode) {
    if (logger.isTraceEnabled()) logger.trace("processSingleFunc:" + funcCode);
    switch (funcCode) {
    case DELETE_ONE_ITEM:
      deleteOneItem();
      break;

    case DELETE_ALL_ITEMS:
      deleteAllItems();
      break;

    case ENTER:
    case ENTER2:
      finishSale();
      break;
      
    case PREVIOUS_LINE: // 上下選択
      selectPreviousRow();
      break;
      
    case NEXT_LINE:
      selectNextRow();
      break;
      
    case CUSTOMER_SELECT:
      // Null means no search text, unlike the TextEvent path, where the typed text is passed to
      // the selector.
      customerSelect(null);
      break;
      
    case HELP:
      showHelp();
      break;
      
    default: showNotImplemented(funcCode);
    }
  }

  /**
   * RegisterEditのセットアップ
   */
  @Override
  protected void initialize() {
    if (logger.isTraceEnabled()) logger.trace("setupRegisterEdit ... ");
    
    // Whole rows are selected, so the selected index is the model line index that deletion and row
    // movement use.
    registerGrid.setRowSelect(true);
    
    // Each column reads the model line for the row index on demand, so the grid shows whatever
    // lendingModel holds once setRowCount is called; the JAN column shows ---- when a line has no
    // JAN code.
    registerGrid.setColumns(new Column[] {

      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override protected Number getNumber(int row) {
          return lendingModel.getLine(row).getLendingItem().ldi_code;
        }
      },

      new Column("貸出品名称", null) {
        @Override protected String getText(int row) {
          return lendingModel.getLine(row).getLendingItem().getGoods().getFullName();
        }
      },

      new Column("ｲﾝｽﾄｱJAN", "123456789012345") {
        @Override protected String getText(int row) {
          String jan = lendingModel.getLine(row).getJanCode();
          if (jan == null) return "----";
          return jan;
        }
      }
    });


    // データベースからキーの定義を取得
    keyDefinitions = DbUtil.getInstance(session, KeyDefinitions.class, true);

    // エスケープ定義
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    // 編集オプションの設定
    this.editOptions = new TextMode();

    // ファンクションを発信させるキーコード定義
    editOptions.addSingleKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2, // 確定
      RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE, // 上下選択
      RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.DELETE_ALL_ITEMS, // 削除
      RegisterFunction.CUSTOMER_SELECT,
      RegisterFunction.HELP,
    }));

    // バーコード入力と併発させるキーコード定義
    editOptions.addEndKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2,
      RegisterFunction.CUSTOMER_SELECT,
    }));

    // オプションの設定
    registerEdit.setMode(editOptions);

    // The handler is found by the method name registerEditEvent and receives the escaped,
    // single-key and text events of the field.
    registerEdit.addListener(InputEvent.class, this, "registerEditEvent");
  }

  /**
   * Every event first clears the warning. An escape then does nothing more, a lone function key
   * goes through processFunc, and text is used according to the key that ended it. For example,
   * entering a code and pressing the key bound to ENTER adds an item, while typing text and
   * pressing the CUSTOMER_SELECT key passes that text to the customer selector.
   */
  @EventHandler
  public void registerEditEvent(InputEvent event) {
    if (logger.isTraceEnabled()) logger.trace("registerEditEvent " + event);

    // どのようなイベントであっても、まず警告をクリアする。
    clearWarning();

    // 空イベントのケース ---------------------------------------------------------------------
    if (event instanceof EscapedEvent) return;

    // キー入力イベントのケース --------------------------------------------------------------
    if (event instanceof SingleKeyEvent) {
      SingleKeyEvent ske = (SingleKeyEvent)event;

      RegisterFunction funcCode = keyDefinitions.getFunction(ske.key);
      processFunc(funcCode);
      return;
    }

    // 通常のテキスト入力イベントのケース -----------------------------------------------------
    if (event instanceof TextEvent) {
      TextEvent ie = (TextEvent)event;

      // バーコードと併発するファンクションがある
      RegisterFunction funcCode = keyDefinitions.getFunction(ie.endKey);
      // Only ENTER, ENTER2 and CUSTOMER_SELECT are registered as end keys in initialize, so these
      // are the cases handled here.
      switch (funcCode) {

      case ENTER:
      case ENTER2:
        addItem(ie.text);
        break;

      case CUSTOMER_SELECT:
        customerSelect(ie.text);
        break;

      default:
        assert (false);
      }
      return;
    }

    assert(false);
  }

  /**
   * 顧客選択ダイアログを開く
   */
  private void customerSelect(String cdata) {
    if (logger.isTraceEnabled()) logger.trace("customerSelect " + cdata);
    
    Customer customer;
    try {
      customer = CustomerSelector.selectCustomer(
        registerGrid.getControl(), font, session, cdata
      );
      // A null result leaves the model and the customer panel unchanged.
      if (customer == null) return;
    } catch (Exception ex) {
      // Any exception from the selector becomes a warning with its message and a beep, and the
      // current customer stays.
      this.showWarning(ex.getMessage());
      return;
    }
    if (logger.isTraceEnabled()) logger.trace("選択 ...... " + customer.getName());

    // The customer is kept in the model, where printReceipt reads it back, and the panel is
    // refreshed by its f_id.
    lendingModel.setCustomer(customer);

    customerPanel.setCustomerId(customer.f_id);
  }

  private void selectPreviousRow() {
    int row = registerGrid.getSelectedRow();
    // Moves up only when the row is above zero, so at the first row the selection stays.
    if (row > 0) registerGrid.setSelection(row-1, 0);
  }

  private void selectNextRow() {
    int row = registerGrid.getSelectedRow();
    // Moves down only when the row is before the last one; with three rows, row 2 stays selected.
    if (row < registerGrid.getRowCount() - 1) registerGrid.setSelection(row+1, 0);
  }

  private void showHelp() {
    if (logger.isTraceEnabled()) logger.trace("help");
    new HelpLauncher("window/register/register/TabLending.html").show();
  }

  /**
   * アイテムを追加する
   * @param cdata
   */
  private void addItem(String cdata) {
    try {
      // A non-null return is the reason the code was not added; the warning is shown and the grid
      // stays as it was. On success the row count is refreshed and the new last line is selected,
      // so the fourth added line selects row 3.
      String msg = lendingModel.add(cdata);
      if (msg != null) {
        showWarning(msg);
        return;
      }

      registerGrid.setRowCount(lendingModel.getLineCount());
      registerGrid.setSelection(lendingModel.getLineCount() -1, 0);
    } finally {
      // Focus returns to the input field in every outcome, including warnings, so the next entry
      // can follow at once.
      setFocus();
    }
  }


  /**
   * 一行削除する
   */
  private void deleteOneItem() {
    try {
      int row = registerGrid.getSelectedRow();
      // A negative row means nothing is selected, so nothing is removed.
      if (row < 0) return;

      // 削除
      lendingModel.removeLine(row);

      // 表示
      registerGrid.setRowCount(lendingModel.getLineCount());
      // If the removed row was the last one, the selection moves up by one; removing row 2 of
      // three lines leaves two lines and selects row 1, and removing the only line gives row -1.
      if (row >= lendingModel.getLineCount()) row--;
      registerGrid.setSelection(row, 0);
    } finally {
      setFocus();
    }
  }

  /**
   * 全削除
   */
  private void deleteAllItems() {
    try {
      // Nothing is removed unless the user answers yes in the dialog.
      boolean yes = YesNoPanel.ask(
        registerGrid.getControl(),
        "全削除", "すべて削除しますか？", this.font, session
      );
      if (!yes) return;

      lendingModel.removeAll();
      registerGrid.setRowCount(lendingModel.getLineCount());
    } finally {
      setFocus();
    }
  }

  /**
   * 初期化する
   */
  private void clear() {
    // Called when leaving the tab; unlike enteringTab it also clears the customer panel.
    lendingModel = new LendingModel(session);
    registerGrid.setRowCount(0);
    customerPanel.setCustomerId(null);
  }

  /**
   * 確定
   */
  private void finishSale() {
    if (logger.isTraceEnabled()) logger.trace("fix");

    try {
      // まずチェックする

      String msg = lendingModel.check();
      // check returns a message when the lending cannot be completed yet; in that case the
      // deadline dialog is not opened.
      if (msg != null) {
        showWarning(msg);
        return;
      }
      
      ReturnDeadlinePanel.CompleteLendingDialog deadlineDialog= new 
        ReturnDeadlinePanel.CompleteLendingDialog(registerGrid.getControl(), font);
      // A null result ends without saving; ReturnDeadlinePanel.confirm, which supplies the
      // dialog's output, is where the chosen days are written to the model.
      Boolean yes = deadlineDialog.executeWith(session, lendingModel);
      if (yes == null) return;

      Terminal terminal = Terminal.getCurrent();
      // Terminal and staff are fetched only after the deadline step, and both are passed to save.
      Staff staff = com.cm55.gs.swt.staff.StaffManager.chooseStaff(getShell(), session);
      
      // A DbException from save shows a generic warning and returns before commit, so nothing is
      // printed and the model keeps its lines for another attempt.
      try {
        lendingModel.save(terminal, staff);
      } catch (DbException q) {
        showWarning("エラーが発生しました");
        return;
      }

      // データベースをコミット
      session.commit(null);

      // 貸出票を印刷
      printReceipt(lendingModel);
      
      // リセットする
      lendingModel = new LendingModel(session);
      // The new model starts empty, so the grid is set to zero rows and the customer panel is
      // cleared to match it.
      registerGrid.setRowCount(0);
      customerPanel.setCustomerId(null);
    } finally {
      setFocus();
    }
  }
  
  // ======================================================================
  // 貸出票印刷
  // ======================================================================
  
  /**
   * 貸出票を印刷
   */
  private void printReceipt(LendingModel lendingModel) {
    // Builds a single-table slip from the saved model: the lending number in the title, the
    // customer's cst_code and name in the header, one row per line with code, full goods name and
    // JAN or ----, and the deadline in the footer; one copy is printed.
    CompanyData cData = CompanyData.load(session);
    Table2 table = new Table2();
    table.setTitle("貸出票 No." + lendingModel.getLending().len_number);
    Customer customer = lendingModel.getCustomer();
    table.addHeader(
      "お客様番号：" + customer.cst_code + "　" + customer.getName()+ " 様", 
      3, 2
    );
    
    table.setColumns(new com.cm55.gs.print.Column[] {
      new com.cm55.gs.print.Column ("ｺｰﾄﾞ", 4, 2),
      new com.cm55.gs.print.Column ("名称", -100, 0),
      new com.cm55.gs.print.Column ("JAN", 7, 0)
    });
    
    for (int count = 0; count < lendingModel.getLineCount(); count ++) {
      LendingModel.Line line = lendingModel.getLine(count);
      Row row = table.addRow();
      row.addCell().setObject(line.getLendingItem().ldi_code + "");
      row.addCell().setObject(line.getLendingItem().getGoods().getFullName());
      String janText = line.getJanCode();
      if (janText == null) janText = "----";
      row.addCell().setObject(janText);
    }
    
    // 返却期限
    int days = lendingModel.getDays();
    String lendingText = "返却期限：本日中にお返しください";
    // Zero days prints the same-day text without the company name; otherwise the footer shows the
    // return date, nights and days, then the company name. For example, days 2 prints 2泊3日,
    // because days counts nights and the day count adds one.
    if (days > 0) {
      lendingText = 
        "返却期限：" + lendingModel.getReturnDate() +
        " までにお返しください（" + days + "泊" +(days+ 1) +"日）　　" + 
        cData.name;
    }
    
    table.addFooter(lendingText, 3, 2);
    
    PrintDialogs.printCopies("貸出票", new Table2[] {table}, 1);
  }

  /**
   * 未実装ファンクションコードであることを表示する。
   * @param funcCode
   */
  protected void showNotImplemented(RegisterFunction funcCode) {
    MessageDialogs.showInfo(registerGrid.getControl(),  "まだ作成していません　。。。 " + funcCode);
  }

  /**
   * 警告メッセージをクリアする。
   */
  private void clearWarning() {
    warningLabel.setText("");
  }

  /**
   * 警告メッセージを表示しビープ音を出す。
   */
  protected void showWarning(String msg) {
    // The label stays until the next key event or button click clears it.
    warningLabel.setText(msg);
    MessageDialogs.beep(registerGrid.getControl());
  }

  /**
   * Each time the tab is shown it starts with an empty model and grid; the customer panel is not
   * reset here.
   */
  public void enteringTab() {
    if (logger.isTraceEnabled()) logger.trace("enteringTab");
    this.setFocus();
    lendingModel = new LendingModel(session);
    registerGrid.setRowCount(0);
  }

  /**
   * Resets the model, grid and customer panel, and always allows the tab to be left.
   */
  public boolean leavingTab() {
    if (logger.isTraceEnabled()) logger.trace("leavingTab");
    clear();
    return true;
  }

  /**
   * Returns true for either value of the flag.
   */
  public boolean acceptActive(boolean active) {
    // このタブページの場合、アクティブにしてよい
    return true;
  }

  public void setFont(Font font) {
    this.font = font;
  }
  
 
   public void setFocus() {
    registerEdit.setFocus();
  }

}
