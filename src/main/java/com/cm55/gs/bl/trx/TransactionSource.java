/*
 * The stored transactions in time order, as the transaction list screen reads them; the list is
 * TransactionList's.
 */
package com.cm55.gs.bl.trx;

import com.cm55.gs.bl.t.TransactionList;
import com.cm55.gs.orm.Session;

/**
 * トランザクション一覧（TransactionList）
 */
public class TransactionSource extends TransactionList {

  public TransactionSource(Session session) {
    super(session);
  }

  public TransactionEntry getItem(int row) {
    return getTransaction(row);
  }
}
