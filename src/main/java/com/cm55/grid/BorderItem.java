/*
 * Layouts under the name some screens use: BorderItem.ColumnLayout, BorderItem.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class BorderItem extends Layouts {
  private BorderItem() {
  }
}
