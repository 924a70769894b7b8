/*
 * Wrapper item that holds a single child item reference.
 */
package com.cm55.grid;

public class SingleItem extends ItemBase {

  public Item item;
  
  public SingleItem(Spacing spacing, Item item) {
    this.item = item;
  }
  
  public SingleItem(Item item) {
    this.item = item;
  }

}
