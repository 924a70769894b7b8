/*
 * Shows one of its items at a time; select picks it by index.
 */
package com.cm55.ui;

public interface Selectable extends LayoutItem {

  void select(int index);

  int getSelection();
}
