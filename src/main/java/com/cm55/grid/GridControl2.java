/*
 * A CustomControl that delegates to a ScrollableRowList of string rows, which is created in
 * createControl through the overridable createGrid factory. Every other method forwards to that
 * grid, so createControl must run before any of them. Mouse-wheel input is turned into row
 * scrolling.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class GridControl2 extends CustomControl {
  private static final Logger log = LoggerFactory.getLogger(GridControl2.class);
  protected ScrollableRowList grid;
  
  @Override
  public Control createControl(Composite parent) {
    grid =  createGrid(parent);
    return grid;
  }
  
  public void setScrollable(boolean value) {
    grid.setAutoScroll(value);
  }
  public boolean isScrollable() {
    return(grid.isAutoScroll());
  }
  
  public void setMaxRows(int value) {
    grid.setMaxRows(value);
  }
  public int getMaxRows() {
    return(grid.getMaxRows());
  }
  
  public void clear() {
    grid.clear();
  }
  
  public void addRow(String s) {
    grid.addRow(s);
  }
  
  /**
   * Factory called from createControl. Subclasses can override it to return their own
   * ScrollableRowList.
   */
  protected ScrollableRowList createGrid(Composite parent) {
    return(new ScrollableRowList(parent));
  }
  
  public void removeRow(int row) {
    String[] rows = grid.getRows();
    grid.clear();
    for (int i = 0; i < rows.length; i++) {
      if (i != row) grid.addRow(rows[i]);
    }
  }
  
  public int getRowCount() {
    return(grid.getRowCount());
  }
  
  public String getCellText(int row) {
    return(grid.getRow(row));
  }
  
  public String[] getValues() {
    return(grid.getRows());
  }
  
  @Override
  protected void onWheel(int count) {
    // Scrolls the grid by the wheel count, measured in rows.
    grid.scrollByRows(count);
  }
  
  public void redraw() {
    grid.redraw();
  }
}
