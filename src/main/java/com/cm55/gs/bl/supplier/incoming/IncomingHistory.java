/*
 * Lazily queries the non-return supplier incoming groups traced within one month, joined to the
 * staff person's name and the supplier's group name. It caches them as Slot beans until
 * the month changes. Each record keeps the session so it can load its full group entity.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

/**
 * 指定月の入荷グループ（返品以外）の一覧を取得する
 *
 */
public class IncomingHistory {

  private static final Logger log = LoggerFactory.getLogger(IncomingHistory.class);
  private Session session;
  
  public IncomingHistory(Session session) {
    this.session = session;
  }

  /**
   * Starts as a new YearMonth(). load replaces it and clears the cache, so the next read
   * queries again.
   */
  private YearMonth month = new YearMonth();
  private boolean enabled = true;
  private Slot[] records;
  
  public int getCount() {
    loadRecords();
    return records.length;
  }
  
  public Slot getSlot(int row) {
    loadRecords();
    return records[row];
  }
  
  public void load(YearMonth month) {
    this.month = month;
    this.records = null;
  }

  private void loadRecords() {
    if (this.records != null) return;
    month.getFirstDay();
    EDate from = month.getFirstDay();
    EDate to = month.getLastDay();
    // The between test is inclusive, so both the first and last day are covered. The :name aliases
    // fill the same-named public fields, and rows come in trace date, time, then id order.
    this.records = session.createQuery(Slot.class,
        "select :groupId=SIG.f_id ,:date=trc_date,:time=trc_time,:staffName=psn_name,:supplierName=grp_name "
        + "from gs_supp_inc_group SIG "
        + "left outer join gs_trace TRC on TRC.f_id=sig_trace_id "
        + "left outer join gs_staff STF on STF.f_id=trc_staff_id "
        + "left outer join br_person PSN on PSN.f_id=stf_person_id "
        + "left outer join gs_supplier SUP on SUP.f_id=sig_supplier_id "
        + "left outer join br_group GRP on GRP.f_id=sup_group_id "
        + "where trc_date between ? and ? and sig_return=0 "
        + "order by trc_date, trc_time, SIG.f_id"
        , from, to) .toArray();
    for (Slot slot: records) {
      slot.session = session;
    }    
  }
  
  @BeanMarker
  public static class Slot {
    private Session session;
    public Long groupId;
    public EDate date;
    public ETime time;
    /**
     * Null when the trace has no staff or person row, because those tables are joined with left
     * outer joins.
     */
    public String staffName;
    public String supplierName;
    
    /**
     * Looks up the entity by the stored id through the session assigned during loading.
     */
    public SupplierIncomingGroup getIncGroup() {
      return (SupplierIncomingGroup)session.getById(groupId);
    }
  }
}
