/*
 * A value class that wraps a number and is stored in a numeric column. RecordStore binds the
 * wrapped number and reads a column back through the class's public constructor taking a Number.
 */
package com.cm55.gs.orm;

public interface NumberWrapper {

  /** 保持する数値 */
  public Number getNumber();
}
