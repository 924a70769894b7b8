/*
 * Named empty composite: DialogBuilder creates it and stores it into the controller field, whose
 * owner fills it.
 */
package com.cm55.grid;

public class CompositeItem extends NamedItem {
  public CompositeItem(String varName) {
    super(varName);
  }
}
