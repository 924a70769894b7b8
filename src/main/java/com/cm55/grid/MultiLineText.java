/*
 * Text item that only overrides the inherited alignment field in its constructor.
 */
package com.cm55.grid;

public class MultiLineText extends TextItem {

  public MultiLineText() {
    alignment = 42;  
  }

}
