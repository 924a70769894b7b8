/*
 * Table over free3.dat with the SixThreeTable layout, records of 50 widths.
 */
package com.cm55.gs.inventory;

public class FreeThreeTable extends RecordTable.SixThreeTable {
  public static final String FILENAME = "free3.dat";

  public FreeThreeTable() {
    super(FILENAME, true);
  }
}
