/*
 * Record of the table gs_supp_fax (仕入先FAX). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 仕入先 only, and takes
 * the default store.
 */
package com.cm55.gs.db.supplier.contact;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 仕入先FAX
 */
@Table2(tableName="gs_supp_fax", sequence="sfx", comment="仕入先FAX")
public class SupplierFax extends Record {

  /** 仕入先ID */
  @Column(references=Supplier.class, comment="仕入先ID", indexed=true)
  public Long sfx_supplier_id;
}
