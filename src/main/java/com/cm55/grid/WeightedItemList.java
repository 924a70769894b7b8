/*
 * Abstract named list of items with an optional parallel weights array, which the two-argument
 * constructor leaves null.
 */
package com.cm55.grid;

public abstract class WeightedItemList extends NamedItem {

  public Item [] items;
  public int [] weights;

  public WeightedItemList(String varname, Item[] items, int[] weights) {
    super(varname);
    this.items = items;
    this.weights = weights;
  }

  public WeightedItemList(String varname, Item[] items) {
    this(varname, items, null);
  }

}
