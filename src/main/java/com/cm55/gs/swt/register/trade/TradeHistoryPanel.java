/*
 * Lists one counting day's trades at the register in a grid, and shows the selected row as either
 * a sales detail or a return detail in a notebook, with a key-driven input field below. The date
 * buttons, the date picker and the all-terminal checkbox change the query inputs (selectedDate and
 * the checkbox), and query() reloads tradeList and selects its last row so that historySelection
 * loads the detail page. The input field takes previous/next line keys to move the selection,
 * numbers 1 to 9 as action choices on the selected trade, and any other text as a trade search
 * that may switch date and terminal scope before selecting the match. initialize() must run before
 * reset(), because it creates tradeList and wires the grid and keys; enteringTab() calls reset()
 * each time the tab is entered.
 */
package com.cm55.gs.swt.register.trade;

import com.cm55.gs.bl.closing.ReturnReceipt;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.bl.history.TradeList;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.InvoiceType;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.customer.slip.DeliverySlipBuilder;
import com.cm55.gs.swt.customer.slip.InvoiceReport;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.customer.trade.ReturnTradePanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel2;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register2.TradeSelectDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.NotebookWidget;
import com.cm55.grid.ItemList2;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.text.Format;
import java.text.SimpleDateFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class TradeHistoryPanel extends BasePanel implements RegisterTab {

  private final static Logger log = LoggerFactory.getLogger(TradeHistoryPanel.class);

  @Bound 
  public Group salesOrReturnGroup;
  @Bound 
  public NotebookWidget salesOrReturnNote;

  @Bound
  public TradeDetailPanel2 salesViewPanel;
  @Bound
  public ReturnTradePanel returnViewPanel;

  private KeyDefinitions keyDefinitions;

  @Bound
  public Label dateLabel;
  @Bound
  public Button prevButton;
  
  @Bound
  public Button nextButton;
  
  @Bound
  public Button specButton;
  
  /**
   * Counting date captured by reset(); the upper bound for the date picker, and nextButton is
   * disabled while selectedDate equals it.
   */
  private EDate today;
  private EDate selectedDate;
  
  @Bound
  public Grid historyGrid;
  
  @Bound
  public Label guide;
  
  @Bound
  public KeyInputField registerEdit;
  
  /**
   * Set by historySelection from the grid row and null when no row is selected; every action
   * method beeps when it is null.
   */
  private CustomerTrade selectedTrade;
  
  @Bound
  public Button allTerminalCheck;
    
  /**
   * Only used as the font of TradeSelectDialog when a search finds several trades; supplied
   * through setFont.
   */
  private Font font;

  public TradeHistoryPanel(ReceiptPrinter receiptSlip) {
    this.receiptSlip = receiptSlip;

    addChildren(salesViewPanel = new TradeDetailPanel2());
    addChildren(returnViewPanel = new ReturnTradePanel());

    Item buttons = new ItemGroup(new Item[] {
        new ButtonItem("prevButton", "前日", "prevDate"),
        new ButtonItem("nextButton", "翌日", "nextDate"),
        new ButtonItem("specButton", "指定", "specDate")
    });

    Item dateItem = new CompositeItemBuilder(null, 
        new SpacerItem("dateLabel", ""),
        new CompositeItemBuilder(null, 
            new ButtonItem2("allTerminalCheck", "全端末分を表示", "allTerminalClick"),
            buttons
            )
        );    

    Item historyItem =  new LabeledItem(null, "取引履歴", 
        new ColumnLayout(
            dateItem, 
            new FieldItem("historyGrid", Grid.class),
            null
            )
        );

    // The notebook has three pages: 0 is the sales panel, 1 the return panel, and 2 a blank spacer
    // that query and historySelection select when there is nothing to show.
    Item contentItem = new LabeledItem("salesOrReturnGroup", "", new ItemList2("salesOrReturnNote",
        new Item[] { salesViewPanel.getPanelItem(), returnViewPanel.getPanelItem(),
        new SpacerItem(null, ""), }
        ));

    // The upper grid splits history and detail by weights 40 and 60; the guide line and the input
    // field sit underneath.
    panelItem = new FormItem(this, 
        new ColumnLayout(null, 
            new GridItem(null,
                new Item[] { 
                    historyItem, 
                    contentItem 
                }, 
                new int [] {40, 60}),
            new ItemList( 
                new Item [] {
                    new SpacerItem("guide", ""),
                    new FieldItem("registerEdit", KeyInputField.class)                
                }
                )
            )
        )  ; 

  }  

  @Override
  protected void initialize() {


    // The column getters below read tradeList by row index on each draw, so they follow whatever
    // query() loaded last.
    tradeList = new TradeList(session);

    historyGrid.setColumns( new Column [] {
        new Column("時刻", "11:11:11*") {
          public String getText(int row) { return tradeList.get(row).getTrace().trc_time.toString(); } },
        new Column("端末", "＊＊＊＊＊") {
          @Override
          public String getText(int row) { return tradeList.get(row).getTerminal().trm_name; } },
        new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
          @Override
          public String getText(int row) { return tradeList.get(row).getStaff().getName(); } },
        new NumberColumn("No.", "12345678") {
          @Override
          public Number getNumber(int row) { return tradeList.get(row).getTrade().ctd_serial; } },
        new Column("顧客", null) {
          @Override
          public String getText(int row) {
            Customer customer = tradeList.get(row).getCustomer();
            if (customer == null) return "";
            return customer.getName();
          } },
        new TextColumn("種別", "＊＊＊") {
          @Override
          protected String getText(int row) {
            // A row with ctd_return_trade_id is a return, labelled by the trade getReturnTrade()
            // yields: a plain return label when that is null, otherwise by whether that trade has
            // a recovery method; a row without it is a sale labelled by its own recovery method.
            CustomerTrade rec = tradeList.get(row).getTrade();
            if (rec.ctd_return_trade_id != null) {
              CustomerTrade returnTrade = rec.getReturnTrade();
              if (returnTrade == null) return "返品";
              if (returnTrade.ctd_recovery_method_id == null) return "現返";
              return "掛返";
            }
            if (rec.ctd_recovery_method_id == null) return "現計";
            return "掛売";
          } },
        new RightTextColumn("金額", "123456789") {
          @Override
          protected String getText(int row) {
            return tradeList.get(row).getTrade().ctd_sales_price.toString();
          } },
    });

    // The listener is found by the method name "historySelection", so renaming that method breaks
    // selection handling.
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");

    initRegisterEdit();
  }

  /**
   * Only clears the list's cached rows and redraws; the row count is not recomputed, so a changed
   * number of trades needs query().
   */
  @EventHandler
  public void tradeDetailChanged() {
    tradeList.reset();
    historyGrid.redraw();
  }
  
  private final void initRegisterEdit() {
    // Key bindings come from the stored KeyDefinitions; PREVIOUS_LINE and NEXT_LINE become single
    // keys handled at once, while ENTER and ENTER2 end typed text.
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    KeyInputField.TextMode mode = new KeyInputField.TextMode();
    mode.addSingleKeys(new KeyCode [] {keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE), keyDefinitions.getKey(RegisterFunction.NEXT_LINE)});
    mode.addEndKeys(new KeyCode [] {keyDefinitions.getKey(RegisterFunction.ENTER), keyDefinitions.getKey(RegisterFunction.ENTER2)});
    registerEdit.setMode(mode);
    // Falls back to ESC when no escape function is bound.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "editEvent");

    historyGrid.setRowSelect(true);
    // Sends focus back to the input field after grid clicks, so typed numbers keep reaching
    // editEvent.
    historyGrid.setFocusTarget(registerEdit.getControl());

    StringBuilder s = new StringBuilder();
    // Numbers are ordinal plus one, so the guide's "1:" matches the input "1" that
    // handleFunctionInput turns back into index 0.
    for (TradeAction action: TradeAction.values()) {
      s.append((action.ordinal()+1)+":"+action.desc+" ");
    }
    guide.setText(s.toString());
  }  
  
  protected void reset() {

    // today and selectedDate both start at the calendar's current counting date, so nextButton
    // starts disabled and the checkbox is cleared to show only the current terminal.
    EDate countingDate = tradeList.getCalendar().getCurrentDate();
    today = countingDate;
    selectedDate = countingDate;

    allTerminalCheck.setSelection(false);
    prevButton.setEnabled(true);
    nextButton.setEnabled(false);

    query();
  }

  protected void query() {
    if (log.isTraceEnabled()) log.trace("resetQuery");
    dateLabel.setText(selectedDate.format(dateFormat));
    // A null terminal means every terminal; otherwise only the terminal this register runs on.
    if (allTerminalCheck.getSelection()) {
      tradeList.setTerminal((Terminal)null);
    } else {
      tradeList.setTerminal(Terminal.getCurrent());
    }
    tradeList.setDate(selectedDate);
    historyGrid.setRowCount(tradeList.size());
    // Selecting the last row loads its detail; an empty day instead clears the group title and
    // shows blank page 2.
    if (tradeList.size() > 0) {
      int index = tradeList.size() - 1;
      historyGrid.setSelection(index, 0);
    } else {
      salesOrReturnGroup.setText("");
      salesOrReturnNote.select(2);
    }
  }
  
  @EventHandler
  public void allTerminalClick(SelectionEvent e) {
    query();
    registerEdit.setFocus();
  }
  
  @EventHandler
  public void prevDate(SelectionEvent e) {
    // No lower bound is kept; going back one day always re-enables nextButton because the date now
    // differs from today.
    selectedDate = selectedDate.plusDays(-1);
    updateNextButton();
    query();
    registerEdit.setFocus();
  }

  @EventHandler
  public void nextDate(SelectionEvent e) {
    // Relies on nextButton being disabled at today, so this never moves past today.
    selectedDate = selectedDate.plusDays(1);
    updateNextButton();
    query();
    registerEdit.setFocus();
  }

  @EventHandler
  public void specDate(SelectionEvent e) {
    try {
      // Cancelling returns null and changes nothing; a date after today beeps and keeps the
      // current date; the finally block refocuses the input on every path.
      EDate result = DatePicker.pickDate(specButton, DatePicker.Range.DONTCARE, selectedDate);
      if (result == null) return;
      if (result.compareTo(today) > 0) {
        beep();
        return;
      }
      selectedDate = result;
      updateNextButton();
      query();
    } finally {
      registerEdit.setFocus();
    }
  }

  private void updateNextButton() {
    // Example: with today the 10th, selecting the 9th enables the button and selecting the 10th
    // disables it.
    nextButton.setEnabled(!selectedDate.equals(today));
  }

  @EventHandler
  public void historySelection(GridSelectionEvent e) {
    // A negative row means no selection, so the detail area is cleared to page 2.
    if (e.row < 0) {
      selectedTrade = null;
      salesOrReturnGroup.setText("");
      salesOrReturnNote.select(2);
      return;
    }

    // The trade is loaded from the session by the row's tradeId, and selectedTrade then feeds the
    // detail panels and the print actions.
    selectedTrade = (CustomerTrade) session.getById(tradeList.get(e.row).tradeId);
    if (selectedTrade.ctd_return_trade_id == null) {
      salesOrReturnGroup.setText("販売内容");
      salesOrReturnNote.select(0);
      salesViewPanel.load(selectedTrade);

    } else {
      salesOrReturnGroup.setText("返品内容");
      salesOrReturnNote.select(1); 
      returnViewPanel.load(selectedTrade);
    }
  }

  /**
   * 入力欄からのイベントをハンドルする
   */
  @EventHandler
  protected void editEvent(KeyInputField.InputEvent e) {
    // Escape is ignored here, so it leaves the selection and list as they are.
    if (e instanceof KeyInputField.EscapedEvent) return;

    if (e instanceof KeyInputField.SingleKeyEvent) {
      KeyInputField.SingleKeyEvent ske = (KeyInputField.SingleKeyEvent)e;
      // Only the two keys registered as single keys in initRegisterEdit reach this switch.
      switch(keyDefinitions.getFunction(ske.key)) {
      case PREVIOUS_LINE:
        previousLine();
        break;
      case NEXT_LINE:
        nextLine();
        break;
      default:
        assert false;
      }
      return;
    } 

    if (e instanceof KeyInputField.TextEvent) {
      KeyInputField.TextEvent ie = (KeyInputField.TextEvent)e;
      handleFunctionInput(ie.text);
      return;
    } 

    assert false;
  }


  protected void previousLine() {
    if (log.isTraceEnabled()) log.trace("previousLine");
    int row = historyGrid.getSelectedRow();
    // Covers both no selection (-1) and the first row.
    if (row <= 0) return;
    row--;
    historyGrid.setSelection(row, 0);
  }

  protected void nextLine() {
    if (log.isTraceEnabled()) log.trace("nextLine");
    int row = historyGrid.getSelectedRow();
    int rowCount = historyGrid.getRowCount();
    // Stops at the last row; with an empty grid rowCount - 1 is -1, so any row value returns.
    if (row >= rowCount - 1) return;
    row++;
    historyGrid.setSelection(row, 0);
  }

  /**
   * まず1-9の数字かどうか調査し、
   * そうでなければ伝票番号として処理する。
   */
  protected void handleFunctionInput(final String text) {
    if (log.isTraceEnabled()) log.trace("function");
    try {

      // 1-9の入力ならばそれは機能呼び出し

      Integer function = null;
      try {
        function = Integer.parseInt(text);
        // Non-numeric text and numbers outside 1 to 9 leave function null, so "12" or "0" fall
        // through to the trade search.
        if (function < 1 || function > 9) function = null;
      } catch (Exception ex) {}

      if (function != null) {
        int row = historyGrid.getSelectedRow();
        if (row < 0) {
          beep();
          return;
        }
        // Example: "2" becomes index 1, PRINT_SLIP; "5" becomes 4, which is not below the three
        // actions, so it beeps.
        function--;
        if (function < 0 || function >= TradeAction.values().length) {
          beep();
          return;
        }
        try {
          switch (TradeAction.values()[function]) {
          case PRINT_RECEIPT: 
            printReceipt();
            break;
          case PRINT_SLIP:
            printInvoice();
            break;
          case EDIT_TRADE:
            editTrade();
            break;
          default:
            assert false;
          }
          return;
        } catch (RuntimeException ex) {
          MessageDialogs.showError(getShell(), ex.getMessage());
          return;
        }
      }

      // 伝票番号からの取引特定

      CustomerTrade [] recs = new ProgressDialog(getShell(), "履歴調査中").run(new Invoker.Callback<CustomerTrade[]>() {
        @Override
        public CustomerTrade[] execute(ProgressInfo info) {
          CustomerTrade.TradeStore dataHelper = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
          return dataHelper.searchTrades(info, text, 30);
        }
      });

      if (recs.length == 0) {
        showMessage("取引が特定できません");
        return;
      }

      CustomerTrade targetTrade = null;
      // A single hit is taken directly; several go to a selection dialog, and a cancelled
      // selection returns null and stops.
      if (recs.length == 1) {
        targetTrade = recs[0];
      } else {
        targetTrade = TradeSelectDialog.selectTrade(registerEdit.getControl(), font, session, recs);
      }
      if (targetTrade == null) return;

      // ここで日付と端末を確認し、必要なら変更する

      boolean changed = false;
      
      Trace trace = targetTrade.getTrace();
      // The counting day is derived from the trade's trace date and time, so the list must switch
      // to it when it differs from the day on screen.
      EDate countingDay = tradeList.getCalendar().getCountingDate(trace.trc_date, trace.trc_time);
      if (!countingDay.equals(selectedDate)) {
        selectedDate = countingDay;
        changed = true;
      }

      // The all-terminal view is only switched on, never off, when the trade comes from another
      // terminal.
      if (!allTerminalCheck.getSelection() 
          && !targetTrade.getTrace().trc_terminal_id.equals(Terminal.getCurrentId())) {
        allTerminalCheck.setSelection(true);
        changed = true;
      }

      // query() runs only when date or scope changed, so an unchanged list keeps its rows.
      if (changed) {
        updateNextButton();
        query();
      }
      
      // Linear scan by trade id; if the trade is not in the reloaded list the selection stays as
      // it was.
      for (int i = 0; i < tradeList.size(); i++) {
        Long id = tradeList.get(i).tradeId;
        if (id.equals(targetTrade.f_id)) {
          historyGrid.setSelection(i, 0);
          break;
        }
      }

    } finally {
      // Refocusing in finally covers the beep, no-hit and cancel returns as well as errors.
      registerEdit.setFocus();
    }
  }

  private void showMessage(String text) {

  }

  /**
   * Declaration order fixes the action numbers shown in the guide; a new entry also needs a case
   * in the switch of handleFunctionInput, or it reaches assert false.
   */
  private enum TradeAction {
    PRINT_RECEIPT("レシート印刷"),
    PRINT_SLIP("伝票印刷"),
    EDIT_TRADE("取引編集");

    public final String desc;

    private TradeAction(String desc) {
      this.desc = desc;
    }
  }

  private void printReceipt() {
    if (selectedTrade == null) {
      beep();
      return;
    }

    // Receipts are printed only for trades whose invoice type is NONE; any other type gets an info
    // dialog.
    InvoiceType invoiceType = selectedTrade.getInvoiceType();
    if (invoiceType != InvoiceType.NONE) {
      MessageDialogs.showInfo(historyGrid.getControl(), "この伝票のレシート発行はサポートしていません。");
      return;
    }

    // A trade without ctd_return_trade_id prints as a sale from a TradeModel built by id;
    // otherwise as a return from the trade itself.
    if (selectedTrade.ctd_return_trade_id == null) {
      TradeModel tradeModel = new TradeModel(session, selectedTrade.f_id);
      receiptSlip.printSalesSlip(tradeModel, 1);
    } else {
      ReturnReceipt returnModel = new ReturnReceipt(selectedTrade);
      receiptSlip.printReturnSlip(returnModel, 1);
    }
  }

  private void printInvoice() {

    if (selectedTrade == null) {
      beep(); 
      return;
    }

    InvoiceType invoiceType = selectedTrade.getInvoiceType();
    TradeModel tradeModel = new TradeModel(session, selectedTrade.f_id);
    String title = "";
    // The document title follows the invoice type, and a type outside these three keeps the empty
    // title.
    switch (invoiceType) {
    case NONE: title = "領収書"; break;
    case INVOICE: title = "納品書"; break;
    case BILL: title = "請求書"; break;
    }

    InvoiceReport.printInvoiceWithDialog(historyGrid.getControl(), session, tradeModel, title, false);

    // After the invoice, a delivery slip is printed only when the trade has goods that are not
    // brought back.
    if (tradeModel.hasNonBringBackGoods()) {
      DeliverySlipBuilder.print(getShell(), tradeModel);
    }
  }

  protected void editTrade() {
    if (selectedTrade == null) {
      beep();
      return;
    }
    MessageDialogs.showInfo(historyGrid.getControl(), "編集：まだ作成していません");
  }

  protected void deleteTrade() {
    if (selectedTrade == null) {
      beep();
      return;
    }
    MessageDialogs.showInfo(historyGrid.getControl(), "削除：まだ作成していません");
  }

  protected void beep() {
    MessageDialogs.beep(historyGrid.getControl());
  }

  /**
   * Every tab entry re-runs reset(), so the date and terminal scope return to today and this
   * terminal; the focus control lets the receipt printer manager return focus to the input field.
   */
  public void enteringTab() {
    reset();
    registerEdit.setFocus();

    receiptSlip.getRpManager().setFocusControl(new FocusControl() {

      @Override
      public void setFocus() {
        registerEdit.setFocus();
      }
    });
  }

  /**
   * Commits the session and removes the focus control set in enteringTab; it always allows
   * leaving.
   */
  @Override
  public boolean leavingTab() {
    // Delivery and collection schedules edited on this tab are written to the session; they are
    // kept when the tab is left.
    session.commit();
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  /**
   * Commits only when the tab becomes active and always accepts.
   */
  @Override
  public boolean acceptActive(boolean active) {
    if (active) {
      session.commit();
    }
    return true;
  }

  public void setFont(Font font) {
    this.font = font;    
  }

  public void setFocus() {
    registerEdit.setFocus();

  }
  private TradeList tradeList;

  private static final Format dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)");

  private ReceiptPrinter receiptSlip;

}
