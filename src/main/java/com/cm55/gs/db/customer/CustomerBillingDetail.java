/*
 * Record of the table gs_cust_billing_detail (顧客請求明細). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 顧客請求 only, and takes
 * the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客請求明細
 */
@Table2(tableName="gs_cust_billing_detail", sequence="cbd", comment="顧客請求明細")
public class CustomerBillingDetail extends Record {

  /** 顧客請求ID */
  @Column(references=CustomerBilling.class, comment="顧客請求ID", indexed=true)
  public Long cbd_cust_billing_id;
}
