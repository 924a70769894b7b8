/*
 * Serializable, persistable unit of work run against a Session. It exposes a sequence ID, and
 * execute returns true when the work succeeds.
 */
package com.cm55.gs.orm;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 他データベースから読み出しを行うトランザクションの指定
 */
@Persistent
public abstract class DelayedTrx implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * IDを獲得する。
   */
  public abstract Long getRecordId();
  
  /**
   * トランザクションを実行する。戻り値はトランザクション成功のときはtrue、失敗のときはfalse。
   */
  public abstract boolean execute(Session session);
  
}
