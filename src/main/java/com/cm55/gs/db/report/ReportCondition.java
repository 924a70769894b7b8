/*
 * Record of the table gs_report_cond (レポート条件). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.report;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レポート条件
 */
@Table2(tableName="gs_report_cond", sequence="rcn", comment="レポート条件")
public class ReportCondition extends Record {
}
