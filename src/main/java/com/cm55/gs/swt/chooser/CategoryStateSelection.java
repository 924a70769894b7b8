/*
 * Event of the object choosers: the object now chosen, or null for "none". value and selection
 * hold the same object; listeners read one or the other.
 */
package com.cm55.gs.swt.chooser;

/**
 * 選択変更イベント
 */
public class CategoryStateSelection {
  public final Object value;
  public final Object selection;

  public CategoryStateSelection(Object value) {
    this.value = value;
    this.selection = value;
  }

  @Override
  public String toString() {
    return "CategoryStateSelection " + value;
  }
}
