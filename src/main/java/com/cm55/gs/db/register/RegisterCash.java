/*
 * Record of the table gs_regi_cash (レジ現金). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レジ現金
 */
@Table2(tableName="gs_regi_cash", sequence="rch", comment="レジ現金")
public class RegisterCash extends Record {
}
