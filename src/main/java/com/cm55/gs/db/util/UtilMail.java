/*
 * Record of the table gs_util_mail (メール宛先). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * メール宛先
 */
@Table2(tableName="gs_util_mail", sequence="uml", comment="メール宛先")
public class UtilMail extends Record {
}
