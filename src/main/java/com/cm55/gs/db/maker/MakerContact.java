/*
 * Record of the table gs_maker_contact (メーカー連絡先). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * メーカー連絡先
 */
@Table2(tableName="gs_maker_contact", sequence="mkc", comment="メーカー連絡先")
public class MakerContact extends Record {
}
