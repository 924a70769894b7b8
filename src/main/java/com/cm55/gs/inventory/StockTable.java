/*
 * Table over stock.dat with the TailTable layout, records of 37 widths: status, date, time, JAN
 * code, quantity and depot, as StockFile reads them on the PC side.
 */
package com.cm55.gs.inventory;

public class StockTable extends RecordTable.TailTable {
  public static final String FILENAME = "stock.dat";

  public StockTable() {
    super(FILENAME, true);
  }
}
