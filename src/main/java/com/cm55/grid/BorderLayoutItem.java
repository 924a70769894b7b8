/*
 * Layouts under the name some screens use: BorderLayoutItem.ColumnLayout, BorderLayoutItem.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class BorderLayoutItem extends Layouts {
  private BorderLayoutItem() {
  }
}
