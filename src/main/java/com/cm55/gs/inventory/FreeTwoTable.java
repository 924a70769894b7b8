/*
 * Table over free2.dat with the SixTwoTable layout, records of 44 widths.
 */
package com.cm55.gs.inventory;

public class FreeTwoTable extends RecordTable.SixTwoTable {

  public static final String FILENAME = "free2.dat";

  public FreeTwoTable() {
    super(FILENAME, true);
  }
}
