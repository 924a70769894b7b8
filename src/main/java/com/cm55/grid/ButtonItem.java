/*
 * Named button item with label text and either a method name or a listener object; the constructor
 * used decides which one is set, leaving the other null.
 */
package com.cm55.grid;

public class ButtonItem extends NamedItem {
  public String text;
  public String method;
  public Object listener;

  public ButtonItem(String name, String text, String method) {
    super(name);
    this.text = text;
    this.method = method;
  }

  public ButtonItem(String name, String text, Object listener) {
    super(name);
    this.text = text;
    this.listener = listener;
  }

  @Override public String toString() {
    return "UDButton:" + text;
  }
}
