/*
 * Package-private layout of master.dat with four fields in the order name 13, code 10, flag 7 and
 * type 2, which add up to 32. As in RecordTable, the record size passed up is 0.
 */
package com.cm55.gs.inventory;

import com.cm55.third.sjis.SymbolName;

/**
 * マスタデータ。
 *
 */
class MasterTable extends com.cm55.third.phl.a.RecordTable {

  public static final SymbolName MASTER_FILE = new SymbolName("master.dat");

  public MasterTable() {
    super(MASTER_FILE, 0);
    setFields(new RecordField[] {
      nameField = new RecordField(13),
      codeField = new RecordField(10),
      flagField = new RecordField(7),
      typeField = new RecordField(2)
    });
  }
  
  public RecordField nameField;
  public RecordField codeField;
  public RecordField flagField;
  public RecordField typeField;
}
