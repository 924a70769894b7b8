/*
 * Record of the table gs_supp_return (仕入先返品). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 仕入先返品
 */
@Table2(tableName="gs_supp_return", sequence="srt", comment="仕入先返品")
public class SupplierReturn extends Record {
}
