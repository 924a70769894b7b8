/*
 * Edits the user-defined column values of several records at once, over a DefinitionTable: one
 * grid row per record id, labelled by formatValue (subclasses name the record), and one column per
 * definition. Cell edits and the column fill button only set pending values in the table; the
 * dialog's OK writes them row by row and reports the rows that could not be written.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.bl.u.DefinitionTable;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 複数レコードのユーザ列値編集パネル
 */
public class UserColumnEditor extends BasePanel {

  /**
   * The field name matches the FieldItem "valueGrid" declared in the constructor's layout.
   */
  @Bound
  public Grid valueGrid;

  /**
   * Null until setInput runs, so fillColumn and the dialog's getOutput both need setInput to have
   * been called first.
   */
  private DefinitionTable table;

  public UserColumnEditor() {
    // The layout puts the grid above a row with a single button; the button's "fillColumn" names
    // the handler method below.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
        new FieldItem("valueGrid", Grid.class),
        new ItemContainer.ButtonRowItem(new ItemList(new Item[] {
            new ButtonItem(null, "列に一括設定", "fillColumn")
        }))
    ));
  }

  /**
   * 行のレコードを表す文字列。サブクラスがレコードを読んで返す。
   */
  protected String formatValue(DefinitionTable.Row slot) {
    // By default the label is just the row's id; subclasses override this to show something
    // readable about the record.
    return String.valueOf(slot.id);
  }

  /** 編集対象を設定する */
  public void setInput(EditorInput input) {
    // Each call builds a new table from the panel's session, so pending values from an earlier
    // input are dropped.
    table = new DefinitionTable(session, input.recordClass, input.ids);
    final UserColDefTable[] defs = table.getRecords();
    // Column 0 holds the record label, so definition i sits at grid column i + 1; with 3
    // definitions there are 4 columns.
    Column[] columns = new Column[defs.length + 1];
    columns[0] = new Column("対象", null) {
      protected String getText(int rowIndex) {
        return formatValue(table.getRow(rowIndex));
      }
    };
    for (int i = 0; i < defs.length; i++) {
      // The loop index is copied into a final local so the anonymous column and its editor keep
      // this column's own index.
      final int defIndex = i;
      columns[i + 1] = new Column(defs[i].ucd_title, null) {
        protected String getText(int rowIndex) {
          Object value = table.getRow(rowIndex).getValue(defIndex);
          // A missing value shows as empty, so on screen it looks the same as an empty text.
          return value == null ? "" : value.toString();
        }
        protected int getAlignment(int rowIndex) {
          // The alignment is the ordinal of the definition's shift, so reordering that enum's
          // constants changes how the column aligns.
          return defs[defIndex].getShift().ordinal();
        }
        @Override
        protected boolean isEditable(int rowIndex) {
          return true;
        }
        @Override
        public CellEditor createEditor(int rowIndex) {
          // Each edit gets a fresh editor bound to this definition index rather than to the grid
          // column.
          return new ValueEditor(defIndex);
        }
      };
    }
    valueGrid.setColumns(columns);
    // There is one grid row per table row, in the table's order.
    valueGrid.setRowCount(table.size());
  }

  /**
   * 選択されている列のすべての行に同じ値を設定する。空文字列は値の削除になる。
   */
  @EventHandler
  public void fillColumn(SelectionEvent e) {
    // Column 0 is the label column and is refused here, as is any negative value.
    int col = valueGrid.getSelectedColumn();
    if (col < 1) {
      MessageDialogs.showWarning(getShell(), "ユーザ列を選択してください");
      return;
    }
    String value = InputDialogs.showInput(getShell(), "列に一括設定",
        table.getRecords()[col - 1].ucd_title, "");
    // A null result leaves the table unchanged and skips the redraw.
    if (value == null) return;
    if (value.length() > 0) {
      // A non-empty text is handed to the table for the whole column in one call, so every row
      // gets the same value.
      table.setValue(col - 1, value);
    } else {
      // Only stored values are deleted; an empty string written elsewhere would store an empty row.
      for (int row = 0; row < table.size(); row++) {
        if (table.getRow(row).getValue(col - 1) != null) table.getRow(row).setValue(col - 1, value);
      }
    }
    // The table changes are not seen by the grid until it redraws.
    valueGrid.redraw();
  }

  /** 一つのユーザ列の値を編集する */
  private class ValueEditor extends CustomTextEditor {
    /**
     * Index into the definitions, one less than the grid column.
     */
    private final int defIndex;

    ValueEditor(int defIndex) {
      super(CategoryNameInput.class, null);
      this.defIndex = defIndex;
    }

    @Override
    public void startEditing(int row, int col) {
      Object value = table.getRow(row).getValue(defIndex);
      // The stored value is loaded before the base class starts editing, so the editor opens
      // showing the current text.
      customText.setText(value == null ? "" : value.toString());
      super.startEditing(row, col);
    }

    @Override
    public boolean tryCommit() {
      // An unmodified editor commits without touching the table.
      if (!isModified()) return true;
      DefinitionTable.Row row = table.getRow(editingRow);
      String text = customText.getText();
      // An empty string deletes a stored value; where nothing is stored there is nothing to do.
      if (text.length() > 0 || row.getValue(defIndex) != null) row.setValue(defIndex, text);
      // Clearing the modified flag stops a second commit of the same text from writing it again.
      customText.clearModified();
      grid.invalidateRow(editingRow);
      // A commit is never refused, whatever the text.
      return true;
    }
  }

  /**
   * 編集対象：レコードのクラスとそのID
   */
  public static class EditorInput {
    public final Class<? extends Record> recordClass;
    /**
     * One grid row is made per id.
     */
    public final Long[] ids;

    public EditorInput(Class<? extends Record> recordClass, Long[] ids) {
      this.recordClass = recordClass;
      this.ids = ids;
    }
  }

  /**
   * ユーザ列編集ダイアログ。OKで変更を書き込み、書き込めなかった行の数を返す。
   */
  public static class EditorDialog extends BasePanel.AbstractInputDialog<UserColumnEditor, EditorInput, Integer> {

    public EditorDialog(Control parent, UserColumnEditor panel) {
      super(parent, "ユーザ列", panel);
    }

    public Integer open(Session session, EditorInput input) {
      return executeWith(session, input);
    }

    @Override
    protected void setInput(EditorInput input) {
      panel.setInput(input);
    }

    @Override
    protected Integer getOutput() {
      // The failure count comes from the table; a warning appears only when it is above zero, but
      // the count is returned either way.
      int fails = panel.table.countFailedRows();
      if (fails > 0) MessageDialogs.showWarning(getShell(), fails + "件のデータを書き込めませんでした");
      return fails;
    }
  }
}
