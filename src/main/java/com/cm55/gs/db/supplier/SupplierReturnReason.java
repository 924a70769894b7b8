/*
 * Stores the reasons for returning goods to a supplier as short text rows, each row holding one
 * reason of up to 50 characters.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 仕入先への返品理由テーブル。
 */
@Table2(tableName="gs_supp_return_reason", entityType=SupplierReturnReason.SupplierReturnReasonStore.class,
sequence="srr")
public class SupplierReturnReason extends Record {
  @Column(size=50, comment="返品理由文字列")
  public String srr_reason;  
  
  /**
   * Adds no behaviour; reads and writes go through the base Store.
   */
  public static class SupplierReturnReasonStore extends Store<SupplierReturnReason> {
    public SupplierReturnReasonStore(Session session,TableMapping mapping) {
      super(session,mapping);
    }  
  }

}
