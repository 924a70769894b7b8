/*
 * Buffers, for the rows start to start + count - 1, one value array per Stage. Stages store arrays
 * with putData; later stages and callers read them with getData or getValue, which maps an
 * absolute row number to an index within the range.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Record;

import java.util.HashMap;

/**
 * Stageのデータをcount個格納するデータベース
 *
 */
public class DataCache {
  
  /** データ開始行*/
  int start;
  
  /** データ要素数*/
  int count;
  
  /** データマップ */
  private HashMap<Stage, Object[]> dataMap = new HashMap<>();    
  
  @Override
  public String toString() {
    return "DataCache start:" + start +", count:" + count;
  }
  
  /**
   * 作成。
   * @param start
   * @param count
   */
  DataCache(int start, int count) {
    this.start = start;
    this.count = count;
  }

  /**
   * 操作を開始する行
   */
  public int getStart() {
    return start;
  }
  
  /**
   * 更新する行数
   */
  public int getCount() {
    return count;
  }
  
  /**
   * キャッシュにデータを登録する。
   * @param <T>
   * @param dataExt
   * @param data
   */
  public <T>void putData(Stage dataExt, T data[]) {
    // Every stored array must cover exactly count rows, with element i for row start + i.
    assert data.length == count;
    dataMap.put(dataExt, data);
  }
    
  /**
   * キャッシュにある値を取得する
   * @param <T>
   * @param dataExt
   * @return
   */
  public <T>T[] getData(Stage dataExt) {
    T[] data = (T[])dataMap.get(dataExt);
    // A null result means that stage has not put data into this cache.
    if (data == null) return null;
    assert data.length == count;
    return data;
  }
  
  /**
   * 指定テーブルの各レコードのIDを取得する
   * @param <T>
   * @param recordExt
   * @return
   */
  public <T extends Record>Long[] getIds(Table2<T> recordExt) {
    Record[] data = getData(recordExt);
    Long[] ids = new Long[data.length];
    // Expects every record in the array to be present.
    for (int i = 0; i < data.length; i++) ids[i] = data[i].f_id;
    return ids;
  }
  
  public <T>T getValue(Stage dataExt, int row) {
    Object[] data = getData(dataExt);
    if (data == null) return null;
    assert data.length == count;
    // Converts the absolute row to the array index, e.g. start 20 and row 23 read element 3; rows
    // outside the range are not checked.
    return (T)data[row - start];
  }
  
}
