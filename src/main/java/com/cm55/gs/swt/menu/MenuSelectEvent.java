/*
 * Sent by a selection menu (SelectionDialog and its subclasses) to its listeners when an item is
 * chosen; object is the record or value behind the item.
 */
package com.cm55.gs.swt.menu;

public class MenuSelectEvent<T> {
  public final T object;

  public MenuSelectEvent(T object) {
    this.object = object;
  }
}
