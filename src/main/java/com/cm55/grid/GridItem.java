/*
 * Stacked split (SashForm, SWT.VERTICAL) of items with optional weights.
 */
package com.cm55.grid;

public class GridItem extends WeightedItemList {
  public GridItem(String varname, Item[] items, int[] weights) {
    super(varname, items, weights);
  }
  public GridItem(String varname, Item[] items) {
    super(varname, items);
  }
  public GridItem(Item[] items, int[] weights) {
    super(null, items, weights);
  }
  public GridItem(Item... items) {
    super(null, items);
  }
}
