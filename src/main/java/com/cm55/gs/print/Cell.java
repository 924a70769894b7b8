/*
 * Holds one value of a Row together with its alignment shift and bold flag; the setters return the
 * cell so calls can be chained.
 */
package com.cm55.gs.print;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * セル。
 * オブジェクトを保持。
 *
 */

public class Cell {

  static private final Logger log = LoggerFactory.getLogger(Cell.class);
  
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;

  private Row row;
  private Object object = "";
  /**
   * Stays -1 until set; ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT are 0 to 2.
   */
  private int shift = -1;
  private boolean bold;

  Cell(Row row) {
    this.row = row;
  }

  public Cell setObject(Object object) {
    this.object = object;
    return this;
  }

  public Cell setBold(boolean bold) {
    this.bold = bold;
    return this;
  }

  public Object getObject() {
    return object;
  }

  public void setShift(int shift) {
    this.shift = shift;
  }

  public int getShift() {
    return shift;
  }

  public String getString() {
    // A null object reads as empty text.
    if (object == null)
      return "";
    return object.toString();
  }


}
