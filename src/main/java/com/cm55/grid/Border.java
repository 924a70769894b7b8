/*
 * Layouts under the name some screens use: Border.ColumnLayout, Border.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class Border extends Layouts {
  private Border() {
  }
}
