/*
 * Wraps a single JDBC connection for the ORM: it runs SQL through a small placeholder rewriter,
 * takes row and table locks, and records record changes for commit. Every query, update and
 * procedure call goes through prepareStatement, which turns quoted literals, '?' markers and '['
 * array markers into bound parameters before the driver sees them. Inserts, updates and deletes
 * reported by stores go into the Transaction2 at the top of a savepoint stack, or into root when
 * the stack is empty. Committing a savepoint merges its changes one level down, and commit passes
 * the root's collected data to the listener before the JDBC commit. Commit and rollback empty the
 * set of locked ids, and an OutOfMemoryError during statement work releases the connection without
 * offering it for reuse.
 */
package com.cm55.gs.orm;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.lang.reflect.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * データベースに対するセッションを保持する。
 * <p>
 * OutOfMemoryErrorが伝播した場合は、データベースコネクションを再利用せずに解放する。
 */
public final class DbSession
	extends BaseSession
	implements Session {

  /**
   * Two loggers: this one, named with a suffix, carries statement-preparation tracing and SQL
   * errors, while traceLog carries session events such as close, commit, rollback and savepoints.
   */
  private static final Logger log = LoggerFactory.getLogger(DbSession.class + "####");
  private static final Logger traceLog = LoggerFactory.getLogger(DbSession.class);

  /** セッションの属するデータベース */
  private Database database;

  /** java.sql実データベース接続 */
  private Connection conn;

  /** ロックされたレコードID */
  private Set<Long> lockedIds = new HashSet<>();

  /** 初期トランザクション */
  private Transaction2 root = InjectorHolder.get(Transaction2.class);

  /**
   * Shared by all sessions; it maps a record id to the number of its table, which getRecord uses
   * to find the table mapping.
   */
  private static final EntityRegistry idMapper = InjectorHolder.get(EntityRegistry.class);

  /**
   * Holds the call stack captured in the constructor; it is stored as a value and is never thrown
   * here.
   */
  private Exception creationStack;

  /** セッションモード */
  private SessionMode mode = SessionMode.NORMAL;

  /** 更新モード */
  public CommitMode commitMode = CommitMode.NORMAL;

  /** 読み込み専用か */
  private boolean readOnly;

  /**
   * When set, locking is delegated to it, commit offers it the collected changes and rollback
   * resets it; when null, the session locks rows itself with SQL.
   */
  private SessionListener listener;

  public synchronized SessionMode getMode() {
    return mode;
  }

  public synchronized void setMode(SessionMode value) {
    this.mode = value;
  }

  public synchronized CommitMode getCommitMode() {
    return commitMode;
  }

  public synchronized void setCommitMode(CommitMode value) {
    this.commitMode = value;
  }

  public synchronized boolean isReadOnly() {
    return readOnly;
  }

  public synchronized void setReadOnly(boolean value) {
    this.readOnly = value;
  }

  /**
   * Changes are tracked exactly when the session is not read-only.
   */
  public synchronized boolean isTracking() {
    return !readOnly;
  }

  public synchronized void setListener(SessionListener value) {
    listener = value;
  }

  public SessionListener getListener() {
    return listener;
  }

  /**
   * The database is not set here, so setDatabase must come before isConnected, getParent,
   * releasing the connection or binding any parameter, because all of them dereference it.
   */
  public DbSession(Connection conn) {
    creationStack = new Exception("dump stack");
    if (log.isTraceEnabled()) {
      log.trace("DBConnection");
    }
    this.conn = conn;
    root.setTitle("topLevel");
  }

  public boolean isConnected() {
    return database.isConnected();
  }

  public Transaction2 getRoot() {
    return root;
  }

  void setDatabase(Database database) {
    this.database = database;
  }

  public Database getDatabase() {
    return database;
  }

  void addLockedId(Long id) {
    lockedIds.add(id);
  }

  public Connection getConnection() {
    return conn;
  }

  /**
   * Locks every row of the record's table with a no-op update that writes f_id back to itself,
   * which holds write locks until the transaction ends. A failed update yields an error value
   * instead of an exception. On success the listener, if any, decides the result; otherwise null
   * means success.
   */
  public synchronized SessionErr lockTable(Class<? extends Record2> clazz) {
    TableMapping m = TableMapping.getMapping(clazz);
    try {
      executeUpdate("update " + m.getTableName() + " set f_id=f_id");
    } catch (DbException ex) {
      return new SessionErr("テーブルをロックできません");
    }
    if (listener != null) {
      return listener.lockTable(this, (Class) clazz);
    } else {
      return null;
    }
  }

  /**
   * Returns null on success or when no lock is needed, and an error value otherwise. This method
   * does not add the id to lockedIds; only addLockedId does, so the lockedIds check skips only ids
   * recorded there.
   */
  public synchronized SessionErr lockRecord(Long id) {
    // newlyなレコードの場合は処理の必要なし
    Record record = getRecord(id);
    if (record != null && record.getEntityState() == Record.EntityStateKind.NEWLY) {
      return null;
    }
    // 既にロック済みなら不要
    if (lockedIds.contains(id)) {
      return null;
    }
    // With a listener the lock is delegated entirely. Without one, the row is locked by a no-op
    // update on its own id, and the table name comes from the record that getRecord finds.
    if (listener != null) {
      return listener.lockRecord(this, id);
    } else {
      Record rec = (Record) getRecord(id);
      try {
        executeUpdate("update " + rec.getTableName() + " set f_id=f_id where f_id=" + id);
        return null;
      } catch (DbException ex) {
        ex.printStackTrace();
        return new SessionErr("ローカルレコードをロックできません\n" + "この端末が外部端末の場合は、サーバデータシンクロ中の可能性があります。\n" + "少し時間をおいてから行ってください");
      }
    }
  }

  /**
   * Works on a copy so the caller's set is left unchanged. Example: asking for {1, 2, 3} with 2
   * already in lockedIds locks only 1 and 3. Without a listener, rows are locked one at a time and
   * the first failure returns an error; rows locked before it stay locked until commit or
   * rollback.
   */
  public synchronized SessionErr lockRecords(Set<Long> _ids) {
    // 未ロック項目のみ対象とする
    Set<Long> ids = new HashSet<>(_ids);
    ids.removeAll(lockedIds);

    if (ids.size() == 0) {
      return null;
    }

    if (listener != null) {
      return listener.lockRecords(this, ids);
    } else {
      for (Long id : ids) {
        Record rec = (Record) getRecord(id);
        try {
          executeUpdate("update " + rec.getTableName() + " set f_id=f_id where f_id=" + id);
        } catch (DbException ex) {
          ex.printStackTrace();
          return new SessionErr("ローカルレコードをロックできません\n" + "この端末が外部端末の場合は、サーバデータシンクロ中の可能性があります。\n" + "少し時間をおいてから行ってください");
        }
      }

      return null;
    }
  }

  public synchronized SessionErr lockByName(String name) {
    return null;
  }

  public Database2 getDatabaseApi() {
    return database;
  }

  public Session getParent() {
    return database.createSession(null);
  }

  /**
   * A second call returns at once because conn is null after the first. Rollback runs first to
   * discard uncommitted work. If it throws, rolledBack stays false, the connection is released
   * without being offered for reuse, and the exception still propagates.
   */
  public synchronized void close() {
    if (conn == null) {
      return;
    }

    // 未コミットの変更を持っている可能性があるので、コネクションが開いていたら一応ロールバックを行う。
    if (traceLog.isTraceEnabled()) {
      traceLog.trace("close");
    }
    boolean rolledBack = false;
    try {
      rollback();
      rolledBack = true;
    } finally {
      releaseConnection(rolledBack);
    }
  }

  /**
   * Hands the connection back to the database, with reuse deciding whether it may be used again.
   * It then nulls conn, so isActive turns false and later calls return at once.
   */
  private synchronized void releaseConnection(boolean reuse) {
    if (conn == null) {
      return;
    }
    database.release(conn, reuse);
    conn = null;
  }

  private Statement createStatement() throws SQLException {
    return conn.createStatement();
  }

  /**
   * Collects the first column of every row, then copies the values into an array whose runtime
   * component type is clazz, so the caller gets a real T[] rather than Object[]. The per-row cast
   * is unchecked, so a value not of class clazz fails only when it is copied into the typed array.
   */
  public synchronized <T> T[] queryArray(Class<T> clazz, String sql, Object... params) {
    ResultRows qr = executeQuery(sql, params);
    ArrayList<T> list = new ArrayList<>();
    try {
      while (qr.next()) {
        @SuppressWarnings("unchecked")
		T id = (T) qr.getObject(0);
        list.add(id);
      }
    } finally {
      qr.close();
    }

    @SuppressWarnings("unchecked")
    T[] array = (T[]) Array.newInstance(clazz, list.size());
    for (int i = 0; i < list.size(); i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  /**
   * Duplicates in the first column collapse, so a query returning 3, 3 and 5 yields a set of two
   * values.
   */
  public synchronized <T> Set<T> querySet(String sql, Object... params) {
    ResultRows qr = executeQuery(sql, params);
    Set<T> set = new HashSet<>();
    try {
      while (qr.next()) { // レコードを順次処理
        @SuppressWarnings("unchecked")
        T id = (T) qr.getObject(0);
        set.add(id);
      }
      return set;

    } finally {
      qr.close();
    }
  }

  /**
   * On success the prepared statement stays open, because the result set handed to ResultRows
   * comes from it; it is closed here only when executing fails. An OutOfMemoryError releases the
   * connection without reuse before it is rethrown, leaving the session inactive.
   */
  public synchronized ResultRows executeQuery(String sql, Object... params) {
    try {
      PreparedStatement stmt = null;
      try {
        stmt = prepareStatement(false, sql, params);
        return new ResultRows(this, stmt.executeQuery());
      } catch (SQLException ex) {
        if (stmt != null) {
          try {
            stmt.close();
          } catch (Exception ej) {
          }
        }
        DbException.raise(this, ex);
        // NoReach
        return null;
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  public synchronized <T> ObjectCursor<T> queryBean(Class<T> clazz, String sql) {
    return queryBean(clazz, sql, new Object[0]);
  }

  /**
   * Requires the class to carry the BeanMarker annotation. The loop cuts each ':name=' marker out
   * of the SQL and records the names in order, keeping the text before the colon and after the
   * '='. Example: 'select :carId=t.id, :n=t.name from t' becomes 'select t.id, t.name from t' with
   * field names carId and n, which ObjectCursor receives alongside the rows.
   */
  public synchronized <T> ObjectCursor<T> queryBean(Class<T> clazz, String inputSql, Object... params) {
    // クラスがBeanエンティティでないならエラー
    // BeanEntityでないなら渡されること自体おかしい
    if (clazz.getAnnotation(BeanMarker.class) == null) {
      throw new InternalError("No @Bean Annotation for class " + clazz);
    }

    /*
     * fieldNameとcolumn名は同一でなければならない。
     * たとえば
     *  select table.id as carId,xxx from table where id=:carId
     *
     * のような場合、clazzのfieldNamesはcarIdであることが想定される。
     * 抽出されたcarIdによるResultSetのColumnNameはcarId
     * この結果SQLは
     *  select table.id as carId,xxx from table where id=?
     * と変換される
     */
    List<String> fieldNames = new ArrayList<>();
    StringBuilder sql = new StringBuilder();
    // Any colon counts, even one inside a quoted literal. A colon with no later '=', or with '='
    // directly after it, is rejected with IllegalArgumentException.
    for (int checkIndex = 0;;) {
      int colonIndex = inputSql.indexOf(':', checkIndex);
      if (colonIndex < 0) {
        sql.append(inputSql.substring(checkIndex));
        return new ObjectCursor<>(executeQuery(sql.toString(), params), clazz, fieldNames.toArray(new String[0]));
      }
      sql.append(inputSql.substring(checkIndex, colonIndex));
      int equalIndex = inputSql.indexOf('=', colonIndex + 1);
      if (equalIndex < 0 || colonIndex + 1 == equalIndex) {
        throw new IllegalArgumentException("no equal(=) after colon(:) or no field-name");
      }
      fieldNames.add(inputSql.substring(colonIndex + 1, equalIndex));
      checkIndex = equalIndex + 1;
    }
  }

  /**
   * Reads only the first row and returns each of its columns as a Number. At least one row is
   * expected, and the assert checks this only when assertions are enabled.
   */
  public synchronized Number[] queryNumbers(String sql, Object... params) {
    ResultRows qr = executeQuery(sql, params);
    Number[] result = new Number[qr.getColumnCount()];
    try {
      boolean r = qr.next();
      assert (r);
      for (int i = 0; i < result.length; i++) {
        result[i] = (Number) qr.getObject(i);
      }
      return result;
    } finally {
      qr.close();
    }
  }

  /**
   * Like querySet, but keeps row order and duplicates.
   */
  public synchronized <T> List<T> queryList(String sql, Object... params) {
    ResultRows qr = executeQuery(sql, params);
    List<T> result = new ArrayList<>();
    try {

      while (qr.next()) {
        @SuppressWarnings("unchecked")
		T v = (T) qr.getObject(0);
        result.add(v);
      }
      return result;
    } finally {
      qr.close();
    }
  }

  /**
   * The callers run both counts and updates through queryInt and executeUpdate, so both take
   * either: a select gives its first value, any other statement its update count.
   */
  public synchronized int queryInt(String sql, Object... params) {
    return executeUpdate(sql, params);
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> T queryObject(String sql, Object... params) {
    ResultRows qr = executeQuery(sql, params);
    try {
      Object object;
      boolean r = qr.next();
      if (!r) // 1レコードもない場合
      {
        return null;
      }
      object = qr.getObject(0);
      r = qr.next();
      return (T) object;
    } finally {
      qr.close();
    }
  }

  /**
   * execute reports whether the statement produced a result set. Without one, the update count is
   * returned. With one, the first column of the first row is converted to int, and a missing row
   * or SQL NULL gives 0. Example: an update touching 3 rows returns 3, and a count query returning
   * 42 returns 42. A non-numeric first column fails the Number cast.
   */
  public synchronized int executeUpdate(String s, Object... params) {
    try {
      PreparedStatement stmt = null;
      try {
        stmt = prepareStatement(false, s, params);
        if (!stmt.execute()) return stmt.getUpdateCount();
        ResultSet rs = stmt.getResultSet();
        Object value = rs.next() ? rs.getObject(1) : null;
        rs.close();
        return value == null ? 0 : ((Number) value).intValue();
      } catch (SQLException ex) {
        log.error("Could not executeUpdate", ex);
        DbException.raise(this, ex);
        return 0; // NoReach
      } finally {
        // The statement is closed on every path, and a failure to close it is ignored.
        if (stmt != null) {
          try {
            stmt.close();
          } catch (Exception ej) {
          }
        }
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  /**
   * Expects no open savepoints, which the assert checks only when assertions are enabled;
   * rollbackAllSavePoints still discards any that remain, along with their database work, before
   * the changes are collected.
   */
  public SessionErr commit(ProgressInfo progRoot) {
    assert (savePointDepth() == 0);

    if (traceLog.isTraceEnabled()) {
      traceLog.trace("session commit");
    }
    try {
      rollbackAllSavePoints();

      /*
         変更要求データ抽出
       */
      TrxData trxData = currentRoot().takeTrxData();

      // Only a non-empty change set is offered to the listener. If the listener reports an error,
      // the database work is rolled back, the caches are cleared and the error is returned without
      // committing.
      if (!trxData.isEmpty() && listener != null) {
        SessionErr sessionErr = listener.synchronize(progRoot, this, trxData);
        if (sessionErr != null) {
          conn.rollback();
          clearCache();
          return sessionErr;
        }
      }
      // After the JDBC commit the root tracker is cleared, so the next transaction starts with no
      // recorded changes.
      conn.commit();
      currentRoot().clear();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // noreach
      return null;
    } finally {
      // Row locks end with the transaction, so lockedIds is emptied on every exit, including SQL
      // errors and a listener refusal.
      lockedIds.clear();
    }

    return null;
  }

  /**
   * Order matters here. Savepoints are rolled back first, which empties the stack so that
   * currentRoot is root when it is cleared. The listener is reset next, and only then is the whole
   * JDBC transaction rolled back and the store caches cleared.
   */
  public SessionErr rollback() {
    if (traceLog.isTraceEnabled()) {
      traceLog.trace("session rollback");
    }
    try {
      rollbackAllSavePoints();
      // リストア
      currentRoot().clear();
      if (listener != null) {
        listener.reset();
      }

      conn.rollback();
      clearCache();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      return null;
    } finally {
      lockedIds.clear();
    }

    return null;
  }

  /**
   * The innermost open savepoint's tracker receives changes, or root when none is open. Example:
   * with two savepoints open, changes go to the second one's holder.
   */
  private Transaction2 currentRoot() {
    if (savePoints.size() == 0) {
      return root;
    }
    return savePoints.get(savePoints.size() - 1).getHolder();
  }

  private synchronized Object[] callProcedure(String sql, int outCount) {
    return callProcedure(sql, outCount, new Object[0]);
  }

  /**
   * Prepared through prepareCall. After execution, the first outCount parameters are read back
   * using JDBC's 1-based indexes, so an outCount of 2 reads parameters 1 and 2. A failure to close
   * the statement is raised from the finally block.
   */
  private synchronized Object[] callProcedure(String sql, int outCount, Object[] params) {
    try {
      CallableStatement stmt = null;
      try {
        stmt = (CallableStatement) prepareStatement(true, sql, params);
        stmt.execute();
        Object result[] = new Object[outCount];

        for (int i = 0; i < result.length; i++) {
          result[i] = stmt.getObject(i + 1);
        }
        return result;
      } catch (SQLException ex) {
        DbException.raise(this, ex);
        return null;
      } finally {
        if (stmt != null) {
          try {
            stmt.close();
          } catch (SQLException ex) {
            DbException.raise(this, ex);
            return null;
          }
        }
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  /**
   * 複雑なSQLから1ロウ分のデータを返す。
   *
   * @param sql 完全なSQL fetchRow( "select name,id from table where name=?", "x" )
   * @return 1行レコードのカラムデータ
   * @throws SQLException
   */
  private synchronized Object[] queryRow(String sql) throws SQLException {
    return fetchRow(sql, new Object[0]);
  }

  /**
   * Returns an empty array when the query yields no row, otherwise every column of the first row;
   * later rows are ignored. The statement is closed here if executing fails.
   */
  private synchronized Object[] fetchRow(String sql, Object[] params) {
    try {
      PreparedStatement stmt = prepareStatement(false, sql, params);
      ResultRows qr;
      try {
        ResultSet rs = stmt.executeQuery();
        qr = new ResultRows(this, rs);
      } catch (SQLException ex) {
        try {
          stmt.close();
        } catch (SQLException ey) {
        }
        DbException.raise(this, ex);
        // NoReach
        return null;
      }
      try {
        Object result[];
        boolean r = qr.next();
        if (!r) {
          // 1レコードもない場合
          return new Object[0];
        }
        result = new Object[qr.getColumnCount()];
        for (int i = 0; i < result.length; i++) {
          result[i] = qr.getObject(i);
        }
        return result;
      } finally {
        qr.close();
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  /**
   * SQL文からのPreparedStatement生成 call=false
   */
  private synchronized PreparedStatement prepare(boolean call, String sql) throws SQLException {
    return prepareStatement(false, sql, new Object[0]);
  }

  /**
   * Rewrites the SQL into plain JDBC placeholders while building the parameter list in the same
   * order. A quoted literal becomes '?' bound to its unescaped text, and an empty literal such as
   * '' is copied unchanged. '?' takes the next element of params, and '[' takes the next element
   * as an Object[]. Example: "name='ab' and id=?" with params {7} becomes "name=? and id=?" with
   * parameters ab and 7.
   */
  private synchronized PreparedStatement prepareStatement(boolean call, String sql, Object params[]) {

    assert (conn != null);

    if (log.isTraceEnabled()) {
      log.trace("prepareStatement:" + sql + " " + (params == null ? "null" : params.length));
    }

    // SQL内の'?'をparamsの数だけコピー

    StringBuffer formedSQL = new StringBuffer();
    ArrayList<Object> formedParams = new ArrayList<>();

    int paramIndex = 0;

    char[] chars = sql.toCharArray();
    // The index advances only inside the cases; readQuoted returns the position just after the
    // closing quote.
    for (int cindex = 0; cindex < chars.length;) {
      char c = chars[cindex];
      switch (c) {
        case '\'':
        case '\"':
          /*
              quotedString
               */
          if (cindex + 1 < chars.length && c == chars[cindex + 1]) {
            formedSQL.append(c);
            formedSQL.append(c);
            cindex += 2;
          } else {
            StringBuffer string = new StringBuffer();
            cindex = readQuoted(chars, cindex, string);
            formedSQL.append('?');
            formedParams.add(string.toString());
          }
          break;
        case '?':
          /*
              '?' param
               */
          formedSQL.append('?');
          // params needs one entry for each '?' and '[' outside quotes; a shorter array fails with
          // ArrayIndexOutOfBoundsException.
          formedParams.add(params[paramIndex++]);
          cindex++;
          break;
        case '[': {
          /*
                [] Array
                 */
          Object subparams[] = (Object[]) params[paramIndex++];
          if (log.isTraceEnabled()) {
            log.trace("subparams " + subparams.length);
          }
          // 空の配列は「in (null)」として、どの行にも一致させない
          if (subparams.length == 0) formedSQL.append("null");
          for (int subIndex = 0; subIndex < subparams.length; subIndex++) {
            if (subIndex > 0) {
              formedSQL.append(",");
            }
            formedSQL.append('?');
            formedParams.add(subparams[subIndex]);
          }
          cindex++;
          break;
        }
        default:
          /*
                other char
                 */
          formedSQL.append(c);
          cindex++;
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("... " + formedSQL.toString());
    }

    PreparedStatement stmt;
    try {
      // call selects prepareCall, which callProcedure depends on when it casts the result to
      // CallableStatement.
      if (call) {
        stmt = conn.prepareCall(formedSQL.toString());
      } else {
        stmt = conn.prepareStatement(formedSQL.toString());
      }
    } catch (SQLException ex) {
      // On failure the rewritten SQL is logged with a ruler line under it, so a character position
      // reported by the driver can be matched to the text.
      System.err.println("formedSQL:" + formedSQL);
      log.error("Could not prepare statement", ex);
      log.error("SQL:" + formedSQL.toString());
      log.error("   :" + ruler(formedSQL.toString()));
      DbException.raise(this, ex);
      return null;
    }
    try {
      // Each parameter goes to the database with its zero-based index i, and the Database
      // implementation decides how the value is bound. If binding fails, the statement is closed
      // before the error is raised.
      for (int i = 0; i < formedParams.size(); i++) {
        Object object = formedParams.get(i);
        database.setParameter(stmt, i, object);
        if (log.isTraceEnabled()) {
          log.trace(i + ":" + (object));
        }
      }
      return stmt;
    } catch (SQLException ex) {
      try {
        stmt.close();
      } catch (SQLException ey) {
      }
      log.error("Could not set parameters to PreparedStatement", ex);
      DbException.raise(this, ex);
      return null;
    }
  }

  /**
   * パラメータルーラー
   */
  private String ruler(String s) {
    int count = s.length();
    StringBuilder buf = new StringBuilder(count);
    for (int i = 1; i <= count; i++) {
      if (i % 10 == 0) {
        int value = (i / 10) % 10;
        buf.append((char) ('0' + value));
      } else {
        buf.append('-');
      }
    }
    return buf.toString();
  }

  /**
   * Scans from the opening quote at start, appends the literal's content to string, and returns
   * the index just past the closing quote. Inside the literal, a doubled quote stands for one
   * quote character. A literal with no closing quote throws RuntimeException.
   */
  private int readQuoted(char[] chars, int start, StringBuffer string) {
    /*
         引用符を読み込む
         ここに到達する時点ではcharはquoteに一致する
         */
    if (log.isTraceEnabled()) {
      log.trace("quotedString " + new String(chars, start, chars.length - start));
    }
    char quote = chars[start];
    if (log.isTraceEnabled()) {
      log.trace("first quote " + quote);
    }
    for (int i = start + 1; i < chars.length;) {
      char c = chars[i++];
      if (log.isTraceEnabled()) {
        log.trace("check " + c);
      }
      /* クォート出現時 */
      if (c == quote) {
        if (log.isTraceEnabled()) {
          log.trace("quote appears");
        }
        /* その次もクォート？引用符のクォートを示す */
        if (i < chars.length && chars[i] == quote) {
          /* 1つ余計に読み飛ばし、quoteのみ差し込む */
          string.append(quote);
          i++;
        } else {
          /* 終了。次の文字位置を返す */
          return i;
        }
      } else if (c == '\\') /* バックスラッシュ出現 */ {
        // mysql互換のエスケープ文字列
        if (log.isTraceEnabled()) {
          log.trace("backslash");
        }
        // A backslash as the last character of the SQL throws.
        if (i >= chars.length) {
          throw new RuntimeException();
        }
        // A backslash followed by a single quote or another backslash always yields that second
        // character. Other escapes depend on the quote. In a single-quoted literal the backslash
        // is kept and the next character is read again by the loop, so backslash-n stays as two
        // characters. In a double-quoted literal, n, t, r, b, 0 and z become control characters,
        // and any other escaped character is kept without its backslash.
        switch (chars[i]) {
          case '\'':
            string.append('\'');
            i++;
            break;
          case '\\':
            string.append('\\');
            i++;
            break;
          default:
            /*
             * MySQLはエスケープで変換するが、ここでは変換が必要ない。
             */
            if (quote == '\'') {
              string.append('\\');
              break;
            }
            switch (chars[i]) {
              case 'n':
                string.append('\n');
                break;
              case 't':
                string.append('\t');
                break;
              case 'r':
                string.append('\r');
                break;
              case 'b':
                string.append('\b');
                break;
              case '0':
                string.append('\000');
                break;
              case 'z':
                string.append('\032');
                break;
              case '_':
                string.append('_');
                break;
              case '%':
                string.append('%');
                break;
              default:
                string.append(chars[i]);
                break;
            }
            i++;
        }
      } else /* その他その文字列 */ {
        if (log.isTraceEnabled()) {
          log.trace("other");
        }
        string.append(c);
      }
    }
    throw new RuntimeException(); // 'が無い
  }

  private boolean getAutoCommit() throws SQLException {
    return conn.getAutoCommit();
  }

  private void setAutoCommit(boolean v) throws SQLException {
    conn.setAutoCommit(v);
  }

  /**
   * Created from the connection's metadata on first request and reused afterwards.
   */
  private DbInfo metaData;

  public DbInfo getMetaData() {
    if (metaData != null) {
      return metaData;
    }
    try {
      return this.metaData = new DbInfo(this, conn.getMetaData());
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // NoReach
      return null;
    }
  }

  /*
	========================================================
	STORE
	========================================================
   */
  public <T extends Record2> T getRecord(Long id) {
    if (id == null) {
      return null;
    }
    int number = idMapper.getTableNumber(id);
    TableMapping mapping = TableMapping.getMappingByNumber(number);
    if (mapping == null) {
      return null;
    }
    Class clazz = mapping.recordClass;
    RecordStore<T> store = getStore(clazz);
    if (!(store instanceof Store)) {
      return null;
    }
    return (T) ((Store) store).getRecord(id);
  }

  /**
   * Stores belong to the session: the registry is asked for the instance bound to this session and
   * the given class.
   */
  public <S extends Record2, T extends RecordStore<? extends S>> T getStore(Class<? extends S> clazz) {
    return getStoreRegistry().getInstance(this, clazz);
  }

  private StoreRegistry storeRegistry;

  /**
   * Created lazily on first use; clearCache does nothing until then.
   */
  public StoreRegistry getStoreRegistry() {
    if (storeRegistry == null) {
      storeRegistry = new StoreRegistry();
    }
    return storeRegistry;
  }

  private void clearCache() {
    if (storeRegistry != null) {
      storeRegistry.clearCache();
    }
  }

  @Override
  public void attachRecord(Record2 rec) {
    assert (rec.store == null);

    @SuppressWarnings("unchecked")
    RecordStore<Record2> store = (RecordStore<Record2>) getStore(rec.getClass());
    rec.store = store;
  }

  @Override
  public <S extends Record2> S newRecord(Class<S> clazz) {
    RecordStore<S> store = getStore(clazz);
    return store.newRecord();
  }

  /*
	========================================================
	SAVEPOINT
	========================================================
   */
  private ArrayList<SavePoint> savePoints = new ArrayList<>();
  /**
   * Remembers the savepoint committed most recently, so that a following rollbackSavePoint on the
   * same object does nothing. setSavePoint and rollbackSavePoint reset it.
   */
  private SavePoint lastSavePoint;

  private boolean hasNoSavePoint() {
    if (savePoints.size() == 0) {
      return true;
    }
    return false;
  }

  private int savePointDepth() {
    return savePoints.size();
  }

  @Override
  public SavePoint setSavePoint() {
    try {
      SavePoint savePt = new SavePoint(this, conn.setSavepoint());
      savePt.getHolder().setTitle("SavePt-" + savePoints.size());
      if (traceLog.isTraceEnabled()) {
        traceLog.trace("setSavePt " + savePt.hashCode());
      }
      savePoints.add(savePt);
      lastSavePoint = null;
      return savePt;
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // noreach
      return null;
    }
  }

  /**
   * Savepoints must be closed innermost first, and the assert compares the popped one with the
   * argument. The JDBC savepoint is released, and its tracked changes are appended to the tracker
   * now on top, or to root, then cleared from the savepoint.
   */
  public void commitSavePoint(SavePoint savePt) {
    if (traceLog.isTraceEnabled()) {
      traceLog.trace("commitSavePt " + savePt.hashCode());
    }

    try {

      lastSavePoint = savePoints.remove(savePoints.size() - 1); // pop

      assert (savePt == lastSavePoint); // 順序が外れたのではOUT
      conn.releaseSavepoint(savePt.getSavepoint());
      /*
			小コミット
			最終SavePointのTransactionを親にマージする
			 */
      currentRoot().append(lastSavePoint.getHolder());
      lastSavePoint.getHolder().clear();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // noreach
    }
  }

  /**
   * Rolling back the savepoint that was just committed is ignored, so the commit stays in place.
   * Otherwise the top savepoint is popped and the database returns to it. Its tracker is dropped
   * without merging, so its recorded changes are discarded along with the database work.
   */
  public void rollbackSavePoint(SavePoint savePt) {
    if (traceLog.isTraceEnabled()) {
      traceLog.trace("rollbackSavePt " + savePt.hashCode());
    }
    if (savePt == lastSavePoint) {
      return;
    }
    lastSavePoint = null;

    try {
      SavePoint aSavePt = savePoints.remove(savePoints.size() - 1); // pop

      assert (savePt == aSavePt);     // 順序が外れたのではOUT

      conn.rollback(aSavePt.getSavepoint());
      clearCache();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // noreach
    }

  }

  /**
   * SavePointをすべてロールバックし、キャッシュをクリアする。
   */
  public void rollbackAllSavePoints() {
    try {
      while ((savePoints.size() > 0)) {
        SavePoint aSavePt = savePoints.remove(savePoints.size() - 1);
        conn.rollback(aSavePt.getSavepoint());
      }
      clearCache();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      //noreach
    }

  }

  /*
	========================================================
	レコード作成/更新/削除
	========================================================
   */
  @Override
  public void onInsert(Store store, Record rec) {
    if (!isStoreAllowed(rec)) {
      return;
    }
    currentRoot().recordInserted(rec);
  }

  @Override
  public void onUpdate(Store store, Record rec) {
    if (!isStoreAllowed(rec)) {
      return;
    }
    currentRoot().recordUpdated(rec);
  }

  @Override
  public void onDelete(Store store, Record rec) {
    if (!isStoreAllowed(rec)) {
      return;
    }
    currentRoot().recordDeleted(rec);
  }

  /**
   * レコードの各ステート変化を保存許可するか否か
   */
  private boolean isStoreAllowed(Record rec) {
    // While the database is connected, every change is recorded. When it is not, only records
    // whose table policy is NONE are recorded; SECONDARY_IS_CACHE and every other policy leave the
    // change untracked.
    if (isConnected()) {
      return true;
    }
    CacheMode cacheMode = rec.getMapping().getPolicy();

    switch (cacheMode) {
      case NONE:
        return true;        // ともにチェックなし
      case SECONDARY_IS_CACHE:
        return false;
      default:
        return false;
    }
  }

  /*
	========================================================
	nextGeneratorValue
	========================================================
   */
  public Long nextGeneratorValue() {
    try {
      // The database's dialect produces the next value through this session.
      return getDatabaseApi().getDialect().nextGeneratorValue(this);
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      // noreach
      return null;
    }
  }

  /*
	========================================================
	Session
	========================================================
   */
  /** 接続を持っているか */
  public boolean isActive() {
    // Turns false once the connection has been released by close or after an OutOfMemoryError.
    return conn != null;
  }

  public CommitMode getRecordStatus() {
    return getCommitMode();
  }

  public Database2 getMetadata() {
    return getDatabaseApi();
  }

  public SessionMode currentVersionState() {
    return getMode();
  }

  public SessionListener getSessionManager() {
    return getListener();
  }

  public SessionErr purge(Class<? extends Record2> clazz) {
    return lockTable(clazz);
  }

  /** SQLを実行する */
  public SessionErr execute(String sql, Object... params) {
    // The update count is discarded and null returned, so failures surface only as the exception
    // raised by executeUpdate.
    executeUpdate(sql, params);
    return null;
  }

  public boolean isInTransaction() {
    return database.isInTransaction();
  }

  public QueryResult queryResult(String sql, Object... params) {
    return executeQuery(sql, params);
  }

  public <T> T queryOne(String sql, Object... params) {
    return queryObject(sql, params);
  }

  public <T> Cursor2<T> createQuery(Class<T> rootContentClazz, String sql) {
    return queryBean(rootContentClazz, sql);
  }

  public <T> Cursor2<T> createQuery(Class<T> rootContentClazz, String sql, Object... params) {
    return queryBean(rootContentClazz, sql, params);
  }

  public SessionErr lockTable(ProgressInfo info) {
    return commit(info);
  }

  public SessionErr commit() {
    return commit(null);
  }

  public DbInfo getDbInfo() {
    return getMetaData();
  }

  public <T extends Record2> T getById(Long id) {
    return getRecord(id);
  }

  public <S extends Record2, T extends RecordStore<? extends S>> T getRelated(Class<? extends S> clazz) {
    return getStore(clazz);
  }

  public StoreRegistry getRecordTracker() {
    return getStoreRegistry();
  }

  public void saveRecord(Record2 record) {
    attachRecord(record);
  }

  /** キャッシュしたレコードを捨てる */
  public void flush() {
    clearCache();
  }

  /** 設定値のロックに使う */
  public PreferenceStore getPreferenceStore() {
    return preferenceStore;
  }

  private final PreferenceStore preferenceStore = new PreferenceStore();
}
