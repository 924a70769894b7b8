/*
 * Record of the table gs_inv_adjust (在庫調整). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 在庫調整
 */
@Table2(tableName="gs_inv_adjust", sequence="iad", comment="在庫調整")
public class InventoryAdjust extends Record {
}
