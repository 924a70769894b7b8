/*
 * Button definition that DialogBuilder builds with the SWT.RADIO style.
 */
package com.cm55.grid;

public class PushButtonDef extends ButtonItem {
  public PushButtonDef(String name, String text, String method) {
    super(name, text, method);
  }
}
