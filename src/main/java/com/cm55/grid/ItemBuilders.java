/*
 * Layouts under the name some screens use: ItemBuilders.ColumnLayout, ItemBuilders.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class ItemBuilders extends Layouts {
  private ItemBuilders() {
  }
}
