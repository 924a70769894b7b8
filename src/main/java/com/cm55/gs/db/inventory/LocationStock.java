/*
 * Record of the table gs_location_stock (ロケーション在庫). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * ロケーション在庫
 */
@Table2(tableName="gs_location_stock", sequence="lst", comment="ロケーション在庫")
public class LocationStock extends Record {
}
