/*
 * Frame attributes of an SWT Dialog; Dialog turns each into SWT style bits.
 */
package com.cm55.grid;

public enum WindowStyle {
  HAS_BORDER, CLOSE_BUTTON, HAS_TITLE, RESIZABLE, MIN_BUTTON, MAX_BUTTON;
}
