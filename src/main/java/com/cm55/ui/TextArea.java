/*
 * A multi-line text area whose setters return it for chaining.
 */
package com.cm55.ui;

public interface TextArea extends Control2 {

  TextArea setContent(String text);

  TextArea setEditable(boolean editable);
}
