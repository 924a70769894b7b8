/*
 * Record of the table gs_table_seq (テーブル連番). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * テーブル連番
 */
@Table2(tableName="gs_table_seq", sequence="tsq", comment="テーブル連番")
public class TableSequence extends Record {
}
