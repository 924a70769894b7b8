/*
 * Proposes how to fill a requested quantity of one goods item from its depot inventories. The
 * constructor loads every depot inventory for the goods ID and allocates greedily, in the order
 * the records were returned, as much as each depot holds until the request is covered. Callers can
 * adjust single slots with setAllocated, and then read the positive allocations as two parallel
 * arrays of inventories and quantities.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

public class StockModel {
  private static final Logger log = LoggerFactory.getLogger(StockModel.class);

  protected Session session;

  protected Long goodsId;

  protected GsQuantity requested;

  /**
   * Set once in the constructor to the amount the greedy pass could cover; later setAllocated
   * calls do not update it.
   */
  protected GsQuantity remaining;

  protected AllocationSlot[] slots;

  public StockModel(Session session, Long goodsId, GsQuantity quantity) {
    this.session = session;
    this.goodsId = goodsId;
    this.requested = quantity;

    DepotInventory.DepotInventoryStore store = (DepotInventory.DepotInventoryStore) session.getRelated(DepotInventory.class);
    DepotInventory[] recs = store.getWhere(null, "div_goods_id=" + goodsId);
    this.slots = new Converter<DepotInventory, AllocationSlot>(AllocationSlot.class) {
      @Override
      public AllocationSlot convert(DepotInventory rec) {
        return new AllocationSlot(rec);
      }
    }.toTypedArray(recs);

    for (AllocationSlot slot : slots) {
      if (quantity.isNotPositive())
        break;
      if (slot.division.div_quantity.isNotPositive())
        continue;
      // Each slot takes the smaller of the amount still needed and its stock; for a request of 10
      // with stocks 4 and 3, slots get 4 and 3 and 3 is left uncovered.
      slot.allocated = quantity.min(slot.division.div_quantity);
      quantity = quantity.subtract(slot.allocated);
    }
    // Request minus the uncovered rest; in the example above, 10 minus 3 gives 7.
    remaining = requested.subtract(quantity);
  }

  public int size() {
    return slots.length;
  }

  public AllocationSlot getSlot(int index) {
    return slots[index];
  }

  public GsQuantity getRequested() {
    return requested;
  }

  public GsQuantity getRemaining() {
    return remaining;
  }

  public GsQuantity getAllocated() {
    GsQuantity value = GsQuantity.ZERO;
    for (AllocationSlot slot : slots) {
      value = value.add(slot.allocated);
    }
    return value;
  }

  public String describe() {
    return "要求数：" + getRequested() + "　可能数：" + getRemaining() + "　割当数：" + getAllocated();
  }

  /**
   * Uses the same filter and order as getAllocatedQuantities, so index i of both arrays refers to
   * the same slot.
   */
  public DepotInventory[] getAllocatedInventories() {
    ArrayList<DepotInventory> list = new ArrayList<>();
    for (AllocationSlot slot : slots) {
      if (slot.allocated.isPositive())
        list.add(slot.division);
    }    
    return list.toArray(new DepotInventory[0]);
  }
  
  

  public GsQuantity[] getAllocatedQuantities() {
    ArrayList<GsQuantity> list = new ArrayList<>();
    for (AllocationSlot slot : slots) {
      if (slot.allocated.isPositive())
        list.add(slot.allocated);
    }    
    return list.toArray(new GsQuantity[0]);
  }  
  
  public class AllocationSlot {
    DepotInventory division;
    GsQuantity allocated = GsQuantity.ZERO;

    private AllocationSlot(DepotInventory rec) {
      this.division = rec;
    }

    public Depot getServer() {
      return division.getDepot();
    }

    public GsQuantity getAllocated() {
      return allocated;
    }

    public void setAllocated(GsQuantity value) {
      // Caps the value at the depot's stock, so a slot never claims more than that depot holds.
      allocated = value.min(division.div_quantity);
    }

    public GsQuantity getQuantity() {
      return division.div_quantity;
    }
  }
}
