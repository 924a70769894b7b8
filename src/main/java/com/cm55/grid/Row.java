/*
 * Layouts under the name some screens use: Row.ColumnLayout, Row.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class Row extends Layouts {
  private Row() {
  }
}
