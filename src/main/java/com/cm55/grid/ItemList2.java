/*
 * Named item that just holds an ordered array of child items.
 */
package com.cm55.grid;

public class ItemList2 extends NamedItem {

  public Item[] items;
  
  public ItemList2(String varname, Item... items) {
    super(varname);
    this.items = items;
  }

}
