/*
 * Single-line bordered text field definition.
 */
package com.cm55.grid;

public class TextEditDef extends NamedItem {
  public TextEditDef(String varName) {
    super(varName);
  }
}
