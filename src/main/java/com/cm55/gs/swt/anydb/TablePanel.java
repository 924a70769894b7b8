/*
 * Lists the tables of the current AnyDatabase in one grid and the columns of the chosen table in a
 * second grid beside it, and lets the user attach a memo to a table. setDatabase resets both
 * grids. A selection in the table grid sets selectedTable, sizes the column grid and dispatches
 * SelectedTable with the table's name. Neither grid stores cell text: each holds only a row count,
 * and its Column objects fetch text from database or selectedTable by row index, so those fields
 * must agree with the counts set.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.anydb.AnyDatabase.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * テーブル・カラム情報。
 * 
 *
 */
public class TablePanel extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(TablePanel.class);
  
  private AnyDatabase database;
  
  @Bound
  public Grid tableGrid;
  
  @Bound
  public Button memoButton;

  @Bound
  public Grid columnGrid;
  
  private Table2 selectedTable;
  
  public TablePanel() {

    Item tableItem = new ColumnLayout (
      null,
      new FieldItem("tableGrid", Grid.class),
      new ActionItem(
        new ButtonItem("memoButton", "テーブルメモ", "writeMemo")
      )
    );
    
    Item columnItem = new FieldItem("columnGrid", Grid.class);

    panelItem = new FormItem (
      this,
      new HorizontalLayout(
        new Item[] {
          tableItem,
          columnItem
        },
        new int[] {50, 50}
      )
    );

  }
  
  @Override protected void initialize() {

    tableGrid.setRowSelect(true);
    tableGrid.setColumns(
      new Column[] {
        new Column("テーブル名称",null) {@Override protected String getText(int row) {
          // Cells are read on demand by row, so database must be non-null whenever the row count
          // is above zero; setDatabase(null) sets the count to zero, so no cell is requested.
          return database.getTable(row).getName();
        }},
        new Column("メモ",null) {@Override protected String getText(int row) {
          String value = database.getTable(row).getMemo();
          // A table without a memo shows an empty cell rather than null.
          if (value == null) value = "";
          return value;
        }}
      }
    );
    tableGrid.addListener(GridSelectionEvent.class,this,"tableSelection");
    memoButton.setEnabled(false);

    columnGrid.setRowSelect(true);
    columnGrid.setColumns(
      new Column[] {
          new Column("列名称",null) { @Override protected String getText(int row) {
            return selectedTable.getColumn(row).getName();
          }},
          new Column("タイプ","123456789012345") { @Override protected String getText(int row) {
            return selectedTable.getColumn(row).typeName();
          }},
          new NumberColumn("サイズ","12345678") { @Override protected Number getNumber(int row) {
            return selectedTable.getColumn(row).getSize();
          }},
          new Column("Nullable","Nullable  ") { @Override protected String getText(int row) {
            return selectedTable.getColumn(row).getNullableText();
          }}
      }
    );
  }
  
  public void setDatabase(AnyDatabase otherDB) {
    this.database = otherDB;
    if (otherDB == null) {
      tableGrid.setRowCount(0);
    } else {
      tableGrid.setRowCount(otherDB.getTableCount());
      // Clearing the selection with -1, -1 leaves no table chosen in the newly loaded database.
      tableGrid.setSelection(-1, -1);
    }
    // The column grid and the memo button are reset on every call, because selectedTable may still
    // refer to a table of the previous database.
    columnGrid.setRowCount(0);
    memoButton.setEnabled(false);
  }
  
  @EventHandler public void tableSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, and the memo button simply follows that.
    memoButton.setEnabled(e.row >= 0);
    if (e.row < 0) {
      selectedTable = null;
      columnGrid.setRowCount(0);
    } else {
      selectedTable = database.getTable(e.row);
      // If getColumnCount throws, the trace is printed and the column grid is emptied, but
      // SelectedTable is still dispatched for the table.
      try {
        columnGrid.setRowCount(selectedTable.getColumnCount());
      } catch (Exception ex) {
        ex.printStackTrace();
        columnGrid.setRowCount(0);
      }
      dispatch(new SelectedTable(selectedTable.getName()));
    }
  }

  /*===========================================================================
   * MEMO
   *===========================================================================*/
  
  @EventHandler public void writeMemo(SelectionEvent e) {
    // The memo goes to the row currently selected in the grid, and a null reply from the input
    // dialog leaves the existing memo untouched.
    int row = tableGrid.getSelectedRow();
    if (row < 0) return;
    Table2 tableSlot = database.getTable(row);
    String s = InputDialogs.showInput(getShell(), "メモ入力", "このテーブルについてのメモを入力してください", tableSlot.getMemo());
    if (s == null) return;
    tableSlot.setMemo(s);
    // The memo is stored on the table object, then the whole cached list is saved and only that
    // one row is redrawn.
    AnyDatabase.saveCachedList(session);
    tableGrid.invalidateRow(row);
  }
  
  public class SelectedTable {
    private SelectedTable(String tableName) {
      this.tableName = tableName;
    }
    public final String tableName;
  }
  
}
