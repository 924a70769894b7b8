/*
 * Displays a register report that was computed earlier, for a chosen counting date and terminal,
 * and prints it either as a receipt or as two A4 tables. The constructor only builds the form
 * layout. initialize creates the RegisterReportHistModel, seeds both selectors from it, defines
 * grids whose cells read from the model's current report, and wires selector changes to reset.
 * reset pushes the selection into the model, empties both grids, refreshes the model under a
 * progress dialog, and then sizes the grids from the new report. Both print handlers read the same
 * model, so they print whatever reset last loaded.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.register.RegisterReportHistModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.dev.rp.ReceiptPrinter2;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.customer.slip.ReceiptPrinterImpl;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.TerminalSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * レジ集計（以前に実行された集計の）表示
 */
public class ReportHistoryWindow extends BasePanel {

  /**
   * Used only for the trace line in reset, and guarded by isTraceEnabled so the message string is
   * not built when tracing is off.
   */
  private static final Logger logger = LoggerFactory.getLogger(ReportHistoryWindow.class);

  /**
   * レジ集計履歴モデル。<br/>
   * 集計日、端末を指定。
   */
  private RegisterReportHistModel registerService;
  
  /**
   * Both selectors notify reset when they change, through listeners added at the end of
   * initialize.
   */
  private DatePanel dateSelector;
  private TerminalSelector terminalSelector;

  /** 集計値一覧 */
  @Bound public Grid reportGrid;
  /** 金種別毎一覧*/
  @Bound public Grid methodGrid;
  
  /** 原価・粗利を印刷しないチェックボックス */
  @Bound public Button noCostCheck;

