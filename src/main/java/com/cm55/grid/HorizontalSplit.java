/*
 * Side-by-side split under the name some screens use; same as HorizontalLayout.
 */
package com.cm55.grid;

public class HorizontalSplit extends HorizontalLayout {
  public HorizontalSplit(Item[] items, int[] weights) {
    super(items, weights);
  }
  public HorizontalSplit(Item... items) {
    super(items);
  }
}
