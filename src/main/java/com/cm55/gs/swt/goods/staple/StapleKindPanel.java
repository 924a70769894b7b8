/*
 * Lists the staple kinds in display order and lets the user add, rename, reorder and delete them.
 * A new kind goes last; up and down swap stk_order with the neighbour. open locks the Staple table
 * before showing the panel in its own window.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 定番区分の編集
 */
public class StapleKindPanel extends BasePanel {

  @Bound public Grid grid;
  @Bound public Button editButton;
  @Bound public Button upButton;
  @Bound public Button downButton;
  @Bound public Button deleteButton;

  /** 表示順の定番区分 */
  private Staple[] staples = new Staple[0];

  public StapleKindPanel() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        null,
        new FieldItem("grid", Grid.class),
        new ButtonRowItem(new ItemList(new Item[] {
            new ButtonItem(null, "新規", "newKind"),
            new ButtonItem("editButton", "編集", "editKind"),
            new ButtonItem("upButton", "上へ", "moveUp"),
            new ButtonItem("downButton", "下へ", "moveDown"),
            new ButtonItem("deleteButton", "削除", "deleteKind")
        }))
    ));
  }

  @Override
  protected void initialize() {
    // The single column reads staples by grid row, so the grid's row count must be reset whenever
    // staples is replaced.
    grid.setColumns(new Column[] {
        new Column("定番区分", null) {
          @Override
          protected String getText(int row) {
            return staples[row].stk_name;
          }
        }
    });
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Row -1 loads the list with nothing selected, which disables edit, delete, up and down.
    reload(-1);
  }

  private Staple.StapleKindStore store() {
    return (Staple.StapleKindStore) session.getStore(Staple.class);
  }

  /** 読み直して指定行を選択する */
  private void reload(int row) {
    // Replaces the array the column reads; the row count is set from it on the very next line.
    staples = store().getAll(null);
    grid.setRowCount(staples.length);
    // Clamps the wanted row to the last one; e.g. after deleting row 2 of three kinds, row 2
    // becomes 1, and with no kinds left it becomes -1.
    if (row >= staples.length) row = staples.length - 1;
    grid.setSelection(row, 0);
    updateButtons(row);
  }

  private void updateButtons(int row) {
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    // Up needs a row above and down a row below; with three kinds, row 2 enables up but not down.
    upButton.setEnabled(row > 0);
    downButton.setEnabled(row >= 0 && row < staples.length - 1);
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    updateButtons(e.row);
  }

  @EventHandler
  public void newKind(SelectionEvent e) {
    String name = InputDialogs.showInput(getShell(), "新規定番区分", "定番区分の名称", null);
    // Cancel (null) or a blank name adds nothing; the name is stored trimmed.
    if (name == null || name.trim().length() == 0) return;
    Staple rec = store().newRecord();
    rec.stk_name = name.trim();
    // Orders the new kind after the last listed one; e.g. a last stk_order of 4 gives 5, and an
    // empty list starts at 0.
    rec.stk_order = staples.length == 0 ? 0 : staples[staples.length - 1].stk_order + 1;
    rec.write(this);
    // staples still holds the old count here, which is the index of the new row after reloading;
    // e.g. three kinds before gives row 3 of four.
    reload(staples.length);
  }

  @EventHandler
  public void editKind(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    String name = InputDialogs.showInput(getShell(), "定番区分編集", "定番区分の名称", staples[row].stk_name);
    if (name == null || name.trim().length() == 0) return;
    staples[row].stk_name = name.trim();
    staples[row].write(this);
    reload(row);
  }

  @EventHandler
  public void moveUp(SelectionEvent e) {
    int row = grid.getSelectedRow();
    // The first row, or no selection, cannot move up.
    if (row <= 0) return;
    swapOrder(row - 1, row);
    reload(row - 1);
  }

  @EventHandler
  public void moveDown(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0 || row >= staples.length - 1) return;
    swapOrder(row, row + 1);
    reload(row + 1);
  }

  /** 二つの行の表示順を入れ替える。同じ順番なら行番号で振りなおす */
  private void swapOrder(int a, int b) {
    int orderA = staples[a].stk_order;
    int orderB = staples[b].stk_order;
    // When both orders are equal a plain swap would change nothing, so the row indices are used
    // instead; e.g. rows 2 and 3 both at 0 become 3 and 2. Other rows keep their orders.
    if (orderA == orderB) {
      orderA = a;
      orderB = b;
    }
    staples[a].stk_order = orderB;
    staples[b].stk_order = orderA;
    staples[a].write(this);
    staples[b].write(this);
  }

  @EventHandler
  public void deleteKind(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    if (!MessageDialogs.askConfirm(getShell(), staples[row].stk_name + " を削除しますか？\n※使用中の場合は削除できません")) return;
    try {
      store().delete(this, staples[row]);
    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "削除できませんでした");
      return;
    }
    // Selects the row that moved into the deleted one's place, or the new last row when the last
    // was deleted.
    reload(row);
  }

  private static class StapleKindWindow extends BasePanel.AbstractPanelDialog<StapleKindPanel> {
    public StapleKindWindow(Control control) {
      super(control, "定番区分", new StapleKindPanel());
    }
  }

  /** 定番区分テーブルをロックしてウインドウを開く */
  public static void open(Control parent, Session session) {
    // If the table lock is refused, the window is not opened.
    if (!AccessChecker.lockTable(parent, session, Staple.class)) return;
    new StapleKindWindow(parent).loadContent(session);
  }
}
