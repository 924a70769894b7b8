/*
 * Shows payment schedules from a PaySlotList in a grid, filtered by an unpaid-only/all choice and
 * by a year-month for paid entries, and lets the user add, edit, delete and print them. The
 * constructor only builds the form layout. initialize wires listeners and grid columns, creates
 * the list from the session and calls reset. Each grid column reads its row from schedules by
 * index when it is drawn, so every change to the list is followed by a row-count update, a redraw
 * or a new selection. Schedules linked to an invoice are refused for editing and deletion.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.bl.payment.PaySlotList;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog2.YearMonthSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 支払予定ウインドウ
 */
public class PayScheduleWindow extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(PayScheduleWindow.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/pay/PaySchedule.html");
  }

  @Bound
  public RadioGroup kindRadios;
  /**
   * Not bound like the other fields, because it is created in the constructor and its panel item
   * is embedded in the form.
   */
  private YearMonthSelector monthSelector;
  
  @Bound
  public Grid schedGrid;

  @Bound
  public Button editButton;
  
  @Bound
  public Button deleteButton;
  
  /**
   * Created in initialize, and grid row indexes are used directly as indexes into it by every
   * column getter and handler.
   */
  private PaySlotList schedules;
  
  public PayScheduleWindow() {
    // Must be constructed before dateItem below, which asks it for its panel item.
    this.addChildren(monthSelector = new YearMonthSelector());
    
    // Option index 0 means unpaid only and 1 means all, which kindSelection and initialize both
    // rely on.
    Item kindItem = new LabeledItem(null, "表示種類", new RadioOptions("kindRadios", new String[] {"未払のみ", "すべて"}, "kindSelection"));
    Item dateItem = new LabeledItem(null, "支払済の表示年月", monthSelector.getPanelItem());
    
    // Only the edit and delete buttons carry field ids, so they bind to fields that reset and
    // schedSelection enable and disable; the others only name their handler methods.
    Item buttonsItem = new ItemList(
      new ButtonItem(null, "新規", "newSchedule"),
      new ButtonItem("editButton", "編集", "editSchedule"),
      new ButtonItem("deleteButton", "削除", "deleteSchedule"),
      new SpacerItem(null, ""),
      new ButtonItem(null, "印刷", "printSchedule")
    );
    Item gridItem = new LabeledItem(null, "支払予定", new Layouts.CompositeItemBuilder(null,
      new FieldItem("schedGrid", Grid.class), new ItemContainer.ButtonRowItem(buttonsItem)));
    
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new ItemGroup(kindItem, dateItem),
      gridItem,
      new SpacerItem(null, "※請求書による支払予定は自動生成され、編集・削除はできません。※未払いの支払予定は常に表示されます。")
    ));
  }
  
  @Override
  protected void initialize() {
    monthSelector.addListener(YearMonthSelector.YearMonthEvent.class, this, "monthSelection");
    
    schedGrid.setRowSelect(true);
    schedGrid.setColumns(
      new GridControl.Column("予定日", "1111/11/11**") {
        @Override public String getText(int row) {

          return schedules.getSlot(row).getSchedule().psc_scheduled_date.toString();
        }
      },
      new GridControl.Column("支払済", "支払済み") {
        @Override public int getAlignment(int row) { return 1; }
        @Override public String getText(int row) {
          // A schedule counts as paid when it has a pay slot id; the print output uses the same
          // test.
          return schedules.getSlot(row).getSchedule().psc_pay_slot_id != null ? "○" : "";
        }
      },
      new GridControl.Column("支払先", null) {
        @Override public String getText(int row) { return schedules.getSlot(row).getSchedule().getCustomer().getName(); }
      },
      new GridControl.Column("要因", null) {
        @Override public String getText(int row) {
          PaySchedule rec = schedules.getSlot(row).getSchedule();
          String s = rec.getCause().pyc_name;
          if (rec.getInvoice() != null) s += "(自動生成)";
          return s;
        }
      },
      new GridControl.Column("金額", "01234567890123") {
        @Override public int getAlignment(int row) { return 2; }
        @Override public String getText(int row) { return schedules.getSlot(row).getSchedule().psc_pay_amount.toString(); }
      },
      new GridControl.Column("累計", "01234567890123") {
        @Override public int getAlignment(int row) { return 2; }
        // The running total comes precomputed from the slot, not from summing rows here.
        @Override public String getText(int row) { return schedules.getSlot(row).getAccumulated().toString(); }
      }
    );
    schedGrid.addListener(GridEvents.GridSelectionEvent.class, this, "schedSelection");
    
    schedules = new PaySlotList(session);
    // Controls start from the list's own month and unpaid flag so the display matches what it
    // already holds.
    monthSelector.setYearMonth(schedules.getMonth());
    
    // 未払のみなら0、すべてなら1を選択する
    kindRadios.select(schedules.getUnpaidOnly() ? 0 : 1);
    reset();
  }
  
  @EventHandler
  public void printSchedule(SelectionEvent e) {
    // An empty list gives a message instead of an empty printout.
    if (schedules.size() == 0) {
      MessageDialogs.showInfo(getShell(), "印刷対象がありません");
      return;
    }
    
    Table2 table = new Table2();
    
    table.setTitle("支払予定表");
    table.setColumns(
      new Column("予定日", 6, 0),  
      new Column("済み", 2, 1),
      new Column("支払先", -100, 0),
      new Column("要因", 8, 0),
      new Column("金額", 7, 2),
      new Column("累計", 7, 2)
    );
    
    // The footer total is summed here from each amount; for example, rows of 1000 and 2500 give
    // "合計：3500".
    GsMoney total = GsMoney.ZERO;
    for (int i = 0; i < schedules.size(); i++) {
      PaySlotList.PaySlot slot = schedules.getSlot(i);
      PaySchedule sched = slot.getSchedule();
      Row row = table.addRow();
      row.addCell().setObject(sched.psc_scheduled_date.toString());
      row.addCell().setObject(sched.psc_pay_slot_id != null ? "○" : "");
      row.addCell().setObject(sched.getCustomer().getName());
      row.addCell().setObject(sched.getCause().pyc_name);
      row.addCell().setObject(sched.psc_pay_amount.toString());
      row.addCell().setObject(slot.getAccumulated().toString());
      total = total.add(sched.psc_pay_amount);
    }
    
    table.addFooter("合計："+total, 3.0f, 2);
    PrintDialogs.printTables(getShell(), "支払予定表", new Table2[] {table});
  }
  
  // 全体リセット
  @EventHandler
  protected void reset() {
    // Clears the selection, so edit and delete stay disabled until schedSelection sees a row
    // again.
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(-1, -1);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  // 表示種別が変更された
  @EventHandler
  public void kindSelection(SelectionEvent e) {
    schedules.setUnpaidOnly(kindRadios.getSelectionIndex() == 0);
    reset();
  }

  // 支払済の表示年月
  @EventHandler
  public void monthSelection() {
    schedules.setMonth(monthSelector.toYearMonth());
    reset();
  }
  
  // 選択が変更された
  @EventHandler
  public void schedSelection(GridEvents.GridSelectionEvent e) {
    // A row of -1 means nothing is selected.
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }
  
  // 新しい予定を登録
  @EventHandler
  public void newSchedule(SelectionEvent e) {
    
    // Passing null asks the dialog for a new schedule; a null result means it was cancelled.
    PaySchedule sched = new PayScheduleEditPanel.PayScheduleDialog(getShell()).executeWith(session, null);
    if (sched == null) return;
    
    // addSlot returns the position of the new entry, which is then selected.
    int index = schedules.addSlot(sched.f_id);
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(index, 0);
  }
  
  // 予定を変更
  @EventHandler
  public void editSchedule(SelectionEvent e) {
    int row = schedGrid.getSelectedRow();
    if (row < 0) return;
    
    PaySchedule sched = schedules.getSlot(row).getSchedule();
    if (sched.getInvoice() != null) {
      MessageDialogs.showInfo(getShell(), "この支払予定は自動生成です。編集できません");
      return;
    }
    
    // A false result means the record could not be locked, and nothing is edited.
    if (!AccessChecker.lockRecord(getShell(), sched))return;
    
    sched = new PayScheduleEditPanel.PayScheduleDialog(getShell()).executeWith(session, sched);
    if (sched == null) return;
    
    // The edit may move the entry, so relocate returns its new row; the row count is unchanged, so
    // a redraw is enough.
    row = schedules.relocate(row);
    schedGrid.redraw();
    schedGrid.setSelection(row, 0);
  }
  
  // 予定を削除
  @EventHandler
  public void deleteSchedule(SelectionEvent e) {
    int row = schedGrid.getSelectedRow();
    if (row < 0) return;
    
    PaySchedule sched = schedules.getSlot(row).getSchedule();
    if (sched.getInvoice() != null) {
      MessageDialogs.showInfo(getShell(), "この支払予定は自動生成です。削除できません");
      return;
    }
    
    if (!AccessChecker.lockRecord(getShell(), sched))return;
    
    boolean yes = MessageDialogs.askConfirm(getShell(), "この予定を削除しますか？");
    if (!yes) return;
    schedules.delete(row);
    // Keeps the selection in range; deleting row 4 of 5 leaves 4 rows, so row 3 is selected, and
    // deleting the only row gives -1.
    if (row >= schedules.size()) row--;
    
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(row, 0);
  }
  
  /**
   * ダイアログとして動作するクリエータ
   */
  public static class Creator extends BasePanel.AbstractPanelDialog<PayScheduleWindow> {
    /**
     * Wraps a new window in a dialog with this title.
     */
    public Creator(Control parentControl) {
      super(parentControl, "支払予定表", new PayScheduleWindow());
    }
  }
}
