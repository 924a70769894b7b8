/*
 * Holds four page margins; the constructor takes them in the order top, left, bottom, right.
 */
package com.cm55.gs.print;

/**
 * マージンサイズ
 * 
 */
public class Margins {

  public float left;
  public float right;
  public float top;
  public float bottom;

  public Margins(float top, float left, float bottom, float right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }
}
