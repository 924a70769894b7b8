/*
 * Register tab that, each time it is entered, builds the report for the current terminal's
 * counting day, shows it in two flat tables, and prints it to the receipt printer when the
 * operator types 1 or 2. enteringTab calls createReport, which builds a RegisterReport under a
 * progress dialog and hands the result, null if the build is stopped, to showReport. showReport
 * keeps it in currentReport, which processNumberInput later prints. Key definitions loaded in
 * setupControls decide which keys end or escape input. While the tab is active, the receipt
 * printer returns focus to the edit field; leavingTab removes that hook.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.swt.customer.slip.ReceiptPrinter;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.KeyDefinitions;
import com.cm55.gs.swt.register2.KeyInputField;
import com.cm55.gs.swt.register2.RegisterFunction;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * The RegisterTab methods at the end are the entry and exit hooks through which the hosting
 * register screen drives this panel.
 */
public class ReportPrintPanel extends BasePanel implements RegisterTab {

  /**  レシート印刷系 */
  private ReceiptPrinter receiptSlip;
  
  /** 一覧グリッド */
  @Bound public SimpleTablePanel reportTable;
  /**
   * Filled with eight strings per payment method slot, matching the eight columns set up in
   * setupControls.
   */
  @Bound public SimpleTablePanel methodTable;
  
  /** レジスター編集フィールド */
  @Bound public KeyInputField registerEdit;

  /**
   * Shows the stop message after a stopped build and is cleared after a successful one.
   */
  @Bound public Label warningLabel;

  private KeyDefinitions keyDefinitions;
  /**
   * Holds the report last passed to showReport; it becomes null when a build is stopped, and it is
   * the report that number input prints.
   */
  private RegisterReport currentReport;
  /** Counting date that currentReport was built for. */
  private EDate currentCountingDate;

  /** コンストラクタ */
  public ReportPrintPanel(ReceiptPrinter receiptSlip) {
    // The same ReceiptPrinter is used for printing and for reaching its RpManager to set the focus
    // return target.
    this.receiptSlip = receiptSlip;

    // 個別、総合集計
    Item reportItem = new LabeledItem(null, "売上集計", new FieldItem("reportTable", SimpleTablePanel.class));
    Item methodItem = new LabeledItem(null, "金種別集計", new FieldItem("methodTable", SimpleTablePanel.class));

    // 一覧グリッド
    Item gridItem = new GridItem(new Item[] { reportItem, methodItem }, new int[] { 60, 40 });

    // メッセージ・編集
    Item msgAndEditItem = new ItemList(new Item[] {
      new ItemGroup(new Item[] {
        new FieldItem("registerEdit", KeyInputField.class),
        new SpacerItem("warningLabel", "")
      })
    });

    // The hint row tells the operator that 1 prints everything and 2 prints without cost and gross
    // profit, which are the two cases processNumberInput handles.
    Item windowItem = new Layouts.ColumnLayout(null,
      // 集計をグリッドに表示
      gridItem,
      // メッセージ
      new ItemList(new Item[] { new SpacerItem(null, "1:印刷、2:原価・粗利抜き印刷"), msgAndEditItem })
    );
    panelItem = new FormItem(this, windowItem);

  }

  @Override
  protected void initialize() {
    // Controls are configured here rather than in the constructor because the bound fields and the
    // session are needed.
    setupControls();
  }

  private final void setupControls() {

    // 売上集計
    reportTable.setColumns(new SimpleTablePanel.ColumnDefinition[] { new SimpleTablePanel.ColumnDefinition("名称", 400, 0), new SimpleTablePanel.ColumnDefinition("値", 150, 2), });

    // 金種別集計
    methodTable.setColumns(
            new SimpleTablePanel.ColumnDefinition[] {
            new SimpleTablePanel.ColumnDefinition("金種", 200, 0), 
            new SimpleTablePanel.ColumnDefinition("販売入+", 130, 2),
            new SimpleTablePanel.ColumnDefinition("返金-", 130, 2),
            new SimpleTablePanel.ColumnDefinition("[純売上]", 130, 2), 
            new SimpleTablePanel.ColumnDefinition("売掛入+", 130, 2),
            new SimpleTablePanel.ColumnDefinition("入金+", 130, 2),
            new SimpleTablePanel.ColumnDefinition("出金-", 130, 2),
            new SimpleTablePanel.ColumnDefinition("合計", 130, 2),
    });

    // キー定義
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    // Key bindings come from the preference store, so the end and escape keys follow the site's
    // key configuration.
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);

