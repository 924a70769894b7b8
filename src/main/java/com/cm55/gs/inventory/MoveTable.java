/*
 * Table over move.dat with two one-wide flag fields, records of 38 widths.
 */
package com.cm55.gs.inventory;

public class MoveTable extends RecordTable.TwoFlagTable {
  public static final String FILENAME = "move.dat";

  public MoveTable() {
    super(FILENAME, true);
  }
}
