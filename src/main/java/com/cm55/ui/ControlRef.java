package com.cm55.ui;

/**
 * Holds one control reference in a final public field, fixed at construction.
 */
public class ControlRef {
  public final Control2 control;
  public ControlRef(Control2 control) {
    this.control = control;
  }
}
