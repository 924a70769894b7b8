/*
 * Base for specs holding a variable name, display text and method name, all public and stored as
 * given.
 */
package com.cm55.grid;

public abstract class NamedTextSpec {

  public String varName;
  public String text;
  public String method;

  public NamedTextSpec(String varName, String text, String method) {
    this.varName = varName;
    this.text = text;
    this.method = method;
  }
}
