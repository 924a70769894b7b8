/*
 * Record of the table gs_delivery_status (配送状態). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 配送状態
 */
@Table2(tableName="gs_delivery_status", sequence="dst", comment="配送状態")
public class DeliveryStatus extends Record {
}
