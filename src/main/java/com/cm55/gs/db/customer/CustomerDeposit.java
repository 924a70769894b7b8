/*
 * Record of the table gs_cust_deposit (顧客預り金). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客預り金
 */
@Table2(tableName="gs_cust_deposit", sequence="cdp", comment="顧客預り金")
public class CustomerDeposit extends Record {
}
