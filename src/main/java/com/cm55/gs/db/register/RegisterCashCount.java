/*
 * Record of the table gs_regi_cash_count (レジ現金計数). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its レジ現金 only, and takes
 * the default store.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レジ現金計数
 */
@Table2(tableName="gs_regi_cash_count", sequence="rcc", comment="レジ現金計数")
public class RegisterCashCount extends Record {

  /** レジ現金ID */
  @Column(references=RegisterCash.class, comment="レジ現金ID", indexed=true)
  public Long rcc_register_cash_id;
}
