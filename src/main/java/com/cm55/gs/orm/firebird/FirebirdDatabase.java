/*
 * Adapts the ORM's SQL layer to Firebird. openConnection loads the Firebird JDBC driver and opens
 * a connection using the user, password and encoding from the superclass. It applies any
 * per-isolation transaction parameters registered through setTransactionParams and returns the
 * connection with auto-commit off. translateError maps Firebird vendor error codes to
 * DbException.ErrorType categories. The static helpers need no instance: some call the Firebird
 * management classes directly, for the user check and database creation. The others run SQL
 * through a Session against the rdb$ system tables to find constraints and to replace foreign-key
 * constraints of mapped fields with plain indexes.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SqlAdapter;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Triple;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.impl.AbstractIscDbHandle;
import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.jdbc.AbstractConnection;
import org.firebirdsql.jdbc.FBDatabaseMetaData;
import org.firebirdsql.jdbc.FBSQLException;
import org.firebirdsql.jdbc.FirebirdConnection;
import org.firebirdsql.jdbc.FirebirdDatabaseMetaData;
import org.firebirdsql.management.FBManager;
import org.firebirdsql.management.FBUserManager;
import org.firebirdsql.management.UserManager;

/**
 * Firebird接続
 * 
 */
public abstract class FirebirdDatabase extends SqlAdapter {

  private static final Logger log = LoggerFactory.getLogger(FirebirdDatabase.class);

  private static final String driverClassName = "org.firebirdsql.jdbc.FBDriver";

  /**
   * Keyed by JDBC isolation level; each array is handed to
   * FirebirdConnection.setTransactionParameters on every connection opened afterwards, so a
   * registration affects only later openConnection calls, and registering the same level twice
   * keeps only the last array.
   */
  protected Map<Integer, int[]> transactionParams = new HashMap<Integer, int[]>();

  public void setTransactionParams(int isolationLevel, int[] params) {
    transactionParams.put(isolationLevel, params);
  }

  @Override
  public Connection openConnection() throws SQLException {

    try {
      // Loading the driver class by name lets it register with DriverManager; a missing class is
      // rethrown as an SQLException carrying the original as its cause, so callers handle a single
      // exception type.
      Class.forName(driverClassName);
    } catch (ClassNotFoundException ex) {
      SQLException sqlEx = new SQLException(driverClassName + " not found");
      sqlEx.initCause(ex);
      throw sqlEx;
    }

    // userName, password, encoding and transactionIsolation are inherited state and must be set
    // before this call; Properties rejects a null value with a NullPointerException.
    Properties props = new Properties();
    props.setProperty("user", userName);
    props.setProperty("password", password);
    props.setProperty("lc_ctype", encoding);
    props.setProperty("charset", encoding);
    // For example host "localhost" and path "/data/db.fdb" give
    // "jdbc:firebirdsql:localhost:/data/db.fdb".
    String connStr = "jdbc:firebirdsql:" + getHost() + ":" + getPath();
    if (log.isTraceEnabled())
      log.trace("connStr:" + connStr + ", props:" + props);
    Connection conn = DriverManager.getConnection(connStr, props);

    // The cast assumes DriverManager resolved the URL to the Firebird driver; any other Connection
    // class would fail here with ClassCastException.
    FirebirdConnection fbconn = (FirebirdConnection) conn;
    for (Map.Entry<Integer, int[]> e : transactionParams.entrySet()) {
      fbconn.setTransactionParameters(e.getKey(), e.getValue());
    }

    // Auto-commit is turned off so statements stay in an open transaction until the session
    // commits or rolls back.
    conn.setAutoCommit(false);
    conn.setTransactionIsolation(transactionIsolation);

    return conn;
  }

