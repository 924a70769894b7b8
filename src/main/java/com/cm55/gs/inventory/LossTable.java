/*
 * Table over loss.dat with the TailTable layout, records of 37 widths.
 */
package com.cm55.gs.inventory;

public class LossTable extends RecordTable.TailTable {
  public static final String FILENAME = "loss.dat";

  public LossTable() {
    super(FILENAME, true);
  }
}
