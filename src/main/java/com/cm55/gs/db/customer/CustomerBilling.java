/*
 * Record of the table gs_cust_billing (顧客請求). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客請求
 */
@Table2(tableName="gs_cust_billing", sequence="cbl", comment="顧客請求")
public class CustomerBilling extends Record {
}
