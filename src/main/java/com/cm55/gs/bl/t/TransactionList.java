/*
 * Loads the ids of every gs_transaction row, oldest trx_time first, and wraps each one in an entry
 * by position. Each entry keeps only the id and reads the full record from the session only when
 * asked for it.
 */
package com.cm55.gs.bl.t;

import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class TransactionList {

  private static final Logger log = LoggerFactory.getLogger(TransactionList.class);

  private Session session;

  private TransactionEntry[] transactions;

  public TransactionList(Session session) {
    this.session = session;

    Long[] ids
        = session.queryArray(Long.class, "select f_id from gs_transaction order by trx_time");
    this.transactions = new Converter<Long, TransactionEntry>(TransactionEntry.class) {
      @Override
      public TransactionEntry convert(Long id) {
        return new TransactionEntry(id);
      }
    }.toTypedArray(ids);
  }

  public int size() {
    return transactions.length;
  }

  /**
   * Row indexes follow trx_time order; an index out of range throws.
   */
  public TransactionEntry getTransaction(int row) {
    return transactions[row];
  }

  public class TransactionEntry {
    Long id;

    public TransactionEntry(Long id) {
      this.id = id;
    }

    /**
     * Reads through the outer list's session on every call, so nothing is held between calls.
     */
    public TrxRecord getTransaction() {
      return (TrxRecord) session.getById(id);
    }

    public TrxRecord getRecord() {
      return getTransaction();
    }
  }
}
