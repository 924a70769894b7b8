/*
 * Carries only the variable name passed to NamedItem.
 */
package com.cm55.grid;

public class VarSpec extends NamedItem {

  public VarSpec(String varName) {
    super(varName);
  }
}
