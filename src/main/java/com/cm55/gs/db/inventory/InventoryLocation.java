/*
 * Record of the table gs_inv_location (在庫ロケーション). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 在庫ロケーション
 */
@Table2(tableName="gs_inv_location", sequence="ivl", comment="在庫ロケーション")
public class InventoryLocation extends Record {
}
