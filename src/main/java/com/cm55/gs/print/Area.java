/*
 * A rectangle on the page in millimetres: left, top, width and height. Table2 keeps one as the
 * space still free on a page and moves its top down as it lays out text and rows.
 */
package com.cm55.gs.print;

public class Area implements Cloneable {

  public float x;
  public float y;
  public float width;
  public float height;

  public Area(float x, float y, float width, float height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
