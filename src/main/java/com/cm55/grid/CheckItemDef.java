/*
 * Menu item with a check mark.
 */
package com.cm55.grid;

public class CheckItemDef extends NamedTextSpec {
  public CheckItemDef(String varName, String text, String method) {
    super(varName, text, method);
  }
}
