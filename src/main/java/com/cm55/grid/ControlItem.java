/*
 * A CustomControl of the given class stored into the named field, under the name some screens
 * use; same as FieldItem.
 */
package com.cm55.grid;

public class ControlItem extends FieldItem {
  public ControlItem(String varName, Class customClass) {
    super(varName, customClass);
  }
  public ControlItem(String varName, Class customClass, Object userData) {
    super(varName, customClass, userData);
  }
}
