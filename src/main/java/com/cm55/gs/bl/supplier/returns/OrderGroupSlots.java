/*
 * Collects order-group slots for one supplier, or for every supplier when none is set, using two
 * queries on the shared Session. setSupplier stores the supplier and clears the slot array. size
 * and getSlot both call loadSlots first, so every read runs both queries again for the current
 * supplier. The first query pairs each order group with its buying group, filtered on the owning
 * order's supplier. The second adds return-kind buying groups that already point at an order
 * group.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

class OrderGroupSlots {

  private Session session;

  private Supplier supplier;
  
  private boolean dirty;

  /** グループ */
  private OrderGroupSlot[] slots;

  OrderGroupSlots(Session session) {
    this.session = session;
  }
  
  Supplier getSupplier() { return supplier;}
  
  /**
   * A null supplier is allowed and means the next load lists slots for all suppliers.
   */
  void setSupplier(Supplier isupplier) {
    this.supplier = isupplier;
    reset();    
  }

  boolean isDirty() { return dirty;}
  void setDirty(boolean dirty) { this.dirty = dirty;}

  int size() {
    loadSlots();
    return slots.length;
  }
  
  /**
   * index must lie between 0 and size()-1 for the freshly loaded array, otherwise the array access
   * throws.
   */
  public OrderGroupSlot getSlot(int index) {
    loadSlots();
    return slots[index];
  }

  private void reset() {
    slots = null;
  }
  
  private void loadSlots() {

    List<OrderGroupSlot> slotList = new ArrayList<>();
    {
      Session.Where where = new Session.Where();
      // With no supplier no condition is added, so every order group is returned, including any
      // without a buying group, because of the outer join.
      if (supplier != null) where.andWhere("SO.sor_supplier_id="+supplier.f_id);
              
      QueryResult qr = session.queryResult(
        "select OG.f_id, BG.f_id"
        + " from gs_supp_order_group OG"
        + " left outer join gs_supp_buying_group BG on BG.sbp_order_group_id=OG.f_id"
        + " left outer join gs_supp_order SO on SO.f_id=OG.sgr_supp_order_id"
        +where
      );
      while(qr.next()) {
        slotList.add(new OrderGroupSlot((Long)qr.getObject(0), (Long)qr.getObject(1)));
      }
    }
    
    {
      // Buying groups are matched on the RETURN kind through its enum ordinal, so reordering
      // GroupKind constants changes which rows match.
      Session.Where where = new Session.Where();
      if (supplier != null) where.andWhere("BG.sbp_supplier_id="+supplier.f_id);
      where.andWhere("BG.sbp_order_group_id is not null");
      where.andWhere("BG.sbp_buying_type="+BuyingGroup.GroupKind.RETURN.ordinal());
              
      QueryResult qr = session.queryResult(
        "select BG.sbp_order_group_id, BG.f_id"
        + " from gs_supp_buying_group BG" + where
      );
      while(qr.next()) {
        slotList.add(new OrderGroupSlot((Long)qr.getObject(0), (Long)qr.getObject(1)));
      }
    }

    slots = slotList.toArray(new OrderGroupSlot[0]);
  }
  
  private class OrderGroupSlot {
    

    private Long orderGroupId;
    
    private Long buyingGroupId;
   
    private OrderGroup supplier;
    
    private BuyingGroup buyingType;
    
    private OrderGroupSlot(Long orderGroupId, Long buyingGroupId) {
      this.orderGroupId = orderGroupId;
      this.buyingGroupId = buyingGroupId;
    }

  }
  
}
