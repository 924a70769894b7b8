/*
 * A one-line text field that can be set and read back.
 */
package com.cm55.ui;

public interface EditableText extends Control2 {

  boolean getEditable();

  void setText(String text);

  String getText();

  void selectAll();

  void setEchoChar(char c);
}
