/*
 * Record of the table gs_util_phone (電話番号). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 電話番号
 */
@Table2(tableName="gs_util_phone", sequence="uph", comment="電話番号")
public class UtilPhone extends Record {
}
