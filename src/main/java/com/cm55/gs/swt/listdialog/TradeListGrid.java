/*
 * Grid component that renders a TradeGridModel. Before painting a batch of rows the table asks the
 * model to cache them, and afterwards it clears the cache. Each cell takes its text, colours and
 * alignment from the model's ColumnDef. loadTableData installs column names, optional widths and
 * the row count, and keeps the model's record list. dataListEvent resets rows and selection on a
 * reload and repaints one row on an update.
 */
package com.cm55.gs.swt.listdialog;

import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.RowColoredTable;
import com.cm55.grid.GridControl.ColumnSet;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TradeListGrid extends GridEvents {
  
  protected SchemaSet dataSource;

  protected TradeGridModel tableData;

  protected GridControl createTable(Composite parent) {
    GridControl myGrid = new RowColoredTable(parent) {

      @Override
      protected void prepareRows(int start, int count) {
        // Paint calls in between use the cached rows, so cell formatting depends on this running
        // first.
        tableData.loadCache(start, count);
      }

      @Override
      protected void finishRows() {
        tableData.clearCache();
      }

      @Override
      protected void paintCell(GC gc, int row, int col, Rectangle rect, int flags) {
        ColumnDef column = tableData.getColumn(col);
        int shift = column.getShift();
        // Shift 1 centres the text and 2 right-aligns it; any other value, such as 0 or 5, aligns
        // it left.
        switch (shift) {
        case 1:
          shift = SWT.CENTER;
          break;
        case 2:
          shift = SWT.RIGHT;
          break;
        default:
          shift = SWT.LEFT;
        }
        Color fore = column.getForeground(row);
        Color back = column.getBackground(row);
        String s = column.format(row);

        paintCellContent(gc, row, col, rect, flags, s, shift, back, fore, false);
      }
    };
    myGrid.setRowSelect(true);
    return myGrid;
  }

  @EventHandler
  public void setTableData(TradeGridModel tableData) {
    // Passes null widths, so every column gets a null size.
    loadTableData(tableData, null);
  }

  public void loadTableData(TradeGridModel tableData, String[] widStr) {
    // Detaches from the previous record list before switching models.
    if (dataSource != null) {
      dataSource.removeListener(SchemaSet.ListEvent.class, this);
    }
    this.tableData = tableData;
    String[] names = tableData.getColumnNames();
    String[] sizes = new String[names.length];
    if (widStr != null) {
      // Copies widths only up to the shorter array: with 4 names and 2 widths, columns 3 and 4
      // stay null, and surplus widths are ignored.
      for (int i = 0; (i < sizes.length) && (i < widStr.length); i++) {
        sizes[i] = widStr[i];
      }
    }
    table.setColumns(new ColumnSet(names, sizes));
    table.setRowCount(tableData.getRowCount());
    dataSource = tableData.getRecordList();
    dataSource.addWeakListener(SchemaSet.ListEvent.class, this, "dataListEvent");
  }

  @EventHandler
  protected void dataListEvent(SchemaSet.ListEvent e) {
    // Ignores events that arrive after the control is disposed.
    if (isDisposed()) {
      return;
    }
    if (e instanceof SchemaSet.ReloadedEvent) {
      // In case of a reload event, the number of rows is reset and the selection is canceled.
      table.setRowCount(tableData.getRowCount());
      table.redraw();
      table.setSelection(-1, -1);
      return;
    }
    // Any event that is not a reload is treated as a row event; an update repaints only its row.
    SchemaSet.RowEvent e1 = (SchemaSet.RowEvent) e;
    if (e instanceof SchemaSet.UpdatedEvent) {
      table.invalidateRow(e1.row);
      return;
    }
    assert (false);
  }
}
