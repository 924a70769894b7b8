/*
 * Stacked split under the name some screens use; same as GridItem.
 */
package com.cm55.grid;

public class VerticalSplit extends GridItem {
  public VerticalSplit(Item[] items, int[] weights) {
    super(items, weights);
  }
  public VerticalSplit(Item... items) {
    super(items);
  }
}
