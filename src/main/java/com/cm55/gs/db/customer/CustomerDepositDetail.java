/*
 * Record of the table gs_cust_deposit_detail (顧客預り金明細). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 顧客預り金 only, and takes
 * the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客預り金明細
 */
@Table2(tableName="gs_cust_deposit_detail", sequence="cdd", comment="顧客預り金明細")
public class CustomerDepositDetail extends Record {

  /** 顧客預り金ID */
  @Column(references=CustomerDeposit.class, comment="顧客預り金ID", indexed=true)
  public Long cdd_cust_deposit_id;
}
