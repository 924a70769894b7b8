/*
 * Register tab showing the current terminal's cash deposit and withdrawal records for the current
 * counting day, with buttons to add a deposit or withdrawal and to void a record. Adding goes
 * through ActivityDialog, then adjusts the register balance for the same terminal and method,
 * refreshes the grid and prints a slip; voiding marks the record inactive and applies the opposite
 * balance change. The tab commits the session when entered and when left, and while it is shown it
 * points the receipt printer's focus target at the deposit button.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.register.RegisterActivity.RegisterActivityMapping;
import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.db.register.RegisterBalance.RegisterBalanceDao;
import com.cm55.gs.db.register.RegisterType;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.orm.Session.Where;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.FieldCell;
import com.cm55.gs.orm.data.TradeColumn.MoneyColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.StateColumn;
import com.cm55.gs.orm.data.TradeColumn.TimeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.register.activity.ActivityEditPanel.ActivityDialog;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;

/**
* 現金入出金
*/
public  class ActivityTab extends BasePanel implements RegisterTab {
  
  private static final Log log  = LogFactory.getLog(BalanceGridPanel.class);
  
// GUI部品==================================================================
  
  /** 記録グリッド */
  @Bound
  public TradeListGrid activityGrid;
  
  /**
   * Query-backed record list shared by the grid model and the void handler; created in initialize
   * because it needs the session.
   */
  protected RegisterActivityMapping registerRecords;
  
  /** 出金ボタン */
  @Bound public Button disbursedButton;
  /** 入金ボタン */
  @Bound public Button receivedButton;
  @Bound public Button disableButton;
  
  /** 各ダイアログで用いるフォントを保持 */
  protected Font font;

  private ReceiptPrinter receiptSlip;
  
  public ActivityTab(ReceiptPrinter receiptSlip) {
    this.receiptSlip = receiptSlip;
    
    Item activityButtons = new ItemGroup(new Item[] {
        new ButtonItem("receivedButton", "入金", "received"),
        new ButtonItem("disbursedButton", "出金", "disbursed"),
        new SpacerItem(null, ""),
        new ButtonItem("disableButton", "削除", "disable")
    });
    
    Item activityItem = new LabeledItem(
        null,
        "入出金履歴", 
        new ColumnLayout(
            null,
            new FieldItem("activityGrid", TradeListGrid.class),
            new ActionItem(
                activityButtons
            )
        )
    );

    
    panelItem = new FormItem(
        this, 
        activityItem
    );
  }

  @Override
  protected void initialize() {
    // The mapping must exist before buildGrid, because the columns reference its query and join
    // references.
    registerRecords = new RegisterActivityMapping(session);
    buildGrid();
  }
  
  /** グリッドオブジェクトの内容を作り直す */
  protected void reset() {
    // Limits rows to this terminal and to the current counting day, using that day's date and time
    // boundaries on the trace.
    Terminal terminal = Terminal.getCurrent();
    CountingDay countingDayInfo = DbUtil.getInstance(session,CountingDay.class, true);
    EDate date = countingDayInfo.currentCountingDate();

    List<Object> params = new ArrayList<Object>();
    // The terminal id is concatenated directly into the SQL, while the date condition's values go
    // into params and are passed alongside the query.
    Where where = new Where();
    where.andWhere("trc_terminal_id="+terminal.f_id);
    where.andWhere(countingDayInfo.buildSqlCondition(date, "trc_date", "trc_time", params));

    // Traces are joined so the where clause can filter on trace columns; ordering by id keeps the
    // newest record last.
    registerRecords.setQueryWithParams(
        "select A.f_id from gs_regi_activity A " +
        "left outer join gs_trace TRC on TRC.f_id=A.rac_trace_id" + 
        where + " " + 
        "order by A.f_id", 
        params.toArray());
    
    // Selects the last row, which is the most recent record given the id ordering.
    activityGrid.setSelection(activityGrid.getRowCount() - 1, 0);
  }
  
  /**
   * Builds the grid's columns once; reset later only changes the query behind them.
   */
  protected final void buildGrid() {
    TradeGridModel model = new TradeGridModel(
        registerRecords, 
        
        new TradeColumn[]{
                
          new FieldCell("削", registerRecords.query, "rac_active") {            
            @Override
            public String format(int row) {
              // Active records show an empty cell and voided ones show ×.
              boolean value = getBoolean(row, fieldName);
              if(value) {
                return "";
              }else {
                return "×";
              }
            }
          },
          new DateColumn("日付", registerRecords.traceRef,"trc_date"),
          new TimeColumn("時刻", registerRecords.traceRef,"trc_time"),
          new NameColumn("スタッフ", registerRecords.branchRef,"psn_name"),
          new NameColumn("種別", registerRecords.kindRef,"rak_name"),
          new NameColumn("金種", registerRecords.methodRef,"cpm_name"),
          new StateColumn("タイプ", registerRecords.query,"rac_type", RegisterType.class),
          new MoneyColumn("金額", registerRecords.query, "rac_amount")
        
        }
    );

    activityGrid.loadTableData(
        model,
        new String[] {
            "×*",  
            "1001/11/11*",  
            "11:11:11*",  
            "＊＊＊＊＊＊＊＊", 
            "＊＊＊＊＊＊", 
            "現金＊",  
            "入金＊" 
        });
  }
  
