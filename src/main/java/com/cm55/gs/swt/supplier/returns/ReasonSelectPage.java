/*
 * Single-choice list of every supplier return reason, labelled with each reason's text. loadItems
 * reads all reasons from the session's store and builds one label per record, in the same order as
 * the records.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

/** 返品理由選択 */
class ReasonSelectPage extends ObjectListBase<SupplierReturnReason> {
  ReasonSelectPage() {
    super(false, "返品理由選択");
  }
  
  @Override
  protected void loadItems() {
    SupplierReturnReason.SupplierReturnReasonStore store = (SupplierReturnReason.SupplierReturnReasonStore)session.getRelated(SupplierReturnReason.class);
    objects = store.getAll(null);
    labels = new Converter<SupplierReturnReason, String>(String.class) {
      @Override
      public String convert(SupplierReturnReason r) {
        return r.srr_reason;
      }
    }.toTypedArray(objects);
  }
}
