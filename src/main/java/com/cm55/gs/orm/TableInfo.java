/*
 * Lazily loads and caches the column names and index names that the owning DbInfo's JDBC metadata
 * reports for one table. A load is kept once it completes. It creates the map first, wraps the metadata
 * result in ResultRows, and reads it row by row into the map. The rows are then closed in a
 * finally block. Names are trimmed and lower-cased, so every lookup must use lower-case keys.
 */
package com.cm55.gs.orm;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TableInfo {

  private static final Logger log = LoggerFactory.getLogger(TableInfo.class);

  /** データベースへの参照 */
  private DbInfo database;

  /** テーブル名 */
  public final String tableName;
  
  /** カラムMap */
  private Map<String, ColumnInfo> columns;

  /** インデックスMap */
  private Map<String, IndexInfo> indices;

  TableInfo(DbInfo dbInfo, String tableName) {
    this.database = dbInfo;
    this.tableName = tableName;
    if (log.isTraceEnabled()) log.trace("TableInfo created:" + tableName);
  }

  /**
   * カラム情報をロードする。
   */
  private void loadColumns() {
    // A non-null map means the load has already completed. The map is assigned only after every
    // row is read, so a query that fails leaves it null, and a later call tries again.
    if (columns != null) return;
    final Map<String, ColumnInfo> map = new HashMap<String, ColumnInfo>();
    final ResultSet rs;
    try {
      rs = database.metaData.getColumns(null, null, tableName, null);
    } catch (SQLException ex) {
      DbException.raise(database.session, ex);
      return;
    }
    final QueryResult result = new ResultRows(database.session, rs);
    try {
      while (result.next()) {
        final ColumnInfo info = new ColumnInfo(result);
        map.put(info.name, info);
      }
      columns = map;
    } finally {
      result.close();
    }
  }

  /**
   * カラム名一覧を得る
   */
  public Set<String> getColumnNames() {
    loadColumns();
    // Returns the key view of the cached map, not a copy.
    return columns.keySet();
  }

  /**
   * インデックス情報をロードする。
   */
  private void loadIndices() {
    if (indices != null) return;
    final Map<String, IndexInfo> map = new HashMap<String, IndexInfo>();
    final ResultSet rs;
    try {
      rs = database.metaData.getIndexInfo(null, null, tableName, false, false);
    } catch (SQLException ex) {
      DbException.raise(database.session, ex);
      return;
    }
    final QueryResult result = new ResultRows(database.session, rs);
    try {
      while (result.next()) {
        final IndexInfo indexInfo = new IndexInfo(result);
        // Indices whose names start with "rdb$" are left out of the map, so getIndexNames,
        // getIndices and getIndex never see them.
        if (indexInfo.indexName.startsWith("rdb$")) continue;
        // JDBC getIndexInfo returns one row per index column, so a two-column index arrives twice
        // under the same name and put keeps only the last row.
        map.put(indexInfo.indexName, indexInfo);
      }
      indices = map;
    } finally {
      result.close();
    }
  }

  /**
   * インデックス名一覧を得る
   */
  public Set<String> getIndexNames() {
    loadIndices();
    return indices.keySet();
  }

  /**
   * インデックスマップを得る
   */
  public Map<String, IndexInfo> getIndices() {
    loadIndices();
    // Returns the cached map itself, so a caller who changes it also changes what this TableInfo
    // reports afterwards.
    return indices;
  }

  public IndexInfo getIndex(String indexName) {
    // Returns null when no index has that name; the name must already be lower-case to match the
    // stored keys.
    return getIndices().get(indexName);
  }
  
  public String toString() {
    // Forces both loads so that the dump lists columns and indices even if neither was requested
    // before.
    loadColumns();
    loadIndices();
    final StringBuilder s = new StringBuilder();
    s.append("tableName:" + tableName +"\n");
    s.append(" column...\n");
    for (final ColumnInfo info: columns.values()) {
      s.append("  " +info+"\n");
    }
    s.append(" indices...\n");
    for (final IndexInfo info: indices.values()) {
      s.append("  " +info+"\n");
    }
    return s.toString();
  }

  /**
   * カラム情報。
   */
  public class ColumnInfo {

    /** カラム名 */
    public final String name;
    
    ColumnInfo(QueryResult result) {
      // Reads the "column_name" value of the current metadata row, with the same trim and
      // lower-casing used for table and index names.
      name = result.getString("column_name").trim().toLowerCase();
    }
    public String toString() {
      return "column:"+name;
    }
  }

  /**
   * インデックス情報
   */
  public class IndexInfo {

    /** インデックス名 */
    public final String indexName;

    IndexInfo(QueryResult result) {
      indexName = result.getString("index_name").trim().toLowerCase();
      if (log.isTraceEnabled()) log.trace("IndexInfo created:" + indexName);
    }
    public String toString() {
      return "index:"+indexName;
    }
  }


}
