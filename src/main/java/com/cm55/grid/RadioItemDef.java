/*
 * Menu item of a radio group.
 */
package com.cm55.grid;

public class RadioItemDef extends NamedTextSpec {
  public RadioItemDef(String varName, String text, String method) {
    super(varName, text, method);
  }
}
