/*
 * Deletes the latest debit note binder, undoing its closing: the trades and payment allocations
 * closed under the binder's close number are opened again (close number 0, the receivings' close
 * counts updated), and the binder's debit notes and the binder itself are deleted, all in one
 * save point. getLockingIds names every record that is changed, for the caller to lock first.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 請求書バインダの削除（締めの解除）
 */
public class BinderDeleter {

  private final Session session;
  private final DeliveryNoteBinder binder;

  public BinderDeleter(DeliveryNoteBinder binder) {
    this.binder = binder;
    this.session = binder.getSession();
  }

  /** 締めの解除で変更されるレコードのID */
  public Set<Long> getLockingIds() {
    Set<Long> ids = new HashSet<>();
    ids.add(binder.f_id);
    for (CustomerDebitNote note: binder.getDeliveryNotes()) ids.add(note.f_id);
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
    ids.addAll(tradeStore.unclose(binder.cdb_close_number, false));
    for (PayAllocation alloc: closedAllocations()) {
      ids.add(alloc.f_id);
      ids.add(alloc.cpa_cust_receiving_id);
    }
    return ids;
  }

  /** 締めを解除し、計算書とバインダを削除する */
  public void deleteBinder(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo steps = progRoot.addChild(null, 3);
    Transaction savept = session.setSavePoint();
    try {
      // 取引の締め解除
      CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
      tradeStore.unclose(binder.cdb_close_number, true);
      steps.inc();

      // 入金消込の締め解除
      Set<Long> receivingIds = new HashSet<>();
      for (PayAllocation alloc: closedAllocations()) {
        alloc.cpa_close_number = 0;
        alloc.write(null);
        receivingIds.add(alloc.cpa_cust_receiving_id);
      }
      for (Long id: receivingIds) {
        CustomerReceiving receiving = (CustomerReceiving)session.getRecord(id);
        if (receiving != null) receiving.updateCloseCount();
      }
      steps.inc();

      // 計算書とバインダ
      CustomerDebitNote.Store noteStore = (CustomerDebitNote.Store)session.getRelated(CustomerDebitNote.class);
      noteStore.deleteByBinderId(binder.f_id);
      binder.delete(null);
      steps.inc();

      savept.commit();
    } finally {
      savept.rollback();
    }
    progRoot.done();
  }

  /** このバインダの締め番号で締められた入金消込 */
  private PayAllocation[] closedAllocations() {
    PayAllocation.PayAllocationStore store = (PayAllocation.PayAllocationStore)session.getRelated(PayAllocation.class);
    return store.queryRecords(null, "cpa_close_number=?", new Object[] { binder.cdb_close_number });
  }
}
