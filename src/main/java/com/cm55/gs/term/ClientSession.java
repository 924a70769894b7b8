/*
 * Client-side lock session that forwards table, record and preference lock requests to a remote
 * RMISession and returns the server's SessionErr, where null means the lock was granted. Every
 * lock method, reset and close is synchronized on the instance, so calls on one session run one at
 * a time. Granted locks are also reported to an optional LockTracer. When a remote call throws
 * LipeRMIException.IOException the rmiSession reference is dropped, and from then on lock calls
 * return the shared disconnectedError without contacting the server. After close, lock and reset
 * calls throw IllegalStateException.
 */
package com.cm55.gs.term;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.swt.lock.LockTracer;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

import lipermimod.LipeRMIException;

/**
 * セッションのクライアント側クラス。
 *
 *
 *
 */
public abstract class ClientSession implements SessionListener {

  private static final Logger log = LoggerFactory.getLogger(ClientSession.class);

  /**
   * Resolved from InjectorHolder once, when the class is loaded, and shared by every instance.
   */
  protected static final com.cm55.gs.orm.EntityRegistry lockAdmin = InjectorHolder.get(com.cm55.gs.orm.EntityRegistry.class);

  /** 切断エラー */
  protected static final SessionErr disconnectedError = new SessionErr("サーバとの通信が切断しています。");

  /** 終了状態 */
  protected boolean closed;

  /** サーバ */
  protected RMISession rmiSession;

  /** 1つのコンストラクタ */
  protected ClientSession(RMISession rmiSession) {
    this.rmiSession = rmiSession;
    // The identity hash from identityString() tags each trace line, so lines from one session
    // object can be matched up.
    if (log.isTraceEnabled()) log.trace(identityString() + " open");
  }

  /**
   * Stays null until addListener is called; while null, granted locks are not recorded anywhere.
   */
  protected LockTracer tracer;

  @Override
  public synchronized void addListener(LockTracer tracer) {
    if (log.isTraceEnabled()) log.trace(identityString() + " addListener");
    this.tracer = tracer;
    // Cleared on attach so the tracer starts empty for this session.
    tracer.clear();
  }

  @Override
  public synchronized SessionErr lockTable(DbSession sess, Class<? extends Record> clazz) {
    if (log.isTraceEnabled()) log.trace(identityString() + " lockTable " + clazz.getSimpleName());
    checkNotClosed();
    TableMapping mapping = TableMapping.getMapping(clazz);
    // A null rmiSession means an earlier call lost the connection, so the error is returned
    // without another remote attempt.
    if (rmiSession == null) return disconnectedError;

    try {
      SessionErr sessionErr = rmiSession.lockTable(mapping.getTableNumber());
      // The tracer records only locks the server granted, that is, when the returned error is
      // null.
      if (sessionErr == null && tracer != null) tracer.lockTable(mapping.getTableNumber());
      return sessionErr;
    } catch (LipeRMIException.IOException ex) {
      // Dropping the reference marks this session as disconnected for all later calls.
      rmiSession = null;
      return disconnectedError;
    }
  }

  @Override
  public synchronized SessionErr lockRecord(DbSession sess, Long id) {
    // A single id is wrapped in a one-element set so the set-based path does the work.
    Set<Long> ids = new HashSet<>();
    ids.add(id);
    return lockRecords(sess, ids);
  }

  @Override
  public synchronized SessionErr lockRecords(DbSession sess, Set<Long> ids) {
    if (log.isTraceEnabled()) log.trace(identityString() + " lockRecord ");
    Set<LockRequest> lockRequests = new HashSet<>();
    // Each id is paired with the f_rec_version of the record the DbSession returns for it;
    // duplicate requests collapse in the HashSet.
    for (Long id: ids) {
      Record rec = (Record) sess.getRecord(id);
      LockRequest req = new LockRequest(id, rec.f_rec_version);
      lockRequests.add(req);
    }
    checkNotClosed();
    if (rmiSession == null) return disconnectedError;
    try {
      SessionErr sessionErr = rmiSession.lockRecords(lockRequests);
      if (sessionErr == null && tracer != null) tracer.lockRecords(lockRequests);
      return sessionErr;
    } catch (LipeRMIException.IOException ex) {
      rmiSession = null;
      return disconnectedError;
    }
  }

  /**
   * Takes ready-built LockRequests, so no record versions are looked up in a DbSession here.
   */
  public synchronized SessionErr lockRecords(Set<LockRequest> lockSet) {
    if (log.isTraceEnabled()) log.trace(identityString() + " lockRecords " + lockSet.size());
    checkNotClosed();
    if (rmiSession == null) return disconnectedError;

    try {
      SessionErr sessionErr = rmiSession.lockRecords(lockSet);
      if (sessionErr == null && tracer != null) tracer.lockRecords(lockSet);
      return sessionErr;
    } catch (LipeRMIException.IOException ex) {
      rmiSession = null;
      return disconnectedError;
    }
  }

  @Override
  public synchronized SessionErr lockPreference(DbSession sess, String key) {
    checkNotClosed();
    if (rmiSession == null) return disconnectedError;
    final String sql = "select f_rec_version from gs_preference where prf_key=?";
    try {
      // The preference's current version is read by key and sent to the server along with the key.
      Integer version = (Integer) sess.queryObject(sql, key);
      SessionErr sessionErr = rmiSession.lockPreference(key, version);
      if (sessionErr == null && tracer != null) tracer.lockPreference(key);
      return sessionErr;
    } catch (LipeRMIException.IOException ex) {
      rmiSession = null;
      return disconnectedError;
    }
  }

  /** リセットする */
  @Override
  public synchronized void reset() {
    if (log.isTraceEnabled()) log.trace(identityString() + " reset");
    checkNotClosed();
    // Does nothing while disconnected.
    if (rmiSession == null) return;
    rmiSession.reset();
  }

  /** 終了する */
  @Override
  public synchronized void close() {
    if (log.isTraceEnabled()) log.trace(identityString() + " close");
    // A second close returns here, so closing more than once has no further effect.
    if (closed) return;
    if (rmiSession != null) {
      try {
        // A communication failure while closing is ignored; the reference is cleared either way.
        rmiSession.close();
      } catch (LipeRMIException.IOException ex) {
        // 無視
      }
      rmiSession = null;
    }
    closed = true;
  }

  protected synchronized void checkNotClosed() {
    if (closed) throw new IllegalStateException(identityString() + " ServerSessionImpl already closed");
  }

  /**
   * Returns the identity hash as a decimal string, used only to tag log and error messages.
   */
  protected String identityString() {
    return System.identityHashCode(this) + "";
  }

}
