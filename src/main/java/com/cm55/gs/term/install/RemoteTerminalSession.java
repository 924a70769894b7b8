/*
 * Client-side session that forwards a terminal's pending transaction data to the server.
 * openSession builds one over the RMI session obtained from the application's RMI client.
 * synchronize hands non-empty TrxData to the shared TerminalService for sending and returns its
 * error, or null on success.
 */
package com.cm55.gs.term.install;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.term.ClientSession;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * クライアント端末上におけるセッション実装。処理Trxをサーバへ送信する。
 */
public class RemoteTerminalSession extends ClientSession {
  private static final Logger log = LoggerFactory.getLogger(RemoteTerminalSession.class);

  /** サーバに接続を試みる */
  public static SessionListener openSession() {
    return new RemoteTerminalSession(AppContext.rmiClient.getSession());
  }

  private RemoteTerminalSession(RMISession rmiSession) {
    super(rmiSession);
    if (log.isTraceEnabled()) log.trace(identityString() + " open");
  }

  /**
   * 処理Trxをサーバに転送し、処理する
   *
   * @param progRoot
   * @param session
   * @param trxData
   * @return エラー、成功時はnull
   */
  public synchronized SessionErr synchronize(ProgressInfo progRoot, DbSession session, TrxData trxData) {
    // An empty TrxData returns success before the closed and disconnected checks, so even a closed
    // session reports no error for it.
    if (trxData.size() == 0) return null; // 全く空ならば、サーバに問い合わせる必要無し。
    if (log.isTraceEnabled()) log.trace(identityString() + " synchronize " + trxData);

    checkNotClosed();
    if (rmiSession == null) return disconnectedError;

    // When a tracer is set, it sees the data before it is sent.
    if (tracer != null) tracer.propagateTransaction(trxData);

    // サーバ側にデータを送信する
    SessionErr sessionErr = TerminalService.getInstance().sendTerminalData(progRoot, session, trxData);
    if (sessionErr != null) return sessionErr;

    return null;
  }
}
