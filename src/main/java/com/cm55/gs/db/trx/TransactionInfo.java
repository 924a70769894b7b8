/*
 * An immutable, serializable pair of a record count and the latest transaction id, with a one-line
 * text form.
 */
package com.cm55.gs.db.trx;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public class TransactionInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(TransactionInfo.class);
  
  public final int recordCount;

  /**
   * Boxed, so it can be null, in which case toString prints null.
   */
  public final Long latestTrxId;

  public TransactionInfo(int recordCount, Long latestTrxId) {
    this.recordCount = recordCount;
    this.latestTrxId = latestTrxId;
  }

  public String toString() {
    return "recordCount:" + recordCount + ", lastTrxId:" + latestTrxId;
  }
}
