/*
 * Maintains payment cause records. A row-select grid lists every record loaded once from the
 * session's store, and buttons add or rename entries. The in-memory list is the grid's model: each
 * handler writes the record, then updates the list and refreshes the grid, so a grid row index is
 * also a list index. show locks the table before opening the panel in a dialog.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 支払要因のメンテナンスを行う
 */
public class PayCauseList extends BasePanel
{
  @Override
  protected HelpLauncher getHelp() {  return new HelpLauncher("window/pay/PayCause.html"); }

  /**
   * Field names match the item ids given to the layout in the constructor.
   */
  @Bound public Grid listGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  private PayCause.Store causeStore;
  /**
   * Grid model: row n shows list.get(n). It is filled in initialize and appended to by newCause.
   */
  private ArrayList<PayCause> list;

  public PayCauseList()
  {
    // The button items name their handler methods by string, so renaming newCause, editCause or
    // deleteCause also means changing these strings.
    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(null,
        new FieldItem("listGrid", Grid.class),
        new ButtonRowItem(
          new ItemList(new Item[] {
            new ButtonItem(null, "新規", "newCause"),
            new ButtonItem("editButton", "編集", "editCause"),
            new ButtonItem("deleteButton", "削除", "deleteCause")
          })
        )
      )
    );
  }

  @Override
  protected void initialize()
  {
    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
      new TextColumn("ｼｽﾃﾑ使用", "ｼｽﾃﾑ使用*") {
        @Override
        protected String getText(int row)
        {
          PayCause wc = list.get(row);
          return wc.pyc_system != null ? "○" : "";
        }
      },
      new Column("要因", null) {
        @Override
        protected String getText(int row)
        {
          return list.get(row).pyc_name;
        }
      },
    });

    // The store and list are set after the columns, and the row count comes last, so the grid asks
    // for text only once list exists.
    causeStore = (PayCause.Store) session.getStore(PayCause.class);
    list = new ArrayList<>(Arrays.asList(causeStore.getAll(null)));

    listGrid.setRowCount(list.size());
  }

  //////////////////////////////////////////////////////////////////////////////

  private final void doNothing()
  {
  }

  @EventHandler
  public void newCause(SelectionEvent e)
  {
    String name = InputDialogs.showInputWithIme(getShell(),
      "支払要因",
      "支払要因を記述してください　　　　　　　　　　　　　　",
      null,
      42);
    // Null means the input dialog was cancelled, so nothing is written.
    if (name == null) return;

    //  空データを作成し、書き込む
    PayCause wc = causeStore.newRecord();
    wc.pyc_name= name;
    wc.write(null);

    //  リストに登録
    list.add(wc);

    //  リストをリフレッシュし、追加したワークを選択
    listGrid.setRowCount(list.size());
    // The new record was appended, so the last row is the one just added.
    listGrid.setSelection(list.size()-1, 0);
  }

  @EventHandler
  public void editCause(SelectionEvent e)
  {
    int row = listGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (row<0) return;

    PayCause wc = list.get(row);
    // Records with pyc_system set are refused before any input dialog opens.
    if (wc.pyc_system != null) {
      MessageDialogs.showInfo(getShell(), "システム使用レコードは編集できません");
      return;
    }

    String name = InputDialogs.showInputWithIme(getShell(),
      "支払要因",
      "支払要因を編集してください　　　　　　　　　　　　　　",
      wc.pyc_name,
      42);
    if (name== null) return;

    //  データを更新する
    wc.pyc_name= name;
    // The row count is unchanged, so only this row needs repainting.
    wc.write(null);

    //  当該行をリフレッシュ
    listGrid.invalidateRow(row);
  }

  @EventHandler
  public void deleteCause(SelectionEvent e)
  {
    MessageDialogs.showInfo(getShell(), "未作成");
  }

  ///////////////////////////////////////////////////////////////////////////////

  private static class PayCauseListDialog extends AbstractPanelDialog<PayCauseList> {

    public PayCauseListDialog(Control parentControl)
    {
      super(parentControl, "支払要因リスト", new PayCauseList());
    }

  }

  public static void show(Control parentControl, Session tm)
  {
    // If the table lock fails the dialog is never opened.
    if (!AccessChecker.lockTable(parentControl, tm, PayCause.class)) return;
    new PayCauseListDialog(parentControl).open(tm);
  }
}
