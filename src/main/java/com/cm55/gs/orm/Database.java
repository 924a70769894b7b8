/*
 * Pools the JDBC connections that a SqlAdapter opens and hands them out wrapped in sessions.
 * openConnection reuses an idle connection or opens a new one while the total stays below
 * MAX_CONNECTIONS; otherwise it waits on this object's monitor. release either returns a
 * connection to the idle list or closes it, then wakes one waiter. Every pool method synchronizes
 * on the Database instance, so the idle list and the active set change only under that lock.
 * getValue and setParameter convert 0-based indexes to JDBC's 1-based ones and map java.sql dates
 * to the com.cm55.util date types and back.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;


public class Database implements Database2 {

  
  // Logger ---------------------------------------------------------------------------
  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(Database.class);
  
  // Constants ------------------------------------------------------------------
  /** デフォルトの文字エンコーディングモード */
  private static final int DEFAULT_MODE = 0;

  /** サポート可能な最大同時データベース接続数 */
  static final int MAX_CONNECTIONS = 20;
  
  // Fields --------------------------------------------------------------------
  
  /** 文字エンコーディングモード */
  private int encodingMode = DEFAULT_MODE;

  /** アダプタ */
  private SqlAdapter adapter;
  
  /** アイドル状態のデータベース接続 */
  private ArrayList<Connection> idleConnections;

  /** アクティブ状態のデータベース接続 */
  private Set<Connection> activeConnections;
  
  // Constructor
  /**
   * データベースオブジェクトをつくる
   * 
   * @param adapter データベースアダプタ
   */
  public Database(SqlAdapter adapter) {
    this.adapter = adapter;
    idleConnections = new ArrayList<Connection>();
    activeConnections = new HashSet<Connection>();
  }

  /** オートコミットか？ */
  private boolean autoCommit = true;

  /** {@inheritDoc} */
  public void setAutoCommit(boolean value) {
    this.autoCommit = value;
  }
  
  /** {@inheritDoc} */
  public boolean isInTransaction() {
    return autoCommit;
  }
  
  /** アダプタを返す */
  public SqlAdapter getErrorTranslator() {return adapter;}

  /** {@inheritDoc} */
  public String getDescription() {
    return adapter.getHost() + ":" + adapter.getPath();
  }

  /** {@inheritDoc} */
  public synchronized Session getSession() {
    // Opens the session with the default SessionBuilder.
    Session session = openSession(null);
    assert session.isInTransaction() == autoCommit;
    return session;
  }

  public synchronized Session openSession(SessionBuilder builder) {
    if (log.isTraceEnabled()) log.trace("getConnection");
    try {
      DbSession session = openConnection(builder);
      session.setDatabase(this);
      return session;
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      return null;
    }
  }
  
  /**
   * wait releases the monitor until release calls notify, and the loop then checks the idle list
   * again before the count. Example: with 20 active and 0 idle, a 21st caller waits until a
   * release either pools a connection, which it takes, or closes one, which drops the total to 19
   * so a new connection can be opened. Interrupts are swallowed and the loop keeps waiting.
   */
  synchronized DbSession openConnection(SessionBuilder builder) throws SQLException {
    if (builder == null) builder = SessionBuilder.getDefault(); 
    while (true) {
      if (idleConnections.size() > 0) {
        final Connection conn = idleConnections.remove(0);
        activeConnections.add(conn);
        // Pooled connections are switched to manual commit each time they are handed out; a fresh
        // connection is passed on as the adapter opened it.
        conn.setAutoCommit(false);
        return builder.createSession(this, conn);
      }
      if (totalConnections() < MAX_CONNECTIONS) break;
      try {
        wait();
      } catch (InterruptedException e) {}
    }
    if (log.isTraceEnabled()) {
      log.trace("creating connection");
    }
    // The connection is opened while the lock is still held, so concurrent callers cannot push the
    // total past the limit.
    Connection conn = adapter.openConnection();
    activeConnections.add(conn);
    return builder.createSession(this, conn);
  }
  
  /**
   * 全コネクション数
   */
  synchronized int totalConnections() {
    return idleConnections.size() + activeConnections.size();
  }
  
  /**
   * アイドル数
   */
  synchronized int idleCount() {return idleConnections.size();}
  
  /**
   * 稼働中数
   */
  synchronized int activeCount() {return activeConnections.size();}
  
  
  
  /** {@inheritDoc} */
  public synchronized void release() {
    // 全アイドルコネクションを停止
    for (Connection conn: idleConnections) 
      try {conn.close();} catch (SQLException se) {}
    // Only idle connections are closed here; active ones stay in the active set.
    idleConnections = new ArrayList<Connection>();
    // 全コネクションをisClosedする実装にすべき
  }
  
  /**
   * Closes every connection, active and idle, ignoring errors, then starts over with empty
   * collections. Sessions that still hold a connection keep a closed one.
   */
  public synchronized void resetState() {
    for (Connection conn: activeConnections)
      try {conn.close();} catch (SQLException se) {}
    for (Connection conn: idleConnections) 
      try {conn.close();} catch (SQLException se) {}
    activeConnections = new HashSet<Connection>();
    idleConnections = new ArrayList<Connection>();
  }

  /** 閉じられたか */
  private boolean closed;

  /** {@inheritDoc} */
  public SqlAdapter getConnectionInfo() {return adapter;}

  /** {@inheritDoc} */
  public SqlAdapter getAdapter() {return adapter;}

  /** {@inheritDoc} */
  public SqlAdapter getDialect() {return adapter;}

  /** {@inheritDoc} */
  public synchronized boolean isConnected() {return !closed;}

  /** {@inheritDoc} */
  public Session getSession(SessionBuilder builder) {return openSession(builder);}

  /** {@inheritDoc} */
  public Session openSession() {return openSession(null);}

  /** {@inheritDoc} */
  public Session createSession() {return openSession(null);}

  /** {@inheritDoc} */
  public Session createSession(SessionBuilder builder) {return openSession(builder);}

  /** {@inheritDoc} */
  public void releaseConnection(Connection conn, boolean reuse) {release(conn, reuse);}

  /** {@inheritDoc} */
  public synchronized void prepare() {
    // Opens one connection, so a wrong path or login shows up now, and pools it for the next session.
    try {
      Connection conn = adapter.openConnection();
      activeConnections.add(conn);
      release(conn, true);
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }
  }

  /** {@inheritDoc} */
  public void clearCache() {release();}

  /** {@inheritDoc} */
  public void closeConnections() {resetState();}

  /** {@inheritDoc} */
  public synchronized void close() {
    resetState();
    closed = true;
  }

  /*
   * DbResultSetなり、Transactなり完了時に、そのコネクションを
   * データベース管理クラスに返す。
   */
  synchronized void release(Connection conn, boolean reuse) {
    boolean isOpen = false;
    try {isOpen = !conn.isClosed();} catch (SQLException sex) {}
    assert isOpen; 
    
    // Rolls back whatever the session left uncommitted before the connection is pooled or closed,
    // so the next borrower starts from a clean state; a rollback error is ignored.
    try {conn.rollback();} catch (SQLException ex) {}

    // クローズしていえ再利用の可能性のないものを再利用リストに残さないようにする。
    boolean result;
    result = activeConnections.remove(conn);
    assert result;
    assert !idleConnections.contains(conn);
    if (reuse && isOpen) {
      idleConnections.add(conn);
    } else {
      try {conn.close();} catch (Exception ex) {}
    }
    // Wakes one thread waiting in openConnection: either an idle connection is now available or
    // the total has dropped below the limit.
    notify();
  }

  /**
   * 結果セットから指定カラムの値を取得する。
   * 
   * @param rs 結果セット
   * @param index カラムインデックス(0ベース)
   * @param columnType SQLの型
   * @return カラムの値
   */
  public Object getValue(ResultSet rs, int index, int columnType) {
    try {
      String s;

      switch (columnType) {
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CHAR: {
        // Mode 0 returns the driver's object unchanged. Any other mode reads raw bytes and decodes
        // them with the adapter's encoding, returning "" if that encoding is unsupported.
        switch (encodingMode) {
        default:
          try {
            s = new String(rs.getBytes(index + 1), adapter.getEncoding());
          } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return "";
          }
          break;
        case 0:
          return rs.getObject(index + 1);
        }
        return s;
      }
      default: {
        // java.sql Date, Time and Timestamp values are wrapped in EDate, ETime and ETimestamp;
        // every other value, null included, is returned as the driver gives it.
        Object o = rs.getObject(index + 1);
        if (o instanceof Date) {
          o = new EDate((java.util.Date) o);
          return o;
        }
        if (o instanceof Time) {
          o = new ETime((java.util.Date) o);
          return o;
        }
        if (o instanceof Timestamp) {
          o = new ETimestamp((java.util.Date) o);
          return o;
        }
        return o;
      }
      }
    } catch (SQLException ex) {
      // Driver errors leave this method as an unchecked DbException.
      throw new DbException(ex);
    }
  }

  /**
   * Mirrors getValue. Strings are bound as text in mode 0 and as encoded bytes otherwise; an
   * unsupported encoding binds nothing at this index.
   */
  void setParameter(PreparedStatement stmt, int index, Object object) throws SQLException {
    // 文字列はエンコーディングする必要があるのか
    if (object instanceof String) {
      String paramStr = (String)object;
      switch (encodingMode) {
      case 0:
        stmt.setString(index + 1, paramStr);
        break;
      default:
        try {
          byte[] bytes = paramStr.getBytes(adapter.getEncoding());
          stmt.setBytes(index + 1, bytes);
        } catch (UnsupportedEncodingException ex) {
          ex.printStackTrace();  
        }
      }
      return;
    }
    
    // gsデータ型をsqlタイプに変換する必要があるか
    if (object instanceof EDate) {
      // EDate, ETime and ETimestamp go through their millisecond time to the matching java.sql
      // type before binding.
      object = new Date(((EDate)object).toJavaDate().getTime());
    } else if (object instanceof ETime) {
      object = new Time(((ETime)object).toJavaDate().getTime());
    } else if (object instanceof ETimestamp) {
      object = new Timestamp(((ETimestamp)object).toJavaDate().getTime());
    }
    
    stmt.setObject(index + 1, object);
  }

}
