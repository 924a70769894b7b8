/*
 * Table over return.dat with the TailTable layout, records of 37 widths.
 */
package com.cm55.gs.inventory;

public class ReturnTable extends RecordTable.TailTable {
  public static final String FILENAME="return.dat";
  
  public ReturnTable() {
    super(FILENAME, true);
  }
  
}
