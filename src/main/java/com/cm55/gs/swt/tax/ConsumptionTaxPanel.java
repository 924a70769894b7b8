/*
 * Edits the consumption tax schedule as a grid of date and rate rows, one row per slot of the
 * stored tax setting. initialize loads the setting through DbUtil and copies its slots into
 * slotList. The grid reads each row from that list through the two column objects, and the add and
 * delete handlers change only slotList and the row count. Nothing is stored until write copies the
 * list back into the setting and saves it; the dialog calls write from saveInput. open takes the
 * preference lock through AccessChecker first and opens the dialog only if the lock succeeds.
 */
package com.cm55.gs.swt.tax;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ConsumptionTaxPanel extends BasePanel {
  
  private static final Logger LOG=LoggerFactory.getLogger(ConsumptionTaxPanel.class);
  @Bound public GridEvents taxGrid;
  @Bound public Button deleteButton;
  private DbUtil.BasicStoreAccess taxStore;
  private GsConsumptionTax consumptionTax;
  /**
   * Working copy of the slots in rising date order. Grid rows, both columns and every handler
   * index into it, and only write passes it back to the setting.
   */
  private ArrayList<GsConsumptionTax.Slot> slotList;

  public ConsumptionTaxPanel() {
    panelItem=new FormItem(this, 
      new LabeledItem(null, "消費税率",
        new ColumnLayout(null, 
          new FieldItem("taxGrid", GridEvents.class),
          new ActionItem(
            new ItemGroup(new Item[] {
              new ButtonItem(null, "追加", "newTax"),
              new ButtonItem("deleteButton", "削除", "deleteTax")
              })))));
  }
  
  @Override
  protected void initialize() {
    taxStore=session.getStore(DbUtil.class);
    consumptionTax=DbUtil.getInstance(session, GsConsumptionTax.class, true);
    // The grid's row count follows the size of slotList; it is reset after every add and every
    // delete.
    slotList=consumptionTax.toSlotList();
    taxGrid.setRowCount(slotList.size());
    taxGrid.setRowSelect(true);
    taxGrid.setColumns(new Column[] {dateColumn, rateColumn});
    deleteButton.setEnabled(false);
    taxGrid.addListener(GridEvents.GridSelectionEvent.class, this, "taxSelection");
  }

  private final void refresh() {}
  
  @EventHandler
  protected void taxSelection(GridEvents.GridSelectionEvent e1) {
    // Enables delete only when the selected row is the last one; with three rows, only row 2
    // enables it.
    deleteButton.setEnabled(e1.row==slotList.size()-1);
  }
  
  @EventHandler
  public void newTax(SelectionEvent e) {
    EDate newDate=DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    if (newDate==null) return;
    // 過去の日付の処理はできない
    if (newDate.compareTo(new EDate())<0) {
      MessageDialogs.showWarning(getShell(), "過去の税率を変更することはできません");
      return;
    }
    // 新日付が最終行の日付以前である場合も処理しない
    if (slotList.size()>0&&
      newDate.compareTo(slotList.get(slotList.size()-1).date)<=0) {
      // The check uses <=, so a date equal to the last row's date is rejected as well, which keeps
      // the dates strictly rising.
      MessageDialogs.showWarning(getShell(), "最終行あるいはそれ以前の日付は指定できません");
      return;
    }
    // 新税率を決める
    Integer value=new PriceInputDialog(getShell(), "税率").open();
    if (value==null) return;
    // A negative rate is dropped without a message; zero is accepted.
    if (value<0) return;
    // 持っている最終行と同じ税率はこの段階では指定できない
    if (slotList.size()>0&&
      value.intValue()==slotList.get(slotList.size()-1).rate) {
      MessageDialogs.showWarning(getShell(), "最終行と同じ税率は指定できません");
      return;
    }
    // 最終確認事項
    boolean yes=MessageDialogs.askConfirm(getShell(),
      newDate+" より "+value+" ％とします");
    if (!yes) return;
    // 追加する
    slotList.add(new GsConsumptionTax.Slot(newDate, value.intValue()));
    // グリッドを再設定して選択を変更する
    taxGrid.setRowCount(slotList.size());
    // Selects the new row, which is always the last one.
    taxGrid.setSelection(slotList.size()-1, 0);
  }
  
  @EventHandler
  public void deleteTax(SelectionEvent e) {
    int row=taxGrid.getSelectedRow();
    // With no selection the row is negative and nothing happens.
    if (row<0) return;
    GsConsumptionTax.Slot slot=slotList.get(row);
    // 過去の日付の処理はできない
    if (slot.date.compareTo(new EDate())<0) {
      MessageDialogs.showWarning(getShell(), "過去の税率を削除することはできません");
      return;
    }
    boolean yes=MessageDialogs.askConfirm(
      getShell(), slot.date+" "+slot.rate+" ％を削除しますか？");
    if (!yes) return;
    slotList.remove(row);
    taxGrid.setRowCount(slotList.size());
    // When the removed row was the last one, the selection steps back one row: removing row 2 of 3
    // leaves two rows and selects row 1.
    if (row>=slotList.size()) row--;
    taxGrid.setSelection(row, 0);
  }
  
  protected void write() {
    // Replaces the setting's slots with the edited list before saving; if the save throws, the
    // trace is printed and the exception is rethrown wrapped in a RuntimeException.
    consumptionTax.setSlots(slotList);
    try {
      DbUtil.setInstance(session, consumptionTax);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  private Column dateColumn=new Column("日付", null) {
    @Override
    public String getText(int row) {
      EDate date=slotList.get(row).date;
      // The slot dated DefaultValues.MIN_DATE holds the base rate, so it is shown with the
      // initial-value label instead of a date.
      if (date.equals(DefaultValues.MIN_DATE)) return "初期値";
      return date.toString();
    }
  };
  private Column rateColumn=new Column("税率", null) {
    @Override
    public int getAlignment(int row) {
      return 2;
    }
    @Override
    public String getText(int row) {
      return slotList.get(row).rate+"";
    }
  };
  
  private static class ConsumptionTaxWindow extends AbstractPanelDialog<ConsumptionTaxPanel> {
    
    public ConsumptionTaxWindow(Control parent) {
      super (parent, "消費税設定", new ConsumptionTaxPanel());
      setWidth(400);
    }
    
    @Override
    protected void saveInput() {
      // The dialog's save step calls write, and write is the only place where the edited slots are
      // passed to DbUtil.setInstance.
      panel.write();
    }
  }  

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/ConsumptionTax.html");
  }  
  
  /** 権限を確認してから消費税設定ダイアログを開く */
  public static void open(Control parent, Session session) {
    // If the lock is not obtained, the dialog is not opened.
    if  (!AccessChecker.lockPreference(parent, session, GsConsumptionTax.class)) return;
    new ConsumptionTaxWindow(parent).open(session);
  }
}
