/*
 * Binds a SchemaSet to an array of ColumnDef for table display. The constructor gives each column
 * its index and a back-reference to this model, which ColumnDef uses to read field values from the
 * public cache. loadCache must be called for a range of rows before columns format rows in it.
 */
package com.cm55.gs.orm.data;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 表用のデータを取得するためのモデル。
 *
 */
public class TradeGridModel {
  
  private static final Logger log = LoggerFactory.getLogger(TradeGridModel.class);
  
  /** レコード */
  protected SchemaSet recordList;
  
  /** カラム定義 */
  protected ColumnDef columns[];
  
  public DataCache cache;      
  
  public TradeGridModel(SchemaBase tab, ColumnDef columns[]) {
    // Uses the list field of the given SchemaBase.
    this(tab.list, columns);
  }
  
  public TradeGridModel(SchemaSet list, ColumnDef[]columns) {
    this.recordList = list;
    this.columns = columns;
    // 各columnに対してcolumnSetとindexを設定
    for (int i = 0; i < columns.length; i++) {
      ColumnDef column = columns[i];        
      // The column's index matches its position in this array.
      column.index = i;
      column.columnSet = this;
    }        
  }
  
  public SchemaSet getRecordList() {
    return recordList;
  }
  
  public ColumnDef[] getColumns() {
    return columns;
  }
  
  public ColumnDef getColumn(int col) {
    return columns[col];
  }
  
  public String[] getColumnNames() {
    String[] names = new String[columns.length];
    for (int i = 0; i < names.length; i++) names[i] = columns[i].name;
    return names;
  }
  
  public int getRowCount() {
    return recordList.getRowCount();
  }
  
  /**
   * 指定された範囲について、キャッシュをロードする
   */
  public void loadCache(int start, int count) {
    // Replaces any earlier cache, so only the last loaded range can be read by the columns.
    cache = recordList.createDataCache(start, count);
  }
  
  public void clearCache() {
    // Column field reads need a new loadCache after this.
    this.cache = null;
  }
  
}
