/*
 * A selectable list control offering a single or multiple selection mode, along with index-based
 * selection.
 */
package com.cm55.ui;

public interface SelectList extends Control2 {

  SelectList setMultiple(boolean multiple);

  int getSelectionIndex();

  void select(int index);


}
