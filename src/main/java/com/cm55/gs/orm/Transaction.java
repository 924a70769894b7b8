package com.cm55.gs.orm;

/**
 * トランザクション。
 */
public interface Transaction {
  /** コミットする */
  public void commit();
  /** ロールバックする */
  public void rollback();
}
