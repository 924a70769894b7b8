/*
 * Groups supplier incoming records under one trace, with an optional supplier, free remarks and a
 * flag marking a shipment for returns. Its getters resolve the trace and supplier by id through
 * the session. getIncomings collects the incoming rows whose sin_group_id equals this group's id.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

@Table2(name="gs_supp_inc_group", storeClass=SupplierIncomingGroup.SupplierIncomingGroupStore.class, recVar="sig")
public class SupplierIncomingGroup extends Record {

  @Column(references=Trace.class, remarks = "トレース")
  public Long sig_trace_id;

  @Column(nullable=true, references=Supplier.class, remarks = "仕入先ＩＤ。任意")
  public Long sig_supplier_id;

  @Column(size=0, remarks="備考", nullable=true)
  public String sig_remarks;

  @Column(remarks = "発送（返品時）")
  public boolean sig_return;

  public static class SupplierIncomingGroupStore extends Store<SupplierIncomingGroup> {
    public SupplierIncomingGroupStore(Session s, TableMapping tm) {
      super(s, tm);
    }
  }

  public Trace getTrace() {
    return (Trace) getSession().getById(sig_trace_id);
  }

  public Supplier getSupplier() {
    return (Supplier)getSession().getById(this.sig_supplier_id);
  }

  public SupplierIncoming[] getIncomings() {
    SupplierIncoming.SupplierIncomingFinder incStore = getSession().getStore(SupplierIncoming.class);
    // Only ids are selected; getRecordsBySql loads the matching records, without progress
    // reporting.
    return incStore.getRecordsBySql((ProgressInfo) null, "select f_id from gs_supp_incoming where sin_group_id=" + f_id);
  }

}
