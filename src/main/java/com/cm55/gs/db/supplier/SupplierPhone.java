/*
 * Record of the table gs_supp_phone (仕入先電話番号). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 仕入先 only, and takes
 * the default store.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 仕入先電話番号
 */
@Table2(tableName="gs_supp_phone", sequence="sph", comment="仕入先電話番号")
public class SupplierPhone extends Record {

  /** 仕入先ID */
  @Column(references=Supplier.class, comment="仕入先ID", indexed=true)
  public Long sph_supplier_id;
}
