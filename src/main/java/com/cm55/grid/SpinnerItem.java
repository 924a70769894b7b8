/*
 * Spinner definition: the field name and the controller method called on selection (may be null).
 */
package com.cm55.grid;

public class SpinnerItem extends NamedItem {
  public String method;

  public SpinnerItem(String varName, String method) {
    super(varName);
    this.method = method;
  }
}
