/*
 * Record of the table gs_cust_point (顧客ポイント). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 顧客 only, and takes
 * the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客ポイント
 */
@Table2(tableName="gs_cust_point", sequence="cpt", comment="顧客ポイント")
public class CustomerPoint extends Record {

  /** 顧客ID */
  @Column(references=Customer.class, comment="顧客ID", indexed=true)
  public Long cpt_customer_id;
}
