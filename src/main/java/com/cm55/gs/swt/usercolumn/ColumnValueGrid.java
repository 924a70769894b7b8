/*
 * Shows, and in edit mode edits, the value of every user-defined column for the one record this
 * editor holds. initialize loads the definitions for dataClass sorted by number and sizes the grid
 * to them. refresh fills values from the current record and copies them into originalValues. Cell
 * edits change only values, and write saves just the entries that differ from that copy. Once
 * initialize has run, grid row i, definitions[i], values[i] and originalValues[i] all refer to the
 * same definition.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;
import com.cm55.util.StringUtil;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 個別のデータに対応するユーザ定義列の値をグリッドに表示、編集する。
 * <p>
 * 具象クラスはデータ一種類に対応する。
 * 
 */
public abstract class ColumnValueGrid<T extends Record> extends AbstractEditor<T> {

  private static final Logger log = LoggerFactory.getLogger(ColumnValueGrid.class);

  @Bound
  public Grid dataGrid;
  
  /**
   * Sorted ascending by ucd_number in initialize, which fixes the row order.
   */
  private UserColDefTable[] definitions;

  /**
   * The copy taken at the last refresh; write compares against it to find changed entries.
   */
  private Object[] originalValues;
  private Object[] values;

  public ColumnValueGrid(Class<T> clazz, boolean editable) {
    super(clazz, editable);
    panelItem = new FormItem(this, new FieldItem("dataGrid", Grid.class));
  }

  /** 初期化 */
  @Override
  protected void initialize() {
    // マネージャを取得
    UserColDefTable.UserColumnDefStore store =
        (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
    
    // このクラスに対応するテーブルNoに対するユーザ定義列を取得
    definitions = store.findAllForTable(recordClass);
    // 番号でソートする
    Arrays.sort(definitions, new Comparator<UserColDefTable>() {
      public int compare(UserColDefTable a, UserColDefTable b) {
        // The difference orders ascending. For example, numbers 5 and 2 give 3, which is positive,
        // so the definition numbered 2 comes first.
        return (a.ucd_number - b.ucd_number);
      }
    });
    // Sized once to the definition count; refresh fills it in whenever the record changes.
    values = new Object[definitions.length];

    // グリッド初期化
    dataGrid.setColumns(new Column[] {
        new NumberColumn("番号", "123456") {
          protected Number getNumber(int rowIndex) {
            return definitions[rowIndex].ucd_number;
          }

          protected boolean isSelectable() {
            return false;
          }
        },

        new Column("列名称", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          protected String getText(int rowIndex) {
            return definitions[rowIndex].ucd_title;
          }

          protected boolean isSelectable() {
            return true;
          }
        }, 

        new Column("列値", null) {
          protected String getText(int rowIndex) {
            if (values[rowIndex] == null) return "";
            return values[rowIndex].toString();
          }

          protected int getAlignment(int rowIndex) {
            // The shift enum's ordinal is passed straight through as the alignment value, so its
            // declaration order decides the alignment.
            return definitions[rowIndex].getShift().ordinal();
          }

          @Override
          protected boolean isEditable(int rowIndex) {
            // A cell is editable only when the editor is both enabled and in edit mode;
            // createEditor below checks the same two flags.
            if (!enabled) return false;
            if (!editorMode) return false;            
            return true;
          }

          @Override
          public CellEditor createEditor(int rowIndex) {
            if (!enabled) return null;
            if (!editorMode) return null;
            return new CellTextEditor();
          } 
        } 
    });
    
    
    dataGrid.setRowCount(definitions.length);
    
    // Read-only grids listen for changes in the string value store and re-read the record on each
    // one.
    if (!editorMode) {
      UserColumnDefLink.UserColStringStore strStore =
          (UserColumnDefLink.UserColStringStore) session.getRelated(UserColumnDefLink.class);
      strStore.addListener(Event2.class, this, "dataChanged");
    }

    // The grid stays disabled until refresh runs with a non-null record.
    setEnabled(false);
  }

  @Override
  protected void refresh() {
    // グリッドの各値を初期化
    for (int i = 0; i < definitions.length; i++) {
      // A null record clears every value.
      if (record == null) values[i] = null;
      else values[i] = definitions[i].getValueForTarget(record.f_id);
    }
    // A separate array, so later edits to values leave the copy untouched.
    originalValues = new Object[values.length];
    System.arraycopy(values, 0, originalValues, 0, values.length);
    dataGrid.redraw();

    setEnabled(record != null);
  }

  @EventHandler
  public void dataChanged(Event2 event) {
    // Change events can still arrive after the grid is disposed; they are ignored then.
    if (dataGrid.isDisposed()) return;
    if (log.isTraceEnabled()) {
      log.trace("dataChanged");
    }
    refresh();
  }

  private class CellTextEditor extends CustomTextEditor {
    protected CellTextEditor() {
      super(CategoryNameInput.class, null);
    }

    @Override
    public void startEditing(int row, int col) {
      CategoryNameInput textEdit = (CategoryNameInput)customText;
      // The text box is seeded from values; a null value shows as empty.
      if (values[row] == null) textEdit.setText("");
      else textEdit.setText(values[row].toString());
      super.startEditing(row, col);
    }

    @Override
    public boolean tryCommit() {

      // An unmodified editor commits without touching values.
      if (!isModified()) return true;

      // 入力値を取得
      CategoryNameInput textEdit = (CategoryNameInput)customText;
      // Blank input is stored as null. For example, clearing a value that was already null leaves
      // it equal to the original, so write skips it.
      String valueStr = StringUtil.blankToNull(textEdit.getText());

      values[editingRow] = valueStr;
      textEdit.clearModified();

      grid.invalidateRow(editingRow);
      return true;
    }
  }

  @Override
  public EditorResult save() {
    
    if (log.isTraceEnabled()) {
      log.trace("write ...");
    }
    
    Transaction savept = session.setSavePoint();
    try {
      for (int i = 0;i<values.length;i++) {
        // Only changed entries are written. For example, originals ["a", null] against values
        // ["a", "b"] write only index 1.
        if (!ObjectUtil.equals(values[i], originalValues[i])) {
          try {
            if (log.isTraceEnabled()) {
              log.trace("  writing "+i+"="+values[i]);
            }
            definitions[i].setValueForTarget(record.f_id, values[i]);
          } catch (DbException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
          }
        }
      }
      savept.commit();
      return null;
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Base for grids that are never in edit mode; it passes editable=false.
   */
  public static abstract class ReadOnlyGrid<T extends Record> extends ColumnValueGrid<T> {
    protected ReadOnlyGrid(Class<T> clazz) {super(clazz, false);}
  }

  /**
   * Base for grids that pass editable=true.
   */
  public static abstract class EditableGrid<T extends Record> extends ColumnValueGrid<T> {
    protected EditableGrid(Class<T> clazz) {super(clazz, true);}
  }
}
