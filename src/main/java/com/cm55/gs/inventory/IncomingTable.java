/*
 * Table over incoming.dat with the ReservedTable layout, records of 36 widths.
 */
package com.cm55.gs.inventory;

public class IncomingTable extends RecordTable.ReservedTable {
  public static final String FILENAME="incoming.dat";
  
  public IncomingTable() {
    super(FILENAME, true);
  }
}
