/*
 * Spaced item list whose items must come in pairs. An odd count such as three throws
 * IllegalArgumentException.
 */
package com.cm55.grid;

public class RowItems extends SpacedItem {
  public Item[] items;
  
  public RowItems(Spacing spacing, Item... items) {
    super(spacing);
    if (items.length % 2 != 0) throw new IllegalArgumentException("Size of items is not even number");
    this.items = items;
  }
  
  public RowItems(Item... items) {
    this(null, items);
  }
}
