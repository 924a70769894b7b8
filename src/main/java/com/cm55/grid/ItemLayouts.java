/*
 * Layouts under the name some screens use: ItemLayouts.ColumnLayout, ItemLayouts.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class ItemLayouts extends Layouts {
  private ItemLayouts() {
  }
}
