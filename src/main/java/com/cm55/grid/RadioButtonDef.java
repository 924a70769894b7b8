/*
 * Button definition that DialogBuilder builds with the SWT.TOGGLE style.
 */
package com.cm55.grid;

public class RadioButtonDef extends ButtonItem {
  public RadioButtonDef(String name, String text, String method) {
    super(name, text, method);
  }
}
