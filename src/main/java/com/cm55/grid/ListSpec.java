/*
 * Adds display strings and a method name to the name held by NamedItem.
 */
package com.cm55.grid;

public class ListSpec extends NamedItem {

  public String texts[];
  
  public String method;
  
  public ListSpec(String varName, String texts[], String method) {
    super(varName);
    this.texts = texts;
    this.method = method;
  }
}
