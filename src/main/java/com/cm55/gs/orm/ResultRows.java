/*
 * QueryResult over an open JDBC ResultSet of a DbSession. Values are read through the session's
 * Database, which turns java.sql dates into the com.cm55.util types; column indexes are 0-based
 * and column names are matched without regard to case. close closes the result set and its
 * statement. Driver errors leave as DbException.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

public class ResultRows implements QueryResult {

  private final DbSession session;
  private final ResultSet rs;
  /**
   * Filled on the first call to getColumns and reused afterwards, so the driver's metadata is read
   * only once per result set.
   */
  private ColumnMeta[] columns;

  public ResultRows(DbSession session, ResultSet rs) {
    this.session = session;
    this.rs = rs;
  }

  /**
   * The shown raise overloads end in a throw on every branch, so this return is never reached; it
   * lets callers write "throw error(ex)" so the compiler sees the branch end.
   */
  private RuntimeException error(SQLException ex) {
    DbException.raise(session, ex);
    return new DbException(ex);
  }

  public ColumnMeta[] getColumns() {
    if (columns != null) return columns;
    try {
      ResultSetMetaData md = rs.getMetaData();
      ColumnMeta[] result = new ColumnMeta[md.getColumnCount()];
      for (int i = 0; i < result.length; i++) {
        // JDBC columns are 1-based, hence i + 1. The label is preferred so an alias given in the
        // SQL is used. The plain column name is the fallback when the label is null or empty.
        // Trimming lets padded names still match in getColumnIndex.
        String name = md.getColumnLabel(i + 1);
        if (name == null || name.length() == 0) name = md.getColumnName(i + 1);
        result[i] = new ColumnMeta(name.trim(), md.getColumnType(i + 1), md.getColumnTypeName(i + 1),
            md.getColumnClassName(i + 1));
      }
      // Assigned only after every column is read, so an SQLException part way leaves the cache
      // null and the next call tries again.
      return columns = result;
    } catch (SQLException ex) {
      throw error(ex);
    }
  }

  public int getColumnCount() {return getColumns().length;}
  public int getColumnType(int index) {return getColumns()[index].type;}
  public String getColumnTypeName(int index) {return getColumns()[index].typeName;}
  public String getColumnName(int index) {return getColumns()[index].name;}
  public String getColumnClassName(int index) {return getColumns()[index].className;}

  public String[] getColumnTypeNames() {
    String[] result = new String[getColumnCount()];
    for (int i = 0; i < result.length; i++) result[i] = getColumnTypeName(i);
    return result;
  }

  public String[] getColumnNames() {
    String[] result = new String[getColumnCount()];
    for (int i = 0; i < result.length; i++) result[i] = getColumnName(i);
    return result;
  }

  public String[] getColumnClassNames() {
    String[] result = new String[getColumnCount()];
    for (int i = 0; i < result.length; i++) result[i] = getColumnClassName(i);
    return result;
  }

  public Class<?> getColumnClass(int i) {
    try {
      // A class name the JVM can't load yields Object.class instead of an exception.
      return Class.forName(getColumnClassName(i));
    } catch (ClassNotFoundException e) {
      return Object.class;
    }
  }

  public Class<?>[] getColumnClasses() {
    Class<?>[] result = new Class<?>[getColumnCount()];
    for (int i = 0; i < result.length; i++) result[i] = getColumnClass(i);
    return result;
  }

  /** 名前の列番号、なければ-1 */
  public int getColumnIndex(String name) {
    // The first match wins. With two columns labelled "ID", for example from a join, the lower
    // index is returned.
    ColumnMeta[] cols = getColumns();
    for (int i = 0; i < cols.length; i++)
      if (cols[i].name.equalsIgnoreCase(name)) return i;
    return -1;
  }

  public boolean next() {
    try {
      // Values are read from the current row, so next must have returned true before any getObject
      // call.
      return rs.next();
    } catch (SQLException ex) {
      throw error(ex);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T getObject(int columnIndex) {
    // The column's JDBC type from the cached metadata is passed along so the database can choose
    // the conversion, such as java.sql dates to the com.cm55.util types.
    return (T) session.getDatabase().getValue(rs, columnIndex, getColumnType(columnIndex));
  }

  public Object getObject(String columnName) {
    int index = getColumnIndex(columnName);
    // An unknown name throws instead of returning null, so a null from the getters by name always
    // means an SQL NULL value.
    if (index < 0) throw new IllegalArgumentException("No column named:" + columnName);
    return getObject(index);
  }

  public String getString(String columnName) {
    Object o = getObject(columnName);
    return o == null ? null : o.toString();
  }

  public String getString(int i) {
    Object o = getObject(i);
    return o == null ? null : o.toString();
  }

  /**
   * A column whose value is not a Number fails here with ClassCastException.
   */
  public Number getNumber(int i) {return (Number) getObject(i);}

  public long getLong(int i) {
    Number n = getNumber(i);
    // SQL NULL reads as 0, so use getNumber where NULL and zero must differ. The narrowing getters
    // wrap silently: for example, getInt on 3000000000 gives a negative int.
    return n == null ? 0 : n.longValue();
  }

  public int getInt(int i) {
    Number n = getNumber(i);
    return n == null ? 0 : n.intValue();
  }

  public short getShort(int i) {
    Number n = getNumber(i);
    return n == null ? 0 : n.shortValue();
  }

  public double getDouble(int i) {
    Number n = getNumber(i);
    return n == null ? 0 : n.doubleValue();
  }

  public ETimestamp getTimestamp(int i) {return (ETimestamp) getObject(i);}
  public EDate getDate(int i) {return (EDate) getObject(i);}
  public ETime getTime(int i) {return (ETime) getObject(i);}

  public Object[] getRowArray() {
    Object[] row = new Object[getColumnCount()];
    for (int i = 0; i < row.length; i++) row[i] = getObject(i);
    return row;
  }

  public Iterable<String> getColumnNameIterable() {
    return Arrays.asList(getColumnNames());
  }

  public Iterable<Object> getObjectIterable() {
    // The row is copied into a new ArrayList, so the caller may change it freely.
    return new ArrayList<Object>(Arrays.asList(getRowArray()));
  }

  public void printColumns() {
    System.out.println(String.join(",", getColumnNames()));
  }

  public void printRows() {
    // Consumes the rest of the rows, so afterwards the cursor is past the end and next returns
    // false.
    while (next()) {
      StringBuilder buf = new StringBuilder();
      for (Object o : getRowArray()) {
        if (buf.length() > 0) buf.append(",");
        buf.append(o);
      }
      System.out.println(buf);
    }
  }

  public void close() {
    try {
      // The statement is taken before the result set is closed, because JDBC may fail getStatement
      // on a closed result set. JDBC also allows it to be null, hence the check.
      Statement stmt = rs.getStatement();
      rs.close();
      if (stmt != null) stmt.close();
    } catch (SQLException ex) {
      throw error(ex);
    }
  }
}
