/*
 * Record of the table gs_regi_setting (レジ設定). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レジ設定
 */
@Table2(tableName="gs_regi_setting", sequence="rsg", comment="レジ設定")
public class RegisterSetting extends Record {
}
