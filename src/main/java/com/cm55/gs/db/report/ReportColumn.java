/*
 * Record of the table gs_report_column (レポート列). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.report;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レポート列
 */
@Table2(tableName="gs_report_column", sequence="rpc", comment="レポート列")
public class ReportColumn extends Record {
}
