/*
 * Layouts under the name some screens use: Layout.ColumnLayout, Layout.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class Layout extends Layouts {
  private Layout() {
  }
}