  /**
   * エラーを変換する。
   */
  @Override
  public DbException.ErrorType translateError(SQLException ex) {
    if (log.isTraceEnabled())
      log.trace("getExceptionType " + ex);
    // Only Firebird driver exceptions carry codes this method understands; any other SQLException
    // yields UNKNOWN.
    if (!(ex instanceof FBSQLException))
      return DbException.ErrorType.UNKNOWN;
    FBSQLException fbex = (FBSQLException) ex;
    int errorCode = fbex.getErrorCode();
    if (log.isTraceEnabled())
      log.trace("errorCode " + errorCode);
    // Starts as UNKNOWN so codes not listed fall through the switch unchanged; several codes can
    // share a category, e.g. isc_no_dup and isc_unique_key_violation both give DUPLICATED.
    DbException.ErrorType type = DbException.ErrorType.UNKNOWN;
    // Firebirdのエラーコード
    switch (errorCode) {
    case ISCConstants.isc_bad_db_format:
    case ISCConstants.isc_io_error:
      type = DbException.ErrorType.IOERROR;
      break;
    case ISCConstants.isc_deadlock:
    case ISCConstants.isc_lock_conflict:
      type = DbException.ErrorType.LOCK;
      break;
    case ISCConstants.isc_not_valid:
      type = DbException.ErrorType.NOTVALID;
      break;
    case ISCConstants.isc_no_dup:
    case ISCConstants.isc_unique_key_violation:
      type = DbException.ErrorType.DUPLICATED;
      break;
    case ISCConstants.isc_foreign_key:
      type = DbException.ErrorType.INTEG;
      break;
    case ISCConstants.isc_login:
      type = DbException.ErrorType.LOGINFAILED;
      break;
    }
    if (log.isTraceEnabled())
      log.trace("type ... " + type);
    return type;
  }

