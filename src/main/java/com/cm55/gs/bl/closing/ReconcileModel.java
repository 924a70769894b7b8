/*
 * The allocations of one reconciled customer receiving: each row is one PayAllocation of the
 * receiving with the customer trade it paid, in the store's order.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;

/**
 * 入金の消込先一覧
 */
public class ReconcileModel {

  private final Alloc[] allocs;

  public ReconcileModel(CustomerReceiving receiving) {
    PayAllocation.PayAllocationStore store = receiving.getSession().getRelated(PayAllocation.class);
    PayAllocation[] records = store.findByReceiving(receiving.f_id);
    allocs = new Alloc[records.length];
    for (int i = 0; i < records.length; i++) allocs[i] = new Alloc(records[i]);
  }

  public int size() {
    return allocs.length;
  }

  public Alloc getAlloc(int row) {
    return allocs[row];
  }

  /** 消込一件 */
  public static class Alloc {
    private final PayAllocation allocation;

    Alloc(PayAllocation allocation) {
      this.allocation = allocation;
    }

    public PayAllocation getAllocation() {
      return allocation;
    }

    /** 消込先の取引 */
    public CustomerTrade getTradeDetails() {
      return allocation.getTrade();
    }
  }
}
