/*
 * Side-by-side split (SashForm, SWT.HORIZONTAL) of items with optional weights.
 */
package com.cm55.grid;

public class HorizontalLayout extends WeightedItemList {
  public HorizontalLayout(String varname, Item[] items, int[] weights) {
    super(varname, items, weights);
  }
  /**
   * Without weights, the call goes to WeightedItemList's two-argument constructor.
   */
  public HorizontalLayout(String varname, Item[] items) {
    super(varname, items);
  }
  /**
   * Without a varname, null is passed on as the name; the last constructor also takes no weights.
   */
  public HorizontalLayout(Item[] items, int[] weights) {
    super(null, items, weights);
  }
  public HorizontalLayout(Item... items) {
    super(null, items);
  }
}
