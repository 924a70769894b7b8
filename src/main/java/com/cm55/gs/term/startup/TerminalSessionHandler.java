/*
 * Session listener for the terminal. createSessionSource wraps the RMI client's session in a new
 * handler. synchronize receives a transaction's data changes, first passes them to any tracer, then
 * stores them as a TrxRecord written through the same DbSession and stamped with the current
 * terminal's ID. It always returns null, so no SessionErr is ever reported.
 */
package com.cm55.gs.term.startup;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.term.ClientSession;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public class TerminalSessionHandler extends ClientSession {

  private static final Logger logger = LoggerFactory.getLogger(TerminalSessionHandler.class);

  /**
   * データ変更（TrxData）をどのようなSessionSourceにするのかの選択
   */
  public static SessionListener createSessionSource() {
    // RMI経由で同期
    return new TerminalSessionHandler(AppContext.rmiClient.getSession());

  }

  private TerminalSessionHandler(RMISession rmiSession) {
    super(rmiSession);
  }

  public synchronized SessionErr synchronize(ProgressInfo progRoot, DbSession session, TrxData trxData) {

    if (logger.isTraceEnabled()) {
      logger.trace("synchronize TrxData " + trxData.describeCounts());
    }

    // 追跡者がいれば追跡者に通知する
    if (tracer != null) {
      tracer.propagateTransaction(trxData);
    }

    TrxRecord.TrxRecordStore trxStore = (TrxRecord.TrxRecordStore) session.getStore(TrxRecord.class);
    TrxRecord transaction = trxStore.newRecord();
    // The source ID comes from Terminal.getCurrentId, so each record names this terminal as the
    // origin of the change.
    transaction.trx_source_id = Terminal.getCurrentId();
    transaction.setData(trxData);
    transaction.write(null);

    return null;

  }

}
