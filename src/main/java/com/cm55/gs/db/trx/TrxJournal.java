/*
 * Records, in memory, the ids of records inserted, updated or deleted during a write transaction,
 * keeping them in a TrxData that does the bookkeeping. setTitle must be called first, because it
 * creates the TrxData that every record method and containsId dereference; calling it again
 * discards what was recorded. append folds another journal's entries into this one. takeTrxData
 * hands the collected data to the caller and leaves an empty one in place for further recording.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Transaction2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * すべての書き込みDB操作はここにTransactionとして記録される。
 * <p>
 * 記録はメモリー上に保持される。
 *
 */
public class TrxJournal implements Transaction2 {

  private static final Logger log = LoggerFactory.getLogger(TrxJournal.class);
  private String title;
  private TrxData trxData;

  // ====================================================
  // abstract実装
  // ====================================================

  public Transaction2 setTitle(String title) {
    if (log.isTraceEnabled())
      log.trace(title + " setTitle " + title);
    this.title = title;
    trxData = new TrxData();
    return this;
  }

  public Transaction2 recordInserted(Record rec) {
    if (log.isTraceEnabled())
      log.trace(title + " inserted " + rec);
    // Only the record id is stored, not the record's contents.
    trxData.insert(rec.f_id);
    return this;
  }

  public Transaction2 recordUpdated(Record rec) {
    if (log.isTraceEnabled())
      log.trace(title + " updated " + rec);
    trxData.update(rec.f_id);
    return this;
  }

  public Transaction2 recordDeleted(Record rec) {
    if (log.isTraceEnabled())
      log.trace(title + " deleted " + rec);
    trxData.delete(rec.f_id);
    return this;
  }

  public boolean containsId(Long recordId) {
    return trxData.getCell(recordId) != null;
  }

  /**
   * Appends a transaction of specified title to current transaction.
   */
  public Transaction2 append(Transaction2 other) {
    // Because of this cast, any other Transaction2 implementation passed in fails here with
    // ClassCastException.
    TrxJournal impl = (TrxJournal) other;
    assert impl != null;
    trxData.merge(impl.trxData);
    if (log.isTraceEnabled())
      log.trace(impl.title + " append to " + this.title + ", " + trxData.size());
    return this;
  }

  @Override
  public Transaction2 clear() {
    if (log.isTraceEnabled())
      log.trace(title + " clear");
    trxData.clear();

    return this;
  }

  private static final boolean traceEnabled = true;

  public TrxData takeTrxData() {
    // Swapping in a fresh TrxData means later operations go to the new object, and this journal no
    // longer touches the returned one.
    TrxData ret = trxData;
    trxData = new TrxData();
    return ret;
  }
}
