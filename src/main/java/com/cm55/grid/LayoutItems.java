/*
 * Layouts under the name some screens use: LayoutItems.ColumnLayout, LayoutItems.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class LayoutItems extends Layouts {
  private LayoutItems() {
  }
}
