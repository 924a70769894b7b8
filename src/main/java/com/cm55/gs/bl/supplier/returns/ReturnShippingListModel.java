/*
 * Builds a lazily loaded list of return-type buying groups, optionally limited to one supplier and
 * to groups whose incoming is not fully completed. Changing the supplier or the incomplete-only
 * flag discards the cached slots, and the next getRowCount or getSlot call queries again. Each slot holds
 * only a group id and fetches its BuyingGroup and linked OrderGroup from the session on first
 * access.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 返品リストを構成する
 */
public class ReturnShippingListModel {

  private Session session;
  private Supplier supplier;
  private boolean onlyIncomplete = true;
  /**
   * Null means not loaded yet; loadSlots fills it and reset clears it.
   */
  private Slot[] slots;
  
  public ReturnShippingListModel(Session session) {
    this.session = session;   
  }
  
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }
  
  public Supplier getSupplier() {
    return supplier;
  }
  
  public void setUndoneOnly(boolean value) {
    this.onlyIncomplete = value;
    reset();
  }
  
  public boolean isUndoneOnly() {
    return onlyIncomplete;
  }
  
  /**
   * Loads the slots on first use, so the count reflects the current supplier and flag.
   */
  public int getRowCount() {
    loadSlots();
    return slots.length;
  }
  
  public Slot getSlot(int index) {
    loadSlots();
    return slots[index];
  }
  
  public void reset() {
    slots = null;
  }
  
  private void loadSlots() {

    // Cached result is reused until reset clears it.
    if (slots != null) return;
    
    List<Slot> slotList = new ArrayList<Slot>();
    
    Session.Where where = new Session.Where();
    // With no supplier set, groups of every supplier are listed.
    if (supplier != null) where.andWhere("BG.sbp_supplier_id="+supplier.f_id);
    where.andWhere("BG.sbp_buying_type="+BuyingGroup.GroupKind.RETURN.ordinal());
    // Incomplete-only keeps every group whose incoming mark is anything but FULL, so both NONE and
    // HALF remain.
    if (onlyIncomplete) 
      where.andWhere("BG.sbp_incoming_completed<>"+CompletionMark.FULL.ordinal());
    
    QueryResult qr = session.queryResult("select BG.f_id from gs_supp_buying_group BG" + where + " order by BG.f_id");
    while (qr.next()) {
      // Only the id is read here; the full group record is fetched later by the slot.
      slotList.add(new Slot((Long)qr.getObject(0)));      
    }
        
    slots = slotList.toArray(new Slot[0]); 
  }
  
  public class Slot {
        
    private Long returnGroupId;
    private BuyingGroup returnGroup;
    private OrderGroup orderGroup;
    
    private Slot(Long returnGroupId) {
      this.returnGroupId = returnGroupId;      
    }

    public BuyingGroup getBuyingGroup() {
      if (returnGroup != null) return returnGroup;
      return returnGroup = (BuyingGroup)session.getById(returnGroupId);     
    }
    
    public OrderGroup getOrderGroup() {      
      // Loads the return group first, because the order group id is read from it.
      Long orderGroupId = getBuyingGroup().sbp_order_group_id;
      // A group without an order group gives null every time and never caches anything.
      if (orderGroupId == null) return null;
      if (orderGroup != null) return orderGroup;
      return orderGroup = (OrderGroup)session.getById(orderGroupId);
    }    
  }
}
