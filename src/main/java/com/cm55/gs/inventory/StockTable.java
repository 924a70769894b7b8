/*
 * Table over stock.dat with the ReservedTailTable layout, records of 40 widths: status, date,
 * time, JAN code, quantity and location (depot digit and location number), as StockTakeImport
 * reads them on the PC side.
 */
package com.cm55.gs.inventory;

public class StockTable extends RecordTable.ReservedTailTable {
  public static final String FILENAME = "stock.dat";

  public StockTable() {
    super(FILENAME, true);
  }
}
