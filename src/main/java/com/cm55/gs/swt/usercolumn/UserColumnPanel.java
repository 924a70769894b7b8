/*
 * Lists the user-defined column definitions for one record table and lets the user create, edit,
 * delete and renumber them. The static show method locks the definition table, builds a
 * DefinitionList for the record class and opens it in a host dialog, which passes the list to
 * setModel. After that the grid draws every cell straight from that list by row index. Each button
 * handler changes the list, and through it the database, and then brings the grid back in line by
 * resetting its row count, redrawing a row or moving the selection. setModel needs grid to be
 * bound already, because it sets the grid's row count.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.bl.u.DefinitionList;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.CompositeItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * ユーザ列定義
 *
 */
public class UserColumnPanel extends BasePanel {

  /**
   * Pairs a fresh UserColumnPanel with the generic error dialog; setInput forwards the model the
   * dialog is opened with (see show) to the panel.
   */
  private static class UserColumnHost
      extends BaseErrorDialog<UserColumnPanel, DefinitionList> {
    public UserColumnHost(Control parent) {
      super(parent, "ユーザ定義列", new UserColumnPanel());
    }

    @Override
    protected void setInput(DefinitionList model) {
      panel.setModel(model);
    }
  };

  private static final Logger log = LoggerFactory.getLogger(UserColumnPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/UserColumn.html");
  }

  /**
   * Bound from the item named "grid" in the constructor's layout; the buttons below are bound the
   * same way, by their item names.
   */
  @Bound
  public Grid grid;

  @Bound
  public Button editButton;

  @Bound
  public Button deleteButton;

  @Bound
  public Button numberButton;

