/*
 * Record of the table gs_supp_mail (仕入先メール). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 仕入先 only, and takes
 * the default store.
 */
package com.cm55.gs.db.supplier.contact;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 仕入先メール
 */
@Table2(tableName="gs_supp_mail", sequence="sml", comment="仕入先メール")
public class SupplierMail extends Record {

  /** 仕入先ID */
  @Column(references=Supplier.class, comment="仕入先ID", indexed=true)
  public Long sml_supplier_id;
}
