/*
 * Check box definition (SWT.CHECK button).
 */
package com.cm55.grid;

/**
 * Adds no state of its own; both constructors hand their arguments unchanged to ButtonItem.
 */
public class ButtonItem2 extends ButtonItem {
  public ButtonItem2(String name, String text, String method) {
    super(name, text, method);
  }
  public ButtonItem2(String name, String text, Object listener) {
    super(name, text, listener);
  }
}
