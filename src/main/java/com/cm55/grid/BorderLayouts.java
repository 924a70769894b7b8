/*
 * Layouts under the name some screens use: BorderLayouts.ColumnLayout, BorderLayouts.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class BorderLayouts extends Layouts {
  private BorderLayouts() {
  }
}
