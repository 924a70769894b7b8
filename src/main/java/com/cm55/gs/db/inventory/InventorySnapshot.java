/*
 * Record of the table gs_inv_snapshot (在庫スナップショット). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 在庫スナップショット
 */
@Table2(tableName="gs_inv_snapshot", sequence="isn", comment="在庫スナップショット")
public class InventorySnapshot extends Record {
}
