/*
 * Side-by-side split under the name some screens use; same as HorizontalLayout.
 */
package com.cm55.grid;

public class SplitItem extends HorizontalLayout {
  public SplitItem(String varname, Item[] items, int[] weights) {
    super(varname, items, weights);
  }
  public SplitItem(String varname, Item[] items) {
    super(varname, items);
  }
  public SplitItem(Item[] items, int[] weights) {
    super(items, weights);
  }
  public SplitItem(Item... items) {
    super(items);
  }
}
