/*
 * Layouts under the name some screens use: Borders.ColumnLayout, Borders.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class Borders extends Layouts {
  private Borders() {
  }
}
