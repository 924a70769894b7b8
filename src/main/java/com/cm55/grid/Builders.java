/*
 * Layouts under the name some screens use: Builders.ColumnLayout, Builders.CompositeItemBuilder and the rest
 * are the classes of Layouts.
 */
package com.cm55.grid;

public final class Builders extends Layouts {
  private Builders() {
  }
}
