/*
 * A plain SWT Table panel filled eagerly from string arrays. Columns are set first through
 * setColumns. Rows then come from setRows or setFlatData, and each row is coloured by its index
 * through rowColoring. Every filled row widens columns whose text no longer fits. Each column's
 * chosen width is kept as its data, because fitColumns compares against that value. Selecting a
 * row dispatches a TableSelectionNotice.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.RowColorProvider;
import com.cm55.grid.CustomControl;
import com.cm55.grid.ColorProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SimpleTablePanel extends CustomControl {

  public static class ColumnDefinition {

    public String name;
    public int size;
    /**
     * 0 aligns left, 1 centres, and any other value aligns right.
     */
    public int shift;

    public ColumnDefinition(String name, int size) {
      this(name, size, 0);
    }

    public ColumnDefinition(String name, int size, int shift) {
      this.name = name;
      this.size = size;
      this.shift = shift;
    }

  }

  public class TableSelectionNotice {

  }

  private static final Log log = LogFactory.getLog(SimpleTablePanel.class);

  /**
   * SWT Table.
   */
  protected Table table;

  protected int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;

  /**
   * 行着色戦略
   */
  protected ColorProvider rowColoring = new RowColorProvider();

  public SimpleTablePanel() {
  }

  @Override
  public Control createControl(Composite parent) {
    table = new Table(parent, style);
    table.addSelectionListener(new SelectionAdapter() { @Override
      public void widgetSelected(SelectionEvent e) {
      dispatch(new TableSelectionNotice());

      }
    });
    return table;
  }

  public int getSelectionIndex() {
    return table.getSelectionIndex();
  }

  public void setColumns(ColumnDefinition[] columns) {
    // Rows are removed before columns so no item is left with cells for columns that are being
    // disposed.
    clearRows();
    clearColumns();
    table.setHeaderVisible(true);

    for (ColumnDefinition columnDefinition: columns) {

      // 0:左寄せ、1:中央、それ以外:右寄せ
      int shift;
      switch (columnDefinition.shift) {
      case 0:
        shift = SWT.LEFT;
        break;
      case 1:
        shift = SWT.CENTER;
        break;
      default:
        shift = SWT.RIGHT;
        break;
      }
      TableColumn column = new TableColumn(table, shift);
      column.setText(columnDefinition.name);
      column.setWidth(columnDefinition.size);
      // The width is also stored as the column's data, because fitColumns casts that data to
      // Integer. Columns made elsewhere without it would break that cast.
      column.setData(columnDefinition.size);
    }
    String[] names = new String[columns.length];
    for (int i = 0; i < names.length; i++) names[i] = columns[i].name;
    // Widens columns whose header text needs more than the given size.
    fitColumns(names);
  }

  /**
   * 見出しや値の収まらないカラムを広げる。GTKは表示前のカラム幅を正しく返さないので、
   * 設定した幅はカラムのデータとして覚えておく
   */
  protected void fitColumns(String[] texts) {
    GC gc = new GC(table);
    try {
      for (int i = 0; i < texts.length && i < table.getColumnCount(); i++) {
        TableColumn column = table.getColumn(i);
        // Width is the measured text plus TablePanel.FIT_MARGIN (20). For example, 70px of text
        // with a stored width of 80 gives 90, so the column grows to 90 and 90 is stored.
        int width = gc.textExtent(texts[i]).x + TablePanel.FIT_MARGIN;
        // The stored width counts as well as getWidth, so a width that reports too small before
        // display does not cause needless widening.
        if (width <= Math.max(column.getWidth(), (Integer)column.getData())) continue;
        column.setWidth(width);
        column.setData(width);
      }
    } finally {
      gc.dispose();
    }
  }

  public void setRows(String[][] rows) {
    clearRows();
    for (int i = 0; i < rows.length; ++i) {
      TableItem item = new TableItem(table, SWT.NULL);
      item.setText(rows[i]);
      fitColumns(rows[i]);
      // Colour depends only on the row's position, so recolouring needs the rows to be set again.
      item.setBackground(rowColoring.colorAt(i));
    }
  }

  public void setRowColoring(ColorProvider rowColoring) {
    this.rowColoring = rowColoring;
  }

  public void setBackground(int index, Color color) {
    if (log.isTraceEnabled())
      log.trace("setBackground itemCount:" + table.getItemCount() + ", index:" +
        index);
    table.getItem(index).setBackground(color);
  }

  public void showRow(int index) {
    table.showItem(table.getItem(index));
  }

  public void setSelection(int start, int end) {
    table.setSelection(start, end);
  }

  protected void clearRows() {
    for (int i = table.getItemCount() - 1; i >= 0; --i)
      table.remove(i);
  }

  protected void clearColumns() {
    for (int i = table.getColumnCount() - 1; i >= 0; --i)
      table.getColumn(i).dispose();
  }

  public void setFlatData(String[] flatDatas) {
    int colCount = table.getColumnCount();
    // Values are laid out row by row; for example, 6 values with 3 columns give 2 rows of 3.
    assert (flatDatas.length % colCount == 0);
    int rowCount = flatDatas.length / colCount;

    for (int i = table.getItemCount() - 1; i >= 0; --i)
      table.remove(i);

    int index = 0;
    for (int i = 0; i < flatDatas.length; i += colCount) {
      String[] rowDatas = new String[colCount];
      System.arraycopy(flatDatas, i, rowDatas, 0, colCount);
      TableItem item = new TableItem(table, SWT.NULL);
      item.setText(rowDatas);
      fitColumns(rowDatas);
      item.setBackground(rowColoring.colorAt(index));
      ++index;
    }
  }

}