  /**
   * Created on the first receipt print and reused for later prints from this window.
   */
  private ReceiptPrinter2 receiptPrinter;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/ReportHistory.html");
  }

  public ReportHistoryWindow() {
    
    addChildren(dateSelector = new DatePanel(false));
    addChildren(terminalSelector = new TerminalSelector());

    // 集計値一覧グリッド
    Item reportGridItem = new LabeledItem(null, "売上集計", new FieldItem("reportGrid", Grid.class));
    // 金種別毎一覧グリッド
    Item methodGridItem = new LabeledItem(null, "金種別", new FieldItem("methodGrid", Grid.class));
    // 一覧グリッド
    Item gridItem = new GridItem(new Item[] { reportGridItem, methodGridItem }, new int[] { 70, 30 });
    
    // 全体を縦に並べる
    Item windowItem = new Layouts.ColumnLayout(
      // 日付指定と端末指定を横に並べる
      new ItemGroup(new Item[] {
          new LabeledItem(null, "日付指定", dateSelector.getPanelItem()),
          new LabeledItem(null, "端末指定", terminalSelector.getPanelItem())
      }),
      // 集計をグリッドに表示
      gridItem,
      new LabeledItem(null, "", new Layouts.CompositeItemBuilder(null,
        new ActionItem(new ButtonItem2("noCostCheck", "原価・粗利を印刷しない",null)),
        new ItemGroup(new Item[] {
          new ButtonItem(null, "ﾚｼｰﾄ印刷", "receiptPrint"),
          new ButtonItem(null, "A4印刷", "a4print")
        })
      ))
    );
    // The column layout stacks three parts: the date and terminal selectors side by side, the two
    // grids split 70/30, and the checkbox with the two print buttons.
    panelItem = new FormItem(this, windowItem);
    
  }

  
  /**
   * The order matters: registerService must exist before the column getters or reset can run,
   * because every cell and every print reads through it.
   */
  @Override
  protected void initialize() {

    // 集計日と端末の初期値
    registerService = new RegisterReportHistModel(session);
    // The date selector starts at the model's own end date, and the terminal comes from
    // Terminal.getDefault; both are written back into the model on each reset.
    dateSelector.setDate(registerService.getEndDate());
    registerService.setTerminal(Terminal.loadCurrent(session));
    terminalSelector.setValue(registerService.getTerminal());
    
    // 一覧グリッドを定義する
    reportGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("名称", null) {
          // Cells are read through getReport() when painted, so the grid always shows the model's
          // current report; the row index stays below the count that reset sets.
          @Override public String getText(int row) { return registerService.getReport().getRow(row).name; }
        },
        new RightTextColumn("値", "12345678901234567890") { 
          // The twenty-character sample string only sizes the column's width.
          @Override public String getText(int row) { return registerService.getReport().getRow(row).value; }
        }
    });
    // A shared thirteen-character sample sets the width of all seven amount columns.
    String valueStr = "1234567890123";
    methodGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("金種", null) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).name; } 
        },
        new RightTextColumn("販売入+", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getSalesReceiveText(); } 
        },
        new RightTextColumn("返金-", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getSalesDisbursedText(); } 
        },
        new RightTextColumn("[純売上]", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getNetSalesText(); }
        },
        new RightTextColumn("売掛入+", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getCreditReceiveText(); }  
        },
        new RightTextColumn("入金+", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getActReceiveText(); }
        },
        new RightTextColumn("出金-", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getActDisbursedText(); } 
        },
        new RightTextColumn("合計", valueStr) { 
          @Override public String getText(int row) { return registerService.getReport().getSlot(row).getTotalText(); } 
        }
    });
  
    // Listeners are bound by method name, so renaming reset silently stops the refresh on selector
    // changes.
    dateSelector.addListener(DatePanel.DateChangedEvent.class, this, "reset");
    terminalSelector.addListener(CategoryStateSelection.class, this, "reset");

    // Loads the report once at startup, so the grids are filled before the user changes anything.
    reset();
  }

  @EventHandler
  protected void reset() {
    EDate date = dateSelector.getDate();
    Terminal terminal = terminalSelector.getValue();
    // The trace shows the date and terminal being applied, which helps match a displayed report to
    // its selection.
    if (logger.isTraceEnabled()) logger.trace("reset " + date + ", " + terminal);
    
    // レポート設定
    registerService.setEndDate(date);
    // The model must hold the new date and terminal before refresh, because refresh reads them.
    registerService.setTerminal(terminal);
    // 表示リセット
    reportGrid.setRowCount(0);
    // The row counts are zeroed before the refresh, so the grids do not paint rows from the report
    // that is about to be replaced.
    methodGrid.setRowCount(0);
  
    // The callback returns null because refresh stores its result in the model, and the report is
    // fetched from there afterwards.
    new ProgressDialog(getShell(), "集計値取得").run(new Invoker.Callback<Object>() {
        @Override public Object execute(ProgressInfo info) {
          registerService.refresh(info);
          return null;
        }
    });
  
    // Read only after the progress dialog returns, so it is the report produced by this refresh.
    RegisterReport body = registerService.getReport();
    assert(body != null);
    // 集計値一覧を表示
    reportGrid.setRowCount(body.buildRows());
    // 金種別一覧を表示
    methodGrid.setRowCount(body.getSlotCount(session));

  }
  
  @EventHandler
  public void receiptPrint(SelectionEvent e) {
    // Lazy creation keeps one ReceiptPrinter2 per window, tied to this shell and session.
    if (receiptPrinter == null) {
      receiptPrinter = new ReceiptPrinter2(getShell(), session);
    }
    RegisterReport report = registerService.getReport();
    // A fresh ReceiptPrinterImpl is made on each click but wired to the shared ReceiptPrinter2.
    ReceiptPrinter receiptSlip = new ReceiptPrinterImpl(session);
    receiptSlip.setRpManager(receiptPrinter);
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    // The date printed is the model's end date, which reset has already set from the date
    // selector; the checkbox decides whether cost and gross profit are printed.
    receiptSlip.printRegisterReport(registerService.getEndDate(), report, staff, noCostCheck.getSelection());
  }
  
  @EventHandler public void a4print(SelectionEvent e) {

    boolean noCostInfo = noCostCheck.getSelection();
    
    StringBuilder title = new StringBuilder();
    //若干の空白を入れる
    title.append(" " + registerService.getEndDate().toString());
    // With no terminal selected, only the date goes into the title.
    if (registerService.getTerminal() != null) {
      title.append(" " + registerService.getTerminal().trm_name);
    }

    Table2 countTable = new Table2();
    countTable.setTitle("集計値" + title);
    countTable.setColumns(new Column[] {
        new Column("名称", -100, 0),
        new Column("値", 6, 2),
    });

    // buildRows returns the row count used for the loop, in the same way reset uses it for
    // reportGrid.
    int count = registerService.getReport().buildRows();
    for (int i = 0; i < count; i++) {
      RegisterReport.ReportRow slot = registerService.getReport().getRow(i);
      //原価を印刷しない指定で、原価に該当する行はスキップ
      if (noCostInfo && (slot.costFlag)) {
    	  continue;
      }
      Row row = countTable.addRow();

      // 名称
      row.addCell().setObject(slot.name);

      // 値
      row.addCell().setObject(slot.value);

    }

    Table2 methodTable = new Table2();
    methodTable.setTitle("金種別" + title );
    methodTable.setColumns(new Column[] {
            new Column("名称", -100, 0), 
            new Column("販売入+", 6, 2),
            new Column("返金-", 6, 2),
            new Column("[純売上]", 6, 2),
            new Column("売掛入+", 6, 2),
            new Column("入金+", 6, 2),
            new Column("出金-", 6, 2),
            new Column("合計", 6, 2),
    });

    int methodCount = registerService.getReport().getSlotCount(session);
    for (int i = 0; i < methodCount; i++) {
      RegisterReport.MethodSlot slot = registerService.getReport().getSlot(i);
      Row row = methodTable.addRow();

      // Cells are filled in the order toStringArray returns them, so that order must line up with
      // the eight columns declared for methodTable.
      for (String s : slot.toStringArray()) {
        row.addCell().setObject(s);
      }
    }

    // テーブルを一括して印刷
    PrintDialogs.printTables(getShell(), "レジ集計", new Table2[] { countTable, methodTable });

  }

  
  /** モーダルダイアローグ・ハンドラ */
  public static class Launcher extends BasePanel.AbstractPanelDialog<ReportHistoryWindow> {
    /**
     * Each launcher gets a new window instance, so selections and the cached receipt printer are
     * not shared between dialogs.
     */
    public Launcher(Control parent) {
      super(parent, "レジ集計履歴", new ReportHistoryWindow());
    }
  }
  
}
