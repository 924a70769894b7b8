/*
 * Holds a session's DatabaseMetaData and, on first request, builds a map of TableInfo objects for
 * every table that the metadata lists, keyed by trimmed lower-case name. Each TableInfo keeps a
 * reference back here and uses this session and metadata for its own lazy loads.
 */
package com.cm55.gs.orm;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * データベースに関する各種情報
 */
public class DbInfo {
  
  private static final Logger log = LoggerFactory.getLogger(DbInfo.class);
  
  protected DbSession session;
  
  protected DatabaseMetaData metaData;

  protected Map<String,TableInfo> tableInfos;
  
  public DbInfo(DbSession session, DatabaseMetaData mdata) {
    this.session = session;
    this.metaData = mdata;
  }

  public DatabaseMetaData getMetaData() {
    return metaData;
  }
  
  /**
   * テーブル名、カラム名を小文字に変換した上で、前後の空白文字を除去する。
   * @param name
   */
  public static final String normalizeName(String name) {
    // Lower-cases and then trims, so " Items " becomes "items".
    return name.toLowerCase().trim();
  }
  
  /**
   * テーブル情報Mapを得る。Mapのキーはテーブル名(小文字)
   */
  public Map<String, TableInfo> getTableInfos() {
    
    // Cached after the first complete build. The field is set only after every row is read, so a
    // failure leaves it null and the next call queries again.
    if (tableInfos != null) return tableInfos;
    final Map<String, TableInfo> map = new HashMap<String, TableInfo>();

    final ResultSet rs;
    try {
      // With the "%" pattern and null catalog, schema and types, every table of any type is
      // listed.
      rs = metaData.getTables(null, null, "%" ,null);
    } catch (SQLException ex) {
      DbException.raise(session, ex);
      return null;
    }
    
    final ResultRows rows = new ResultRows(session, rs);
    try {
      while (rows.next()) {
        final String tableName = rows.getString("table_name").trim().toLowerCase();
        TableInfo tableInfo = new TableInfo(this, tableName);
        map.put(tableInfo.tableName, tableInfo);
      }
    } finally {
      rows.close();
    }
    this.tableInfos = map;
    return map;
  }
  
  /**
   * テーブル情報を得る。見つからない場合は警告とともにnullを返す。
   * @param tableName テーブル名
   */
  public TableInfo getTableInfo(String tableName) {
    // Lower-casing matches the keys built in getTableInfos, so the lookup ignores case.
    tableName = tableName.toLowerCase();
    TableInfo tableInfo = getTableInfos().get(tableName);  
    if (tableInfo == null) log.warn("No tableInfo about " +tableName);
    return tableInfo;
  }
  
}
