/*
 * Text entry with a length limit that can be set and read back, plus chainable clear and setText.
 */
package com.cm55.ui;

public interface TextInput extends Control2 {

  TextInput clear();

  TextInput setText(String text);

  TextInput setLimit(int maxLength);

  int getLimit();

}
