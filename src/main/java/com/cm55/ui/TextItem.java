/*
 * A text control with chainable setters that return the same TextItem type.
 */
package com.cm55.ui;

public interface TextItem extends Control2 {


  public TextItem setText(String text);
  
  public TextItem setWidth(int width);


}
