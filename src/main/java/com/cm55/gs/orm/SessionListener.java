/*
 * Callbacks a session uses to lock a record by id, a preference by key, a table by class or records
 * by id set. It also syncs records changed by a query with the transaction data, resets the update
 * generation, and closes. Every lock and sync reports its outcome as a SessionErr.
 */
package com.cm55.gs.orm;

import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.swt.lock.LockTracer;
import com.cm55.util.ProgressInfo;

import java.util.Set;

/**
 * RecordStoreを取得する。
 * すでに取得済みのものがあれば、そちらを使う。
 */
public interface SessionListener {
  
  void  addListener(LockTracer tracer);
  
  /** 
   * 指定idを持つレコードをロックする。
   * @param id id
   */
  public SessionErr lockRecord(DbSession connection, Long id);
  /**
   * The key here is a preference key given as a string, unlike the class of lockTable below.
   */
  public SessionErr lockPreference(DbSession connection, String key);
  public SessionErr lockTable(DbSession connection, Class<? extends Record> clazz);
  public SessionErr lockRecords(DbSession connection, Set<Long>ids);
  
  /** 
   * クエリー実行によって変化したRecordを同期する。
   * 
   * @param connection データベース接続
   * @param trxData トランザクションデータ
   */
  SessionErr synchronize(ProgressInfo progress, DbSession connection, TrxData trxData);
  
  /** 
   * Sessionの更新世代番号を最初に戻す。
   * 
   */
  void reset();
  
  void close();
}
