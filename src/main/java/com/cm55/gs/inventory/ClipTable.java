/*
 * Table over clip.dat with the plain RecordTable layout, records of 32 widths.
 */
package com.cm55.gs.inventory;

public class ClipTable extends RecordTable {
  public static final String FILENAME = "clip.dat";

  public ClipTable() {
    super(FILENAME, true);
  }
}
