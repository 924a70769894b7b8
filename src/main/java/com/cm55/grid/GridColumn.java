/*
 * A grid column (name and width text) under the name some screens use; same as GridControl.Column.
 */
package com.cm55.grid;

public class GridColumn extends GridControl.Column {
  public GridColumn(String name, String widthSpec) {
    super(name, widthSpec);
  }
}
