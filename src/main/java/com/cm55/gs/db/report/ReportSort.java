/*
 * Record of the table gs_report_sort (レポート並び順). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.report;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レポート並び順
 */
@Table2(tableName="gs_report_sort", sequence="rst", comment="レポート並び順")
public class ReportSort extends Record {
}