  /**
  * 入出記録を削除する。削除時には、登録されている残高を記録前の状態に戻す。
  */
  @EventHandler
  public void disable(SelectionEvent e) {
    // A negative row means nothing is selected.
    int row = activityGrid.getSelectedRow(); 
    if (row < 0) return;
    RegisterActivity rec = registerRecords.list.getRecord(row, RegisterActivity.class);
    // A record that is already inactive must not reverse the balance a second time, so only a
    // warning is shown.
    if (!rec.rac_active) {
      MessageDialogs.showWarning(disableButton, "この行は既に削除されています");
      return;
    }
   final boolean yes = MessageDialogs.askConfirm(disableButton.getShell(), "この行を削除しますか？");
   if (!yes) return;
   
   // The record is kept and only flagged inactive, so it stays visible in the grid with ×.
   rec.rac_active = false;
   rec.write(null);
   
   RegisterBalanceDao balanceStore = (RegisterBalanceDao)session.getRelated(RegisterBalance.class);
   // Undoes the original effect: a voided deposit is subtracted from the balance and a voided
   // withdrawal is added back, for the same terminal, method and amount.
   switch (rec.getType()) {
   case RECEIVED:
     balanceStore.subtractBalance(rec.getTerminalId(), rec.rac_method_id, rec.rac_amount);
     break;
   case DISBURSED:
     balanceStore.addBalance(rec.getTerminalId(), rec.rac_method_id, rec.rac_amount);
     break;
   default:assert(false);
   }

   // Called after the record write and balance update and before reset reloads the grid.
   session.commit(null);
   reset();
  }
  
  
  /** 出金 */
  @EventHandler
  public void disbursed(SelectionEvent e) {
    RegisterActivity rec = new ActivityDialog(activityGrid.getControl(), RegisterType.DISBURSED).showModal(font, session);
    // Null means the dialog was cancelled or closed without a record, so the balance is left
    // unchanged.
    if (rec == null) return;
    
    RegisterBalanceDao balanceStore = (RegisterBalanceDao)session.getRelated(RegisterBalance.class);
    // A withdrawal lowers the balance for its terminal and payment method by its amount.
    balanceStore.subtractBalance(rec.getTerminalId(), rec.rac_method_id, rec.rac_amount);
    
    session.commit(null);
    reset();
    
    // Printed after the balance change and refresh; as in received, a print failure only produces
    // a warning.
    try {
      receiptSlip.printCashRecordSlip(rec);
    } catch (RuntimeException ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }
  
  
  /** 入金 */
  @EventHandler 
  public void received(SelectionEvent e) {
    
    // 入金ダイアログを表示し、結果の登録を試みる
    final RegisterActivity rec = new ActivityDialog(activityGrid.getControl(), RegisterType.RECEIVED).showModal(font, session);
    if (rec == null) return;
    RegisterBalanceDao balanceStore = (RegisterBalanceDao)session.getRelated(RegisterBalance.class);
    // A deposit raises the balance for its terminal and payment method by its amount.
    balanceStore.addBalance(rec.getTerminalId(), rec.rac_method_id, rec.rac_amount);
    session.commit(null);
    reset();
    
    // 印刷に失敗した場合は警告を表示する
    try {
      // The record and balance are already written, so a print failure only produces a warning.
      receiptSlip.printCashRecordSlip(rec);
    } catch (RuntimeException ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }
  
  /** このパネルが表示された時に呼び出される */
  @Override
  public void enteringTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    // Commits pending session work before reloading, so the grid reflects the committed state.
    session.commit();
    reset();

    // While this tab is shown, the receipt printer manager sends focus to the deposit button.
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      @Override
      public void setFocus() {
        receivedButton.setFocus();
      }});
  }
  
  /** このパネルから離れる時に呼び出される */
  @Override
  public boolean leavingTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    // Commits before leaving and clears the focus target set in enteringTab.
    session.commit();
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  @Override
  public boolean acceptActive(boolean active) {
    // Always accepts, whatever active state is requested.
    return true;
  }
  
  /**
   * Stored and passed to each ActivityDialog opened later; it stays null until this is called.
   */
  public void setFont(Font font) {
    this.font = font; 
  }

  public void setFocus() {
  }

}
