/*
 * The point of a page the preview looks at, as fractions of the page's width and height
 * (0.5, 0.5 is the centre).
 */
package com.cm55.gs.print;

public class Gaze {

  public final float x;
  public final float y;

  public Gaze(float x, float y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public String toString() {
    return "Gaze " + x + "," + y;
  }
}
