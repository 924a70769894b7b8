/*
 * Lists supplier orders that carry a return reason, joined with trace date and time, reason text,
 * supplier name and staff name, each as a Slot bean. Rows load once in the constructor
 * and again only after reset has cleared them. Status and completion columns arrive as integer
 * ordinals and are turned into enums by the row setters. Each row keeps the session so it can
 * fetch its full SupplierOrder on demand.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 返品依頼リスト
 */
public class ReturnOrderListModel {

  private static final Logger log = LoggerFactory.getLogger(ReturnOrderListModel.class); 
  
  /** セッション */
  private Session session;
  
  /** 対象とする発注行  */
  private Slot[] rows;

  /** 未返品のもののみかどうか  */
  private boolean onlyIncomplete = true;

  /**
   * コンストラクタ
   * @param session
   */
  public ReturnOrderListModel(Session session) {
    this.session = session;
    // Rows are loaded here using the default flag value of true, before any setter can run.
    loadRows();
  }
  
  /**
   * 未返品のもののみかどうかをセットする
   */
  public void setUndoneOnly(boolean value) {
    // Only stores the flag; the query uses it the next time rows are loaded after reset.
    onlyIncomplete = value;
  }
  
  /**
   * 未返品のもののみかどうかを返す
   */
  public boolean isUndoneOnly() {
    return onlyIncomplete;
  }
  
  /**
   * 行数
   */
  public int getCount() {
    // Reloads when reset has cleared the rows, so the count follows the current flag.
    loadRows();
    return rows.length;
  }
  
  /**
   * 指定行を返す
   * @param row
   * @return
   */
  public Slot getSlot(int row) {
    return rows[row];
  }
  
  /**
   * リセットする
   */
  public void reset() {
    rows = null;
  }
  
  /**
   * 行リストをロードする
   */
  private void loadRows() {
    
    // Cached rows are returned as they are until reset.
    if (rows != null) return;

    Session.Where w = new Session.Where();
    // A non-null return reason is what marks an order as a return request.
    w.andWhere("sor_return_reason_id is not null");

    // 未返品のみ
    if (onlyIncomplete) {
      w.andWhere("sor_status<>" + SupplierOrder.OrderStatus.COMPLETED.ordinal()); 
    }      
    
    // Each ":name=column" term maps a selected column onto the Slot field or setter of
    // that name.
    rows = session.createQuery(Slot.class,
        "select :orderId=SOR.f_id,:date=trc_date,:time=trc_time,:status=sor_status,"
            + ":buyingCompleted=sor_buying_completed,:incomingCompleted=sor_incoming_completed,"
            + ":reason=srr_reason,"
            + ":supplierName=grp_name,:staffName=psn_name"

            + " from gs_supp_order SOR left outer join gs_trace TRC on TRC.f_id=sor_trace_id"
            + " left outer join gs_supp_return_reason SRR on SRR.f_id=sor_return_reason_id"
            + " left outer join gs_supplier SUP on SUP.f_id=sor_supplier_id"
            + " left outer join br_group GRP on GRP.f_id=sup_group_id"
            + " left outer join gs_staff STF on STF.f_id=trc_staff_id"
            + " left outer join br_person PSN on PSN.f_id=stf_person_id"
        
            + w + " order by f_id"
      ).toArray();
    // The session is not a selected column, so it is assigned to every row after the query.
    for (Slot slot: rows) slot.session = session;
  }
    
  /**
   * １発注を表す
   *
   */
  @BeanMarker
  public static class Slot {
    
    Session session;
    public Long orderId;
    public EDate date;
    public ETime time;
    public SupplierOrder.OrderStatus status;
    public CompletionMark buyingCompleted;
    public CompletionMark incomingCompleted;
    public String reason;
    public String supplierName;
    public String staffName;
    
    /**
     * The integer column is used as an index into the enum values, so it must be a valid ordinal.
     */
    public void setStatus(Integer status) {
      this.status = SupplierOrder.OrderStatus.values()[status];
    }
    
    public void setBuyingCompleted(Integer ordinal) {
      this.buyingCompleted = CompletionMark.values()[ordinal]; 
    }
    
    public void setIncomingCompleted(Integer ordinal) {
      this.incomingCompleted = CompletionMark.values()[ordinal]; 
    }
    
    /**
     * Fetches the order by id each time it is called; nothing is cached.
     */
    public SupplierOrder getSuppOrder() {
      return (SupplierOrder)session.getById(orderId);
    }
  }
}