  public UserColumnPanel() {
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        null, 
        new FieldItem("grid", Grid.class),
        new ItemContainer.ButtonRowItem(
            new ItemList(new Item[] {
                new ButtonItem(null, "新規","newUserCol"), 
                new ButtonItem("editButton", "編集", "editUserCol"), 
                new ButtonItem("deleteButton", "削除", "deleteUserCol"), 
                new SpacerItem(null, ""), 
                new ButtonItem("numberButton", "番号", "changeNumber")
            }))
    ));
  }

  /** 初期化 */
  @Override
  protected void initialize() {
    // グリッド初期化
    grid.setColumns(new Column[] { 
        new NumberColumn("番号", "123456") {
          // Each cell fetches the definition for its row from columnModel, so the grid holds no
          // copy of the data and a row change only needs a row count or redraw.
          protected Number getNumber(int rowIndex) {
            DefinitionList.Definition def = columnModel.getDefinition(rowIndex);
            return def.getRecord().ucd_number;
          }
        }, 
        new Column("名称", null) {
          protected String getText(int rowIndex) {
            DefinitionList.Definition col = columnModel.getDefinition(rowIndex);
            return col.getRecord().ucd_title;
          }
        },
        new Column("表示", "＊＊＊＊") {
          protected String getText(int rowIndex) {
            DefinitionList.Definition col = columnModel.getDefinition(rowIndex);
            return col.getRecord().getShift().desc;
          }
        },
        new TextColumn("ﾙｯｸｱｯﾌﾟ", "ﾙｯｸｱｯﾌﾟ  ") {
          protected String getText(int rowIndex) {
            DefinitionList.Definition col = columnModel.getDefinition(rowIndex);
            return col.getRecord().ucd_lookup ? "○" : "";
          }
        }
    });
    
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    grid.setRowSelect(true);
    
    // Edit, delete and number all act on the selected row, so they start disabled until
    // gridSelection reports a row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    numberButton.setEnabled(false);
  }

  private DefinitionList columnModel;

  /**
   * Replaces the list the cell renderers read and resizes the grid to match.
   */
  public void setModel(DefinitionList m) {
    this.columnModel = m;
    grid.setRowCount(m.size());
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, and all three row buttons are disabled again.
    editButton.setEnabled(e.row>=0);
    deleteButton.setEnabled(e.row >= 0);
    numberButton.setEnabled(e.row >= 0);
  }

  /**
   * 新規のユーザ定義列
   */
  @EventHandler
  public void newUserCol(SelectionEvent event) {
    // ダイアログ表示
    UserColDefTable newDef = new UserColumnDialogs.UserDefinitionDialog(getShell()).edit(session, null);

    // A null result means the dialog was cancelled; nothing is written.
    if (newDef == null)
      return;

    // The table number and the next free number are filled in after the dialog and before the
    // write, so the stored record belongs to this list's table.
    newDef.ucd_tableno = columnModel.getTableNo();
    newDef.ucd_number = columnModel.nextNumber();

    // DBに書き込む
    try {
      newDef.write(null);
    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "作成できません");
      return;
    }

    // add returns the row the new definition now occupies, and that row is selected after the row
    // count grows.
    int index = columnModel.add(newDef);
    grid.setRowCount(columnModel.size());
    grid.setSelection(index, 0);
  }

  /**
   * ユーザ定義列を編集
   */
  @EventHandler
  public void editUserCol(SelectionEvent event) {
    int index = grid.getSelectedRow();
    if (index < 0)
      return;

    DefinitionList.Definition def = columnModel.getDefinition(index);
    // synchronize returns the id of whoever holds the record, or null; only on null does editing
    // go on, and the holder's id is shown otherwise.
    Object lockerId = def.getRecord().synchronize(null);
    if (lockerId != null) {
      MessageDialogs.showWarning(getShell(), "他端末でロックされています：" + lockerId);
      return;
    }

    // ダイアログ表示
    UserColDefTable col = new UserColumnDialogs.UserDefinitionDialog(getShell()).edit(session, def.getRecord());

    if (col == null)
      return;

    // DBに書き込む
    try {
      col.write(null);
    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "保存できません");
      return;
    }
    // The row count is unchanged, so only the edited row is redrawn.
    grid.invalidateRow(index);
  }

  @EventHandler
  public void deleteUserCol(
      SelectionEvent event) {

    // 選択されている行を取得
    int index = grid.getSelectedRow();
    if (index < 0)
      return;

    // Model取得
    DefinitionList.Definition col = columnModel.getDefinition(index);

    // 削除確認
    StringBuilder msg = new StringBuilder();
    // The number of stored values is given in the confirmation so the user knows how much data
    // goes with the definition.
    int count = col.getValueCount();
    if (count > 0) {
      msg.append("このユーザ定義列には、値が " + count +" 個あります。\n");
    } 
    msg.append("このユーザ定義列を削除しますか？");
    boolean confirmed = MessageDialogs.askConfirm(getShell(), msg.toString());
    if (!confirmed) return;

    // 定義削除
    try {
      columnModel.removeDefinition(index);
      grid.setRowCount(columnModel.size());
      // Keeps the selection within the shorter list. For example, deleting row 4 of 5 leaves 4
      // rows, so index 4 becomes 3. When the list becomes empty, index becomes -1.
      if (index >= columnModel.size()) index--;
      grid.setSelection(index, 0);
    } catch (DbException ex) {
      MessageDialogs.showWarning(getShell(), "削除できませんでした：" + ex.toString());
    }
  }


  /**
   * ユーザ定義列の番号を入れ替える
   */
  @EventHandler
  public void changeNumber(SelectionEvent event) {
    int index = grid.getSelectedRow();
    if (index < 0)
      return;

    DefinitionList.Definition def = columnModel.getDefinition(index);

    PriceInputDialog dlg = new PriceInputDialog(getShell(), "番号");
    // A null result means no number was entered, and nothing changes.
    Integer newNumber = dlg.getNumber();
    if (newNumber == null)
      return;

    try {
      // renumber returns the row the definition ends up at, and that row is selected. The whole
      // grid is redrawn rather than a single row.
      index = columnModel.renumber(index, newNumber);
      grid.redraw();
      grid.setSelection(index, 0);
    } catch (RuntimeException ex) {
      MessageDialogs.showWarning(getShell(), "番号を変更できませんでした：" + ex.toString());
    }
  }

  public static void open(Control parent, Session session, Class<? extends Record> recordClass) {
    // If the table lock is not obtained, the panel is never opened.
    if (!AccessChecker.lockTable(parent, session, UserColDefTable.class)) {
      return;
    }
    DefinitionList columnModel = new DefinitionList(session, recordClass);
    new UserColumnHost(parent).loadContent(session, columnModel);
  }

  
  
}
