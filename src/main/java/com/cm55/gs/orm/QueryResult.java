/*
 * Row-by-row view of a query result. next moves to the following row, the typed getters read the
 * current row by column name or by 0-based index, and close releases the result. Column metadata
 * is available as whole arrays, as single values and as ColumnMeta objects. RowCallback lets a
 * driver loop pass each row in turn to caller code, as BaseSession.queryAsync does.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * 
 * クエリ結果行のインターフェイス。
 *
 */
public interface QueryResult {
  
  public static class Marker {}
  
  /**
   * Called once per row with the same QueryResult already positioned on that row; values must be
   * read before returning, because the caller's loop then advances the same object.
   */
  public interface RowCallback {
    void onRow(QueryResult qr);
  }
  
  /** カラム数を取得するメソッド */
  int getColumnCount(); // 1ベース
  int getColumnType(int index); // 0ベース
  String[] getColumnTypeNames(); //1ベース
  String getColumnTypeName(int index); // 0ベース
  
  int getColumnIndex(String name);

  /*
   * カラムクラスの情報について
   * java.sql.ResultSetMetaData#getColumnClassName(int)
   * 実装しているJDBCドライバにより変化する場合があるため推奨されていない。
   * SQLの型からJavaの型へのマッピングは JDBC 仕様内の「 Type 変換テーブル」表に定義されている。
   */
  
  /**
   * カラム名配列を取得する。
   */
  String[] getColumnNames();
  String getColumnName(int columnIndex); //0ベース

  /** Object型で取得するメソッド */
  Object getObject(String columnName) throws SQLException;
  
  <T>T getObject(int columnIndex);

  /** String型で取得するメソッド */
  String getString(String columnName);
  

  /** 次の行に進むメソッド */
  boolean next();
  void printColumns();
  void printRows();
  
  /**
   * One ColumnMeta per column, bundling the name, type, type name and class name that the separate
   * getters return.
   */
  ColumnMeta[] getColumns();

  // Used by ObjectCursor<T>
  Object[] getRowArray();

  String[] getColumnClassNames();

  String getColumnClassName(int i);

  Class<?>[] getColumnClasses();

  Class<?> getColumnClass(int i);

  /**
   * Iterable views over the column names and the current row's values, for use in for-each loops.
   */
  Iterable<String> getColumnNameIterable();

  Iterable<Object> getObjectIterable();

  Number getNumber(int i);

  String getString(int i);

  long getLong(int i);

  int getInt(int i);

  short getShort(int i);

  double getDouble(int i);

  ETimestamp getTimestamp(int i);

  EDate getDate(int i);

  ETime getTime(int i);

  /**
   * Ends use of the result; callers in this code call it in finally blocks even after an
   * exception.
   */
  void close();


  /**
   * カラムのメタ情報。
   */
  public static class ColumnMeta implements Serializable {
    
    /** カラム名 */
    public final String name;
    
    /**
     * SQLの型
     * java.sql.Types – JDBC の型を識別する定数の型付き集合。
     */
    public final int type;
    
    /**
     * カラムの型名
     */
    public final String typeName;

    /**
     * カラムの格納されるクラス名
     * @see QueryResult#getColumnClassName(int)
     */
    public final String className;
    
    /**
     * Immutable value holder: all four fields are final and are set only here.
     */
    public ColumnMeta(String name, int type, String typeName, String className) {
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.className = className;
    }
  }

  
}
