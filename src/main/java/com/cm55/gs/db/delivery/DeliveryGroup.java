/*
 * Record of the table gs_delivery_group (配送グループ). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 配送グループ
 */
@Table2(tableName="gs_delivery_group", sequence="dgr", comment="配送グループ")
public class DeliveryGroup extends Record {
}
