/*
 * Collects failed insert, update and delete operations as Reject entries. Each entry holds the
 * operation type, the exception's class name and message, its stack trace as text, and the object
 * involved: the TrxTransfer for inserts and updates, the record id for deletes. Rejects keep their
 * order of addition, and toString lists them one per line.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.orm.OperationType;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@Persistent
public class ReceiveRejects implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(ReceiveRejects.class);
  
  private List<Reject> rejectList = new ArrayList<Reject>();

  public void addInsertReject(Throwable throwable, TrxTransfer trxTransfer) {
    rejectList.add(new Reject(OperationType.INSERT, throwable, trxTransfer));
  }

  public void addUpdateReject(Throwable throwable, TrxTransfer trxTransfer) {
    rejectList.add(new Reject(OperationType.UPDATE, throwable, trxTransfer));
  }

  public void addDeleteReject(Throwable throwable, Long recordId) {
    rejectList.add(new Reject(OperationType.DELETE, throwable, recordId));
  }

  public Reject getReject(int i) {
    return rejectList.get(i);
  }

  public int count() {
    return rejectList.size();
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (Reject reject: rejectList) {
      buf.append(reject.toString() + "\n");
    }
    return buf.toString();
  }

  @Persistent
  static public class Reject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as the OperationType ordinal and mapped back through values() in getOperationType.
     * Persisted rejects therefore depend on that enum's constant order.
     */
    int type;
    public final String message, stackTrace;
    public final Object object;

    private Reject(OperationType type, Throwable t, Object object) {
      this.type = type.ordinal();
      // When getMessage returns null, the text null appears after the class name.
      message = t.getClass().getName() + " " + t.getMessage();
      this.object = object;
      // The stack trace is captured as text at construction, so the Throwable itself is not kept.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw); pw.close();
      stackTrace = sw.getBuffer().toString();
    }
    
    public OperationType getOperationType() {
      return OperationType.values()[type];
    }
    
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(getOperationType() + ", " + message + ", " + object);
      return buf.toString();
    }
  }

}
