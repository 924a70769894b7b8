/*
 * Record of the table gs_report_def (レポート定義). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.report;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レポート定義
 */
@Table2(tableName="gs_report_def", sequence="rdf", comment="レポート定義")
public class ReportDef extends Record {
}
