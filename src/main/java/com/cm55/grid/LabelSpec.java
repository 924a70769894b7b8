/*
 * Adds no fields; name, text and method name go to NamedTextSpec.
 */
package com.cm55.grid;

public class LabelSpec extends NamedTextSpec {

  public LabelSpec(String varName, String text, String method) {
    super(varName, text, method);
  }
}
