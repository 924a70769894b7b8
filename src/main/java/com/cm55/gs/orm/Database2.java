/*
 * What the program asks of a database: sessions over pooled connections, the adapter that speaks
 * its SQL dialect and sorts its errors, and closing. Database is the one implementation.
 */
package com.cm55.gs.orm;

import java.sql.Connection;

public interface Database2 {

  /** オートコミットを設定する */
  public void setAutoCommit(boolean value);

  /** トランザクション中か */
  public boolean isInTransaction();

  /** 接続先の説明 host:path */
  public String getDescription();

  /** 接続情報 */
  public SqlAdapter getConnectionInfo();

  /** 接続しているか */
  public boolean isConnected();

  /** 既定のセッションを開く */
  public Session getSession();
  public Session getSession(SessionBuilder builder);
  public Session openSession();
  public Session openSession(SessionBuilder builder);
  public Session createSession();
  public Session createSession(SessionBuilder builder);

  /** セッションの使い終えた接続を返す */
  public void releaseConnection(Connection conn, boolean reuse);

  /** アダプタ */
  public SqlAdapter getAdapter();
  public SqlAdapter getErrorTranslator();
  public SqlAdapter getDialect();

  /** 接続を用意する。開けなければDbException */
  public void prepare();

  /** キャッシュを消す。プールした接続を閉じる */
  public void clearCache();

  /** アイドル接続を閉じる */
  public void release();

  /** すべての接続を閉じる */
  public void closeConnections();
  public void close();
}