  /**
   * firebirdのuser,passwordとして有効であるか判定する
   */
  public static boolean isValidUser(String user, String pass) {
    try {
      // Validity is tested by listing users on the local server with the given credentials: a
      // non-null list counts as valid, and any exception thrown while building the manager or
      // querying returns false. The configured host is not used here.
      UserManager manager = new FBUserManager(GDSType.getType("PURE_JAVA"));
      manager.setHost("localhost");
      manager.setUser(user);
      manager.setPassword(pass);
      if (manager.getUsers() != null)
        return true;
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * サーバーバージョン文字列を得る。
   */
  public static String getServerVersion(Session session) {
    try {
      // Assumes the session is a DbSession whose connection is a Firebird AbstractConnection; any
      // failure, including these casts, comes back as a string starting with "ERROR:" instead of
      // an exception.
      AbstractConnection conn = (AbstractConnection) (((DbSession) session).getConnection());
      AbstractIscDbHandle handle = (AbstractIscDbHandle) conn.getIscDBHandle();
      FirebirdDatabaseMetaData md = new FBDatabaseMetaData(conn);
      // The result has the form "ODS-Ver:<major>.<minor>, Firebird-Ver:<major>.<minor>": the
      // on-disk structure version from the database handle, then the server version from the
      // metadata.
      return "ODS-Ver:" + handle.getODSMajorVersion() + "." + handle.getODSMinorVersion() + ", "
            + "Firebird-Ver:" + md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion();
    } catch (Exception ex) {
      return "ERROR:" + ex.getMessage();
    }
  }

  /**
   * データベースを作成する
   */
  public static void createDatabase(String host, String path, String user, String pass)
        throws Exception {
    // Starts a management client for host on a fixed port, then creates the database at the
    // server-side path with user and pass as credentials; any failure propagates to the caller.
    FBManager fbManager = new FBManager();
    fbManager.setServer(host);
    fbManager.setPort(3050);
    fbManager.start();
    try {
      fbManager.createDatabase(path, user, pass);
    } finally {
      fbManager.stop();
    }
  }

  /**
   * キャラクタセットを設定する
   */
  public static void setCharacterSet(Session session, String charSet) {
    // Writes the character set into the single-row rdb$database table; embedded single quotes are
    // doubled so the value stays inside the SQL literal, and a null charSet becomes the text
    // "null".
    session.executeUpdate("UPDATE rdb$database SET rdb$character_set_name='"
          + String.valueOf(charSet).replace("'", "''") + "'");
  }

  /**
   * 指定テーブル、指定フィールドの制約名を得る
   */
  public static String getConstraintName(Session session, String table, String field) {
    // Firebird stores unquoted identifiers upper-cased in its system tables, so the names are
    // upper-cased to match rdb$relation_name and rdb$field_name.
    table = table.toUpperCase();
    field = field.toUpperCase();

    // Joins each constraint of the table to the segments of its backing index so the constraint
    // whose index covers field is selected.
    return (String) session.queryObject("select C.rdb$constraint_name"
          + " from rdb$relation_constraints  C"
          + " left outer join rdb$index_segments I on I.rdb$index_name=C.rdb$index_name"
          + " where C.rdb$relation_name=? and I.rdb$field_name=?", table, field);
  }

  /**
   * 指定されたinteg（制約名）が適用されているフィールドを得る。
   */
  public static Triple.StringTriple[] getReferencingFields(Session session, String integ) {
    integ = integ.toUpperCase();

    ArrayList<Triple.StringTriple> list = new ArrayList<Triple.StringTriple>();
    // Selects the constraints whose rdb$const_name_uq is integ, i.e. those referring to it, and
    // returns each one's name, table and indexed field, all lower-cased.
    QueryResult qr = session.queryResult("select C.RDB$constraint_name,C.rdb$relation_name,I.rdb$field_name"
          + " from rdb$relation_constraints  C"
          + " left outer join rdb$index_segments I on I.rdb$index_name=C.rdb$index_name"
          + " left outer join rdb$ref_constraints R on R.rdb$constraint_name=c.rdb$constraint_name" + " where R.rdb$const_name_uq=?", integ);
    try {
      while (qr.next()) {
        String integName = qr.getString(0).toLowerCase();
        String tableName = qr.getString(1).toLowerCase();
        String fieldName = qr.getString(2).toLowerCase();
        list.add(new Triple.StringTriple(integName, tableName, fieldName));
        System.out.println(integName + "," + tableName + "," + fieldName);
      }
    } finally {
      // Closing in finally releases the result even when reading a row throws.
      qr.close();
    }
    return list.toArray(new Triple.StringTriple[0]);
  }

  /**
   * 指定されたテーブル名とフィールド名で制約名を得る。
   */
  public static String getForeignConstraint(Session session, String tableName, String fieldName) {
    System.out.println("getForeignRef " + tableName + "," + fieldName);
    tableName = tableName.toUpperCase();
    fieldName = fieldName.toUpperCase();

    // Uses the same constraint-to-index-field join as getConstraintName, but returns only the
    // first row's name, unchanged, or null when nothing matches.
    QueryResult qr = session
          .queryResult("select C.RDB$constraint_name"
                + " from rdb$relation_constraints  C"
                + " left outer join rdb$index_segments I on I.rdb$index_name=C.rdb$index_name"
                + " left outer join rdb$ref_constraints R on R.rdb$constraint_name=c.rdb$constraint_name"
                + " where C.rdb$relation_name=? and I.rdb$field_name=?"
                + " and C.rdb$constraint_type='FOREIGN KEY'", tableName, fieldName);
    try {
      if (!qr.next())
        return null;
      return qr.getString(0);
    } finally {
      qr.close();
    }
  }

  /**
   * 外部キーの制約をインデックスに変換する。
   */
  public static void convertConstraintsToIndexes(final Session session) {
    // For each mapped field that has dependencies, drops the constraint found on it and creates an
    // index named F<tableNumber>$<column> instead; e.g. table number 12 and column CUSTOMER_ID
    // give index F12$CUSTOMER_ID. Fields without dependencies or without a constraint are skipped.
    for (TableMapping mapping : TableMapping.getAllMappings()) {
      for (TableMapping.FieldMapping dbField : mapping.getFields()) {
        if (dbField.getDependsOn().size() == 0)
          continue;
        String tableName = mapping.getTableName();
        int tableNumber = mapping.getTableNumber();
        String fieldName = dbField.getColumnName();
        String integ = getForeignConstraint(session, tableName, fieldName);
        if (integ == null)
          continue;
        // Names read from the rdb$ CHAR columns come back padded with trailing blanks, so they are
        // trimmed before being put into the DROP CONSTRAINT statement.
        integ = integ.trim();
        System.out.println(tableName + "," + fieldName + "=" + integ);
        // The constraint is dropped before the replacement index is created on the same column.
        session.executeUpdate("alter table " + tableName + " drop constraint " + integ);
        session.executeUpdate("create index F" + tableNumber + "$" + fieldName + " on " + tableName + "(" + fieldName + ")");
      }
    }
  }
}
