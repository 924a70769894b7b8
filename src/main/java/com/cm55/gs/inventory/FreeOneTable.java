/*
 * Table over free1.dat with the SixTable layout, records of 38 widths.
 */
package com.cm55.gs.inventory;

public class FreeOneTable extends RecordTable.SixTable {

  public static final String FILENAME = "free1.dat";

  public FreeOneTable() {
    super(FILENAME, true);
  }
}
