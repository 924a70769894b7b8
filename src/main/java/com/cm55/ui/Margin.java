package com.cm55.ui;

/**
 * A width and height pair like Spacing, but with public, non-final fields that holders can change
 * after construction.
 */
public class Margin {
  public int width;
  public int height;

  public Margin(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  public static final Margin ZERO = new Margin(0, 0);
  public static final Margin STANDARD = new Margin(5, 5);
  
  @Override
  public String toString() {
    return "NMargin(" + width + "," + height + ")";
  }
}
