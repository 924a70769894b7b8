/*
 * Grid whose table is a RowColoredTable; setRowColoring passes the ColorProvider to it, so
 * createTable must have run before it is called.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;

/**
 * 行単位で表示色を指示できるGrid
 */
public class Grid extends GridEvents {

  private RowColoredTable rowColoredTable;

  @Override
  protected GridControl createTable(Composite parent) {
    return rowColoredTable = new RowColoredTable(parent);
  }

  public void setRowColoring(ColorProvider rowColoring) {
    rowColoredTable.setRowColoring(rowColoring);
  }

}
