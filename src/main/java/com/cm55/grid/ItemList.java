/*
 * Holds an ordered item array with an optional Spacing, which is null when the one-argument
 * constructor is used.
 */
package com.cm55.grid;

public class ItemList extends SpacedItem {
  public Item items[];
  public ItemList(Spacing spacing, Item... items) {
    super(spacing);
    this.items = items;
  }
  public ItemList(Item... items) {
    this(null, items);
  }
}
