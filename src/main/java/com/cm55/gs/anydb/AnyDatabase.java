/*
 * Describes one JDBC database to browse and query: its title, connection URL, per-table memos and
 * a list of saved SQL statements, all persisted through serialization. activate() must run first,
 * because it fills the transient table array from the driver's metadata, and Table2 then loads its
 * columns lazily on first use. query() runs arbitrary SQL and streams the column layout and then
 * the rows to a ResultHandler. Every operation opens its own connection with an empty user and
 * password, turns auto-commit off and rolls back before closing, so nothing is ever committed. The
 * static AList cache holds the saved databases, loaded through SettingsStore.
 */
package com.cm55.gs.anydb;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任意のデータベースを表す。
 */
@Persistent
public class AnyDatabase implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(AnyDatabase.class);

  /** タイトル */
  private String title = "(無題)";

  /**
   * Used for every DriverManager connection made by activate, Table2.loadColumns and query.
   */
  private String url = "jdbc:odbc:DSN_NAME";

  private String driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";

  /**
   * Keyed by table name and saved with the database, so memos survive while the transient table
   * list is rebuilt on each activate.
   */
  private Map<String, String> tableMemo = new HashMap<String, String>();

  private SqlList sqlList = new SqlList();

  /**
   * Not serialized and null until activate() runs, so getTableCount and getTable need activate to
   * have been called first.
   */
  private transient Table2[] tables;

  public void activate() throws Exception {
    // データベースからテーブルのリストを取得する。
    Connection con = DriverManager.getConnection(url, "", "");
    try {
    // Auto-commit is off and the connection is rolled back before close, so reading metadata never
    // commits anything.
    con.setAutoCommit(false);
    DatabaseMetaData meta = con.getMetaData();
    // テーブルリスト
    List<Table2> nameList = new ArrayList<Table2>();

    // All-null arguments mean no catalog, schema, name or type filter, so every object the driver
    // reports as a table is listed.
    ResultSet rs = meta.getTables(null, null, null, null);
    while (rs.next()) {
      String tableName = rs.getString("TABLE_NAME");
      nameList.add(new Table2(tableName));
    }

    tables = nameList.toArray(new Table2[0]);
    // Sorts by Table2.compareTo, that is, case-sensitive String order of the names, so getTable(i)
    // follows that order.
    Arrays.sort(tables);
    } finally {
      try {
        con.rollback();
      } finally {
        con.close();
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public String getDriverClass() {
    return driverClass;
  }

  public String getURL() {
    return url;
  }

  public void setTitle(String value) {
    this.title = value;
  }

  public void setDriverClass(String value) {
    this.driverClass = value;
  }

  public void setURL(String value) {
    this.url = value;
  }

  public int getTableCount() {
    // Throws NullPointerException until activate() has filled the array.
    return tables.length;
  }

  public Table2 getTable(int index) {
    return tables[index];
  }

  public SqlList getSqlList() {
    return sqlList;
  }

  /**
   * テーブル
   */
  public class Table2 implements Comparable<Table2> {

    /** テーブル名 */
    private String name;

    /** カラムリスト */
    private Column[] columns;

    private Table2(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * テーブルのメモを取得する
     */
    public String getMemo() {
      // The map is recreated when null so lookups never fail; the result is null when the table
      // has no memo.
      if (tableMemo == null)
        tableMemo = new HashMap<String, String>();
      return tableMemo.get(name);
    }

    /**
     * テーブルのメモをセットする
     */
    public void setMemo(String value) {
      // Blank input becomes null, which removes the entry instead of storing empty text.
      value = StringUtil.blankToNull(value);

      if (tableMemo == null)
        tableMemo = new HashMap<String, String>();
      if (value == null)
        tableMemo.remove(name);
      else
        tableMemo.put(name, value);
    }

    /**
     * @return カラム数を取得する
     *         Throws Exception
     */
    public int getColumnCount() throws Exception {
      // カラムリストのロードを行う
      loadColumns();
      // Columns are read from the database only on the first call; later calls reuse the cached
      // array.
      return columns.length;
    }

    /**
     * @return 指定カラムを取得する
     */
    public Column getColumn(int index) {
      // Relies on getColumnCount() having loaded the columns first; before that the array is null.
      return columns[index];
    }

    private void loadColumns() throws Exception {
      // Cached after the first load, so column changes in the database are not seen until a new
      // Table2 is built by activate.
      if (columns != null)
        return;
      Connection con = DriverManager.getConnection(url, "", "");
      try {
      con.setAutoCommit(false);
      DatabaseMetaData meta = con.getMetaData();
      // 指定テーブルカラムリスト
      ResultSet rs = meta.getColumns(null, null, name, "%");
      List<Column> slotList = new ArrayList<Column>();
      while (rs.next())
        slotList.add(new Column(rs));
      rs.close();
      columns = slotList.toArray(new Column[0]);
      } finally {
        try {
          con.rollback();
        } finally {
          con.close();
        }
      }
    }

    @Override
    public int compareTo(Table2 that) {
      return name.compareTo(that.name);
    }

    @Override
    public String toString() {
      return name;
    }

  }

  /**
   * データベースカラムを表す。
   */
  public static class Column {

    private final String name;

    private final int dataType;

    private final String typeName;

    private final int size;

    private final String remarks;

    /** java.sql.DatabaseMetaData の columnNoNulls, columnNullable, columnNullableUnknown のいずれか */
    private final int nullable;

    /**
     * Reads positions 4 to 7 of the JDBC getColumns row layout: column name, java.sql.Types code,
     * type name and column size.
     */
    private Column(ResultSet rs) throws SQLException {
      this.name = rs.getString(4);
      this.dataType = rs.getInt(5);
      this.typeName = rs.getString(6);
      this.size = rs.getInt(7);
      this.remarks = rs.getString(12);
      this.nullable = rs.getInt(11);
    }

    /**
     * Used for query results, where the metadata gives no size or remarks, so size is always 0 and
     * remarks empty; the column index is 1-based.
     */
    private Column(ResultSetMetaData meta, int column) throws SQLException {
      this.name = meta.getColumnName(column);
      this.dataType = meta.getColumnType(column);
      this.typeName = meta.getColumnTypeName(column);
      this.size = 0;
      this.remarks = "";
      this.nullable = meta.isNullable(column);
    }

    public String getName() {
      return name;
    }

    public String typeName() {
      return typeName;
    }

    public int getSize() {
      return size;
    }

    public String getRemarks() {
      return remarks;
    }

    /** NULL可ならYES、不可ならNO、不明なら空 */
    public String getNullableText() {
      if (nullable == DatabaseMetaData.columnNullable) return "YES";
      if (nullable == DatabaseMetaData.columnNoNulls) return "NO";
      return "";
    }

    /**
     * BIT counts as numeric here; every other type code, including character, date and binary
     * types, gives false.
     */
    public boolean isNumeric() {
      switch (dataType) {
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.BIT:
      case Types.DECIMAL:
      case Types.DOUBLE:
      case Types.FLOAT:
      case Types.INTEGER:
      case Types.REAL:
      case Types.SMALLINT:
      case Types.TINYINT:
        return true;
      default:
        return false;
      }
    }

    @Override
    public String toString() {
      // For example, a column ID of type INTEGER and size 10 prints as "ID, INTEGER, 10".
      return this.name + ", " + this.typeName + ", " + this.size;
    }

  }

  /**
   * SQLリスト
   */
  @Persistent
  public static class SqlList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps insertion order, which getTitles and toText follow.
     */
    private List<Sql> list;

    public SqlList() {
      this.list = new ArrayList<Sql>();
    }

    public int count() {
      return list.size();
    }

    public Sql get(int index) {
      return list.get(index);
    }

    public void add(Sql sql) {
      list.add(sql);
    }

    public boolean remove(Sql sql) {
      return list.remove(sql);
    }

    public String[] getTitles() {
      return new Converter<Sql, String>(String.class) {
        @Override
        public String convert(Sql sql) {
          return sql.title;
        }
      }.convertArray(list);
    }

    /**
     * Each entry is written as its title at the left margin, followed by every SQL line indented
     * by two spaces; for example, title "A" with SQL "select 1" becomes "A\n  select 1\n".
     */
    public String toText() {
      StringBuilder buf = new StringBuilder();
      for (Sql sql : list) {
        buf.append(sql.title + "\n");
        for (String s : StringUtil.splitLines(sql.sqlStr, false)) {
          buf.append("  " + s + "\n");
        }
      }
      return buf.toString();
    }

    /**
     * Parses the toText format and replaces the whole list. A non-empty line not starting with a
     * space begins a new entry, and every other line is trimmed and added to the current SQL.
     * Lines before the first title are dropped, and input with no title leaves the list empty.
     */
    public void fromText(String value) {
      List<String> valueList = new ArrayList<String>(Arrays.asList(StringUtil.splitLines(value, false)));
      list = new ArrayList<Sql>();
      String title = null;
      while (valueList.size() > 0) {
        String s = valueList.remove(0);
        if (s.length() > 0 && s.charAt(0) != ' ') {
          title = s;
          break;
        }
      }
      if (title == null)
        return;

      StringBuilder sqlBuf = new StringBuilder();
      while (valueList.size() > 0) {
        String s = valueList.remove(0);

        if (s.length() > 0 && s.charAt(0) != ' ') {
          list.add(new Sql(title, sqlBuf.toString()));
          title = s;
          sqlBuf = new StringBuilder();
          continue;
        }
        // Trimming removes the two-space indent but also any deeper indentation inside the SQL;
        // empty lines are kept as a bare newline.
        sqlBuf.append(s.trim() + "\n");
      }

      // The last entry is added after the loop, even when its SQL text is empty.
      list.add(new Sql(title, sqlBuf.toString()));
    }

  }

  /**
   * Sql文
   */
  @Persistent
  public static class Sql implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title = "";
    private String sqlStr = "";

    public Sql() {

    }

    public Sql(String title, String sql) {
      this.title = title;
      this.sqlStr = sql;
    }

    public void setTitle(String value) {
      // Only this setter trims; the two-argument constructor stores the title as given.
      this.title = StringUtil.trim(value);
    }

    public String getTitle() {
      return title;
    }

    public void setSqlStr(String value) {
      this.sqlStr = value;
    }

    public String getSqlStr() {
      return sqlStr;
    }

  }

  /**
   * query() calls onColumns exactly once, before any addRow call.
   */
  public static interface ResultHandler {
    /**
     * カラムが取得できたときの処理
     * 
     * @param slots
     */
    public void onColumns(Column[] slots);

    /**
     * 行が取得できたときの処理
     * 
     * @param values
     */
    public void addRow(Object[] values);
  }

  /**
   * クエリを実行する
   * 
   * @param sql
   * @param limit
   * @param accepter
   * @throws Exception
   */
  public void query(String sql, int limit, ResultHandler accepter) throws Exception {
    // 接続等の変数宣言
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      // A new connection is opened for each query and is closed in the finally block.
      con = DriverManager.getConnection(url, "", "");
      con.setAutoCommit(false);

      // ステートメント
      stmt = con.createStatement();
      // クエリ実行
      rs = stmt.executeQuery(sql);

      // The column descriptions are built and handed to the handler before the first row is read.
      ResultSetMetaData meta = rs.getMetaData();
      int colCount = meta.getColumnCount();
      Column[] slots = new Column[colCount];
      for (int i = 0; i < colCount; i++) {
        slots[i] = new Column(meta, i + 1);
      }
      // カラム情報は一旦収集
      accepter.onColumns(slots);

      // 行データを収集
      int rowCount = 0;
      while (rs.next()) {
        Object values[] = new Object[colCount];
        for (int col = 0; col < colCount; col++)
          values[col] = rs.getObject(col + 1);
        accepter.addRow(values);
        // 最大行を超えるなら終了
        rowCount++;
        // A limit of zero or less means no limit; with limit 100, addRow is called at most 100
        // times and the loop then stops.
        if (limit <= 0)
          continue;
        if (rowCount >= limit)
          break;
      }
    } finally {
      // 接続を切断する
      if (rs != null)
        try {
          // Each close has its own try block, so a failure closing one resource does not stop the
          // rest from being closed; these exceptions are discarded.
          rs.close();
        } catch (Exception e) {
        }
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
      if (con != null)
        try {
          // With auto-commit off, this rollback discards anything the executed SQL changed, so
          // query never commits.
          con.rollback();
        } catch (Exception e) {
        }
      if (con != null)
        try {
          con.close();
        } catch (Exception e) {
        }
    }
  }

  /**
   * クエリ結果を収集する場合に使用
   */
  public static class ResultCollector implements ResultHandler {
    /**
     * Holds the whole result in memory; columns stays null until onColumns is called.
     */
    public Column[] columns;
    public List<Object[]> rows = new ArrayList<Object[]>();

    @Override
    public void onColumns(Column[] slots) {
      columns = slots;
    }

    @Override
    public void addRow(Object[] values) {
      rows.add(values);
    }
  }

  @Persistent
  public static class AList implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(AList.class);

    public List<AnyDatabase> list = new ArrayList<AnyDatabase>();

    public AList() {
    }

    public int count() {
      return list.size();
    }

    public AnyDatabase get(int index) {
      return list.get(index);
    }

    public void add(AnyDatabase newDB) {
      list.add(newDB);
    }

    public String[] getTitles() {
      return new Converter<AnyDatabase, String>(String.class) {
        @Override
        public String convert(AnyDatabase otherDB) {
          // Reads the title field directly, so the array follows list order.
          return otherDB.title;
        }
      }.convertArray(list);
    }

    public boolean remove(AnyDatabase anyDB) {
      return list.remove(anyDB);
    }

  }

  /**
   * Shared by every caller in the JVM: it is loaded on the first getCachedList call and then
   * reused, whatever session is passed later.
   */
  private static AList cachedList;

  public static AList getCachedList(Session session) {
    if (cachedList != null)
      return cachedList;
    // The loaded object is stored and returned in one step, so later calls skip SettingsStore.
    return cachedList = SettingsStore.getByClass(session, AList.class);
  }

  public static void saveCachedList(Session session) {
    try {
      // Writes whatever object is cached; a DbException is caught and ignored, so a failed save is
      // silent.
      SettingsStore.putObject(session, cachedList);
    } catch (DbException e) {

    }
  }

}
