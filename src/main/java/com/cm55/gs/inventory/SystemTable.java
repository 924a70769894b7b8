/*
 * Lays out system.dat as fixed 200-wide records split into two fields, 2 then 198, which together
 * fill the record exactly. The fields are public, so callers read and write them directly.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.SymbolName;

public class SystemTable extends com.cm55.third.phl.a.RecordTable {
  
  public static final String FILENAME = "system.dat";
  
  public static final int RECORD_SIZE = 200;
  public static final int FIELD_ONE_POS = 2;
  public static final int FIELD_TWO_POS = 198;

  public SystemTable() {
    super(new SymbolName(FILENAME), RECORD_SIZE);
    setFields(new RecordField[] {
      fieldOne = new RecordField(FIELD_ONE_POS),
      fieldTwo = new RecordField(FIELD_TWO_POS)
    });
  }
  
  public RecordField fieldOne;
  public RecordField fieldTwo;
}
