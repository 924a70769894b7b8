/*
 * Immutable pair of horizontal and vertical gaps, with shared NONE (0,0) and STANDARD (5,5)
 * instances ready for reuse.
 */
package com.cm55.ui;

public class Spacing {
  public final int horizontalSpacing;
  public final int verticalSpacing;

  public Spacing(int hSpacing, int vSpacing) {
    horizontalSpacing = hSpacing;
    verticalSpacing = vSpacing;
  }

  public static final Spacing NONE = new Spacing(0,0);
  public static final Spacing STANDARD = new Spacing(5,5);

  @Override
  public String toString() {
    return "NSpacing(" + horizontalSpacing + "," + verticalSpacing + ")";
  }
}
