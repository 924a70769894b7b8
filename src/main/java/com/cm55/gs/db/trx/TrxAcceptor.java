/*
 * Applies a stream of received changes to a database inside one session, and advances the stored
 * primary transaction id only when no entry was rejected. The static accept builds an acceptor
 * with insertIfMissing on, stores the optional listener, then runs the instance accept. That
 * method reads a TransactionInfo header, checks it against the id stored through IdentityKeys, and
 * hands each entry to the readInsert, readUpdate or readDelete methods of TrxReceiver, which
 * collect failures in rejects. The session is closed on every path.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.OperationType;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.orm.SessionListener;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * トランザクションを受け入れるクラス。
 *
 */
public class TrxAcceptor extends TrxReceiver {
  
  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(TrxAcceptor.class);
  
  
  /**
   * Variant without a listener; the session it opens is given a null listener.
   */
  public static ReceiveRejects accept(ProgressInfo rootProgress, Database2 database, ObjectInputStream input) throws IOException {
    return accept(rootProgress, database, input, null);
  }

  /** listenerは適用したトランザクションをコミット時に受け取る（サーバ側で記録するため） */
  public static ReceiveRejects accept(ProgressInfo rootProgress, Database2 database, ObjectInputStream input, SessionListener listener) throws IOException {
    TrxAcceptor acceptor = new TrxAcceptor(database);
    // Must be set before the instance accept runs, because the session builder reads this field
    // when the session is created.
    acceptor.listener = listener;
    return acceptor.accept(rootProgress, input);
  }

  private SessionListener listener;

  private TrxAcceptor(Database2 database) throws IOException {    
    super(database);
    // Makes readUpdate fall back to an insert when the record to update is not found.
    insertIfMissing = true;
  }

  /**
   * 受け入れる
   * @param input トランザクションデータ 
   * @return 拒否など
   * @throws IOException
   */
  public ReceiveRejects accept(ProgressInfo rootProgress, ObjectInputStream input) throws IOException {

    if (log.isTraceEnabled()) log.trace("accept");
    
    // The session is configured in onSessionCreated, before any entry is read: incremented mode,
    // commit mode MAY_BE_DELETED, the read-only flag, and the listener that sees the commit.
    Session session = database.openSession(new SessionBuilder() {
      @Override
      protected void onSessionCreated(DbSession sessionImpl) {
        sessionImpl.setMode(Session.SessionMode.INCREMENTED);
        sessionImpl.setCommitMode(Session.CommitMode.MAY_BE_DELETED);
        sessionImpl.setReadOnly(true);
        sessionImpl.setListener(listener);
      }      
    });
    
    try {

      if (rootProgress == null) rootProgress = new ProgressInfo();

      // トランザクションの総数を読む
      TransactionInfo transactionInfo;
      try {
        transactionInfo = (TransactionInfo)input.readObject();
      } catch (ClassNotFoundException ex) {
        throw new IOException(ex);
      }
      if (log.isTraceEnabled()) log.trace("transactionInfo "+ transactionInfo);
      
      // 現在の最新を読む
      Long serverLastId = IdentityKeys.getPrimaryTrxId(session);
      // The check below needs the stored id to be missing or not newer than the stream's
      // latestTrxId: with a stored 100, values 100 and 120 are applied, and 90 throws
      // IllegalStateException before any entry is read.
      if (log.isTraceEnabled()) log.trace("SynchronizedState "+serverLastId);
      
      // サーバ側の最新がクライアント側と同一か、または手前である必要がある。
      if (serverLastId == null || transactionInfo.latestTrxId >= serverLastId) {
        // transaction can be applied
      } else {
        // transaction must not be applied
        throw new IllegalStateException();
      }
      
      // トランザクション読み取り
      ProgressInfo recCounter = rootProgress.addChild(null, transactionInfo.recordCount);
      // Reads exactly recordCount entries. A negative type number skips the entry and leaves the
      // progress counter unchanged; any other value is used as an OperationType ordinal, so a
      // value past the last constant throws ArrayIndexOutOfBoundsException.
      for (int recIndex = 0; recIndex < transactionInfo.recordCount; recIndex++) {
        int typeNo = input.readInt();
        // typeNoが負数の場合は、そのエントリについては無視する。
        if (typeNo >= 0) {
          OperationType ct = OperationType.values()[typeNo];
          switch (ct) {
          case INSERT:
            readInsert(session, input);
            break;
          case UPDATE:
            readUpdate(session, input);
            break;
          case DELETE:
            readDelete(session, input);
            break;
          }      
          recCounter.inc();
        }
      }
      rootProgress.done();
      
      // 拒否されたトランザクションがあれば、それを返す
      if (rejects.count() > 0) return rejects;
      
      // 最終的なトランザクションIDをセットし、保存
      IdentityKeys.setPrimaryTrxId(session, transactionInfo.latestTrxId);
      // Runs only when nothing was rejected, after the new id has been written through the same
      // session; the null return tells the caller that every entry was applied.
      session.commit(null);

      // 無事終了
      return null;
      
    } finally {
      session.close();
    }
  }  
}
