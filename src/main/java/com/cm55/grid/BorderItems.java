/*
 * Layouts under the name some screens use: BorderItems.ColumnLayout, BorderItems.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class BorderItems extends Layouts {
  private BorderItems() {
  }
}
