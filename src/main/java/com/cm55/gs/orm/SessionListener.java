/*
 * Callbacks a session uses to find records by id, table name, class or id set. It also syncs
 * records changed by a query with the transaction data, resets the update generation, and closes.
 * Every find and sync reports its outcome as a SessionErr.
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
   * 指定idを持つレコードを取得する。
   * @param id id
   */
  public SessionErr findById(DbSession connection, Long id);
  /**
   * The lookup key here is a table name given as a string, unlike findByClass below.
   */
  public SessionErr findByName(DbSession connection, String tableName);
  public SessionErr findByClass(DbSession connection, Class<? extends Record> clazz);
  public SessionErr findByIds(DbSession connection, Set<Long>ids);
  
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
