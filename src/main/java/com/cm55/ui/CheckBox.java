package com.cm55.ui;

/**
 * A two-state control whose selection can be set and read back.
 */
public interface CheckBox extends Control2{

  void setSelection(boolean selection);

  boolean getSelection();

}
