/*
 * Record of the table gs_cust_contact_hist (顧客コンタクト履歴). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 顧客コンタクト only, and takes
 * the default store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 顧客コンタクト履歴
 */
@Table2(tableName="gs_cust_contact_hist", sequence="cch", comment="顧客コンタクト履歴")
public class CustomerContactHistory extends Record {

  /** 顧客コンタクトID */
  @Column(references=CustomerContact.class, comment="顧客コンタクトID", indexed=true)
  public Long cch_cust_contact_id;
}
