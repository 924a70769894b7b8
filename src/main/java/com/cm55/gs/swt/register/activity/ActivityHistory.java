/*
 * Shows the register's cash-in and cash-out records for one date and terminal in a grid, with
 * received and disbursed totals, and prints the same list as a table. The constructor builds the
 * layout. initialize creates a RegisterActivityModel set to today and the current terminal,
 * defines grid columns that read each row through getRecord, and hooks the date and terminal
 * selectors. Each selector handler changes the model's filter and calls reset, which refreshes the
 * row count and both totals from the model. print walks the same model again to build a
 * nine-column Table2 that mirrors the grid.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.register.RegisterActivityModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.TerminalSelector;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 入出金履歴パネル。
 */
public class ActivityHistory extends BasePanel {

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/ActivityHistory.html");
  }

  static private final Logger log = LoggerFactory.getLogger(ActivityHistory.class);

  /**
   * Source of every row and total shown here; it is null until initialize runs, so reset,
   * getRecord and print depend on initialize having run first.
   */
  private RegisterActivityModel cashRegister;

  /** 日付選択パネル */
  protected DatePanel dateSelector;
  
  /**
   * Its selection is passed to the model through terminalSelection; initialize seeds it with the
   * model's terminal.
   */
  protected TerminalSelector terminalSelector;

  /** 入出金明細テーブル */
  @Bound public Grid historyGrid;

  /** 入金合計 */
  @Bound public Label2 receiveLabel;

  /** 出金合計 */
  @Bound public Label2 disbursedLabel;

  public ActivityHistory() {
    addChildren(dateSelector = new DatePanel(false));
    addChildren(terminalSelector = new TerminalSelector("端末選択"));
    
    Item panels =
        new ItemGroup(
          new Item[] {
          new LabeledItem(null, "日付選択", dateSelector.getPanelItem()),
          terminalSelector.getPanelItem()  
          });
    
    panelItem = new FormItem(this,
            new Layouts.ColumnLayout(
                panels,
                    new FieldItem("historyGrid", Grid.class),
                    new ItemList(
                    new LabeledItem(null, "入金", new LabelItem("receiveLabel", "")),
                    new LabeledItem(null, "出金", new LabelItem("disbursedLabel", "")),
                    new ActionItem(new ButtonItem(null, "印刷", "print")))));
  }

  /**
   * The model is created and given its date and terminal before the columns and reset, because
   * every column getter and reset read cashRegister. The date listener is attached only after the
   * selector has been set to today.
   */
  @Override
  protected void initialize() {
    // 日付の初期値を本日とする
    EDate today = new EDate();

    // 入出金レジスタを作成する
    cashRegister = new RegisterActivityModel(session);
    cashRegister.setDate(today);
    cashRegister.setTerminal(Terminal.loadCurrent(session));

    // Shows the terminal from Terminal.loadCurrent(session), so the selector and the model start
    // out in agreement.
    terminalSelector.setValue(cashRegister.getTerminal());    
    
    // ラベルを右寄せ
    receiveLabel.setAlignment(SWT.RIGHT);
    disbursedLabel.setAlignment(SWT.RIGHT);

    // ハイライトする
    historyGrid.setRowSelect(true);

    // テーブルのカラムを指定
    historyGrid.setColumns(
        new Column[] {
          new TextColumn("削除", "削除＊") {
            @Override
            public String getText(int row) {
              // Inactive records (rac_active false) show a cross and active ones show nothing;
              // print uses the same rule.
              return getRecord(row).rac_active ? "" : "×";
            }
          },

          new Column("日付", "1111/11/11*") {
            @Override
            public String getText(int row) {
              return getRecord(row).getTrace().trc_date.toString();
            }
          },

          new Column("時刻", "11:11:11*") {
            @Override
            public String getText(int row) {
              return getRecord(row).getTrace().trc_time.toString();
            }
          },

          new Column("端末", null) {
            @Override
            public String getText(int row) {
              return getRecord(row).getTrace().getTerminal().trm_name;
            }
          },

          new Column("スタッフ", null) {
            @Override
            public String getText(int row) {
              return getRecord(row).getTrace().getStaff().getName();
            }
          },

          new Column("入出", "入出＊＊") {
            @Override
            public String getText(int row) {
              return getRecord(row).getType().desc;
            }
          },

          new Column("種別", null) {
            @Override
            public String getText(int row) {
              return getRecord(row).getKind().rak_name;
            }
          },

          new Column("金種", "＊＊＊＊＊＊＊") {
            @Override
            public String getText(int row) {
              return getRecord(row).getMethod().cpm_name;
            }
          },

          new RightTextColumn("金額", "1234567890123") {
            @Override
            protected String getText(int row) {
              return getRecord(row).rac_amount.toString();
            }
          }
        });

    // 当日の日付をセットする
    dateSelector.setDate(today);
    dateSelector.addListener(DatePanel.DateChangedEvent.class, this, "dateSelection");
    
    // 端末選択
    terminalSelector.addListener(ObjectSelector.CategoryStateSelection.class, this, "terminalSelection");

    // リセット
    reset();
  }

  protected void reset() {
    // The row count tells the grid how many rows to ask for through the columns' getText. Both
    // totals come from the model's current filter, so they change when the date or terminal
    // changes.
    historyGrid.setRowCount(cashRegister.size());
    receiveLabel.setText(cashRegister.getReceivedAmounts().toDisplayString(session, "入金計"));
    disbursedLabel.setText(cashRegister.getDisbursedAmounts().toDisplayString(session, "出金計"));
  }

  protected final void onClose() {
  }

  /**
   * record取得。
   *
   * @param row 行番号
   * @return record
   */
  protected RegisterActivity getRecord(int row) {
    // Turns a grid row index into the model slot at that index. Every grid column reads its row
    // through this method.
    return cashRegister.get(row).getActivity();
  }

  /**
   * 日付変更イベントの受信。
   *
   * @param e 日付変更イベント
   */
  @EventHandler
  public void dateSelection(DatePanel.DateChangedEvent e) {
    if (log.isTraceEnabled()) log.trace("dateSelection " + e.date);

    // Replaces the model's date and then redraws. Without reset the grid and totals would still
    // show the previous date.
    cashRegister.setDate(e.date);
    reset();
  }
  
  @EventHandler
  public void terminalSelection(ObjectSelector.CategoryStateSelection e) {    
    if (log.isTraceEnabled()) log.trace("terminalSelection " + e.value);
    
    // The selected value is cast to Terminal. print allows for the model's terminal being null and
    // then leaves the name out of the title.
    cashRegister.setTerminal((Terminal) e.value);
    reset();    
  }

  /** 印刷イベント */
  @EventHandler
  public void print(SelectionEvent e) {
    // The title is the date, followed by the terminal name only when a terminal is set. The totals
    // go into the headers, and the columns repeat the grid's order and text rules, so a change to
    // one needs the same change to the other.
    Table2 table = new Table2();
    StringBuilder buf = new StringBuilder();
    buf.append("入出金履歴 " + cashRegister.getDate());
    if (cashRegister.getTerminal() != null) {
      buf.append(" " + cashRegister.getTerminal().trm_name);
    }
    table.setTitle(buf.toString());
    table.addHeader(cashRegister.getReceivedAmounts().toDisplayString(session, "入金計"), 3.3f, 2);
    table.addHeader(cashRegister.getDisbursedAmounts().toDisplayString(session, "出金計"), 3.3f, 2);
    table.setColumns(
        new com.cm55.gs.print.Column[] {
          new com.cm55.gs.print.Column("削除", 3, 1),
          new com.cm55.gs.print.Column("日付", 6, 0),
          new com.cm55.gs.print.Column("時刻", 5, 0),
          new com.cm55.gs.print.Column("端末", -50, 0),
          new com.cm55.gs.print.Column("スタッフ", -50, 0),
          new com.cm55.gs.print.Column("入出", 5, 0),
          new com.cm55.gs.print.Column("種別", 5, 0),
          new com.cm55.gs.print.Column("金種", 5, 0),
          new com.cm55.gs.print.Column("金額", 7, 2)
        });
    // Reads the model directly instead of the grid, so every record in the current filter is
    // printed regardless of what is scrolled into view.
    for (int i = 0; i < cashRegister.size(); i++) {
      RegisterActivityModel.ItemSlot slot = cashRegister.get(i);
      RegisterActivity rec = slot.getActivity();
      Row row = table.addRow();

      row.addCell().setObject(rec.rac_active ? "" : "×");
      row.addCell().setObject(rec.getTrace().trc_date.toString());
      row.addCell().setObject(rec.getTrace().trc_time.toString());
      row.addCell().setObject(rec.getTrace().getTerminal().trm_name);
      row.addCell().setObject(rec.getTrace().getStaff().getName());
      row.addCell().setObject(rec.getType().desc);
      row.addCell().setObject(rec.getKind().rak_name);
      row.addCell().setObject(rec.getMethod().cpm_name);
      row.addCell().setObject(rec.rac_amount.toString());
    }

    // The report is sent as a one-element table array under the window title.
    PrintDialogs.printTables(getShell(), "入出金履歴", new Table2[] {table});
  }


  /** 入出金履歴ウィンドウ */
  public static class ActivityHistoryWindow extends BasePanel.AbstractPanelDialog<ActivityHistory> {
    /**
     * Each window builds a new panel, so no model state is shared between openings.
     */
    public ActivityHistoryWindow(Control parent) {
      super(parent, "入出金履歴", new ActivityHistory());
    }
  }
}