    // 編集フィールド設定
    // 数値モード、終了キーはENTERまたはENTER2
    KeyInputField.NumberMode mode = new KeyInputField.NumberMode().setDecimal(false);
    // Both ENTER and ENTER2 end input and raise a TerminatedTextEvent, which reaches
    // processNumberInput.
    mode.addEndKeys(new KeyCode[] { keyDefinitions.getKey(RegisterFunction.ENTER), keyDefinitions.getKey(RegisterFunction.ENTER2) });
    registerEdit.setMode(mode);
    // The escape key raises an EscapedEvent, which editEvent ignores.
    registerEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    // Bound by method name, so renaming editEvent disconnects input handling.
    registerEdit.addListener(KeyInputField.InputEvent.class, this, "editEvent");
    registerEdit.setFocus();
  }

  /**
   * レポートを作成する。中止したならメッセージ表示
   */
  protected void createReport() {
    
    // The finally block returns focus to the edit field even if building the report throws.
    try {
      // レポートを作成。
      Terminal terminal = Terminal.getCurrent();
      
      // The report is built for the current counting date from CountingDay, not for today's
      // calendar date.
      CountingDay countingDayInfo = DbUtil.getInstance(session, CountingDay.class, true);
      final EDate countingDate = countingDayInfo.currentCountingDate();
  
      RegisterReport body = null;
      try {
        // If the dialog ends with ProgressException, body stays null and the warning text is set
        // instead of being cleared.
        body = new ProgressDialog(getShell(), "レポート作成中", true).run(new Invoker.Callback<RegisterReport>() {
          public RegisterReport execute(ProgressInfo info) {
            return new RegisterReport(info, session, countingDate, terminal);
          }
        });
        warningLabel.setText("");
      } catch (ProgressInfo.ProgressException ex) {
          warningLabel.setText("集計を中止しました");
      }
  
      // Called even when body is null, so a stopped build clears both tables instead of leaving an
      // older report on screen.
      currentCountingDate = countingDate;
      showReport(body);
      
      
    } finally {
      registerEdit.setFocus();
    }    
  }

  /**
   * レポートを画面に表示する。
   */
  protected void showReport(RegisterReport report) {

    // Stored before the null check, so after a stopped build a later print receives null.
    currentReport = report;
    
    // レジ集計情報がなければ、レポート表示を消して終わり
    if (report == null) {
      reportTable.setFlatData(new String[] {});
      methodTable.setFlatData(new String[] {});
      return;
    }

    // --- 総合レジ集計 --------------------------------------------------
    // 総合レジ集計を平坦な配列にして、テーブルを再形成する
    int count = report.buildRows();
    // Two strings per row, name and then value, matching the two columns; for example, three rows
    // give six strings.
    ArrayList<String> data = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      RegisterReport.ReportRow slot = report.getRow(i);
      data.add(slot.name);
      data.add(slot.value);
    }
    reportTable.setFlatData(data.toArray(new String[] {}));

    // Each slot adds as many strings as toStringArray returns, which must be eight to fill one
    // table row per slot.
    int methodCount = report.getSlotCount(session);
    ArrayList<String> methodData = new ArrayList<String>();
    for (int i = 0; i < methodCount; i++) {
      RegisterReport.MethodSlot slot = report.getSlot(i);

      for (String s : slot.toStringArray()) {
        methodData.add(s);
      }
    }
    methodTable.setFlatData(methodData.toArray(new String[] {}));
  }

  /****************************************************************************
  *
  * 編集フィールドイベント
  *
  ****************************************************************************/

  @EventHandler
  protected void editEvent(KeyInputField.InputEvent e) {
    // ESCAPEの場合は何もしない
    if (e instanceof KeyInputField.EscapedEvent) return;
    // A finished entry carries the typed text, which is parsed as a number.
    if (e instanceof KeyInputField.TerminatedTextEvent) {
      KeyInputField.TerminatedTextEvent ie = (KeyInputField.TerminatedTextEvent) e;
      processNumberInput(ie.text);
      return;
    }
    // Only escaped and terminated events are expected from the field.
    assert (false);
  }

  private void processNumberInput(String text) {

    // 数値でなければなにもしない
    int number;
    try {
      // Non-numeric text, empty text, or a value outside the int range is ignored without any
      // message.
      number = Integer.parseInt(text);
    } catch (Exception e) {
      return;
    }

    // The staff member is chosen before the number is checked against the two print options.
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    try {
      switch (number) {
        // 1:すべて印刷
        case 1:
          // The false flag prints cost and gross profit; case 2 passes true to leave them out.
          receiptSlip.printRegisterReport(currentCountingDate, currentReport, staff, false);
          break;
        // 2:原価・粗利抜き印刷
        case 2:
          receiptSlip.printRegisterReport(currentCountingDate, currentReport, staff, true);
          break;
      }
    } catch (RuntimeException ex) {
      // Runtime errors from printing are shown as a warning, so the tab stays usable after a
      // failure.
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }

  /****************************************************************************
   *
   * タブ移動に関連するメソッド
   *
   */

  /*
   * タブに入るときの処理。
   * 集計作成。
   */
  @Override
  public void enteringTab() {
    // レジ集計作成
    createReport();
    
    // レシートプリンタ側からのフォーカス戻し先を編集フィールドにする
    receiptSlip.getRpManager().setFocusControl(new FocusControl() {
      // Whenever the receipt printer side gives focus back, it goes to the edit field.
      @Override public void setFocus() {
        registerEdit.setFocus();
      }
    });


  }

  @Override
  public boolean leavingTab() {
    // The focus hook is removed on leaving, and returning true lets the tab always be left.
    receiptSlip.getRpManager().setFocusControl(null);
    return true;
  }

  @Override
  public boolean acceptActive(boolean focus) {
    // Always accepts activation; focus is handled in createReport and in the printer's focus hook
    // instead.
    return true;
  }

  @Override
  public void setFont(Font font) {}

  @Override
  public void setFocus() {}



}
