/*
 * Table over bargain.dat with the FlagTable layout.
 */
package com.cm55.gs.inventory;

/**
 * 特売。
 * 
 */
public class BargainTable extends RecordTable.FlagTable {
  public static final String FILENAME="bargain.dat";
  
  public BargainTable() {
    super(FILENAME, true);
  }
  
  /**
   * Hides FlagTable.RECORD_LENGTH with the same value, 39.
   */
  public static final int RECORD_LENGTH = 39;
}
