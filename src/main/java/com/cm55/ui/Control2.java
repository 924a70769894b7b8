package com.cm55.ui;

/**
 * Adds enabled, visibility, modification and redraw operations to Item. getControl returns
 * whatever type the caller's assignment infers, with no check at the call.
 */
public interface Control2 extends Item {

  void setEnabled(boolean enabled);

  boolean isEnabled();

  boolean isVisible();

  boolean isModified();

  void layout();

  void redraw();

  <C> C getControl();

  /**
   * Holds one control in a final public field, fixed at construction.
   */
  static class ControlHolder {
    public final Control2 control;

    public ControlHolder(Control2 w) {
      control = w;
    }
  }
}
