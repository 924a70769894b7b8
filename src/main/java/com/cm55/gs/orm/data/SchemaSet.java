/*
 * Holds the ordered ids of a result and a chain of Stage objects, each of which loads one kind of
 * data for a range of rows into a DataCache. The constructor initializes every stage with the
 * stages before it, so a later stage can read what an earlier one put into the same DataCache. Row
 * values are served from a softly referenced CachedRow array, filled on demand in chunks of up to
 * CHUNK_SIZE rows and dropped whenever the ids are replaced. Inherited EventBus dispatch announces
 * reloads and row inserts, updates and deletes to listeners.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * クエリ結果などを保持します。
 */
public class SchemaSet extends EventBus {
  
  private static final Logger log = LoggerFactory.getLogger(SchemaSet.class);
  
  protected Session session;
  
  /**
   * The position of a stage in this array is also its slot index in every CachedRow.values, so the
   * order must stay fixed after construction.
   */
  protected Stage[] exts;
  
  /** 全データのIDを保持する。これはRecord型のレコードのみです */
  private Long[] ids;
  
  /**
   * A soft reference lets the JVM discard the cached rows under memory pressure; getCachedRows
   * then starts again from an empty array sized to the ids.
   */
  protected SoftReference<CachedRow[]> rowCache;
  
  /**
   * Rows loaded on one cache miss in getValue; near the end fewer are loaded, e.g. with 100 ids a
   * miss at row 90 loads 10 rows.
   */
  private static final int CHUNK_SIZE = 40;
  
  public SchemaSet(Session session, Stage... exts) {
    this.session = session;
    this.exts = exts;
    
    ArrayList<Stage>  formers = new ArrayList<>();
    for (int i = 0; i < exts.length; i++) {
      Stage ext = exts[i];
      // Each stage gets a snapshot of only its predecessors and is added after its own init, e.g.
      // the third stage receives an array holding the first two.
      ext.init(this, formers.toArray(new Stage[0]));
      formers.add(ext);
    }
  }
  
  /**
   * 指定した位置のデータ要素を取得する。
   * @param index
   * @return
   */
  public Stage getExt(int index) {
    return exts[index];
  }
  
  /**
   * 関連するsessionを取得する。
   * @return
   */
  public Session getSession() {
    return session;
  }
  
  /**
   * Replacing the ids clears the row cache, because cached rows are indexed by position in the old
   * id array.
   */
  protected void setIds(Long[] ids) {
    this.ids = ids;
    clearCache();
  }
  
  /**
   * IDを取得
   * @return
   */
  public Long[] getIds() {
    return ids;
  }
  
  /**
   * 指定された位置のIDを返します。
   *
   * @param row
   * @return
   */
  public Long getId(int row) {
    return ids[row];
  }
  
  /**
   * ID数をリターンします。これは単に取得したレコードの数です。
   * @return
   */
  public int getRowCount() {
    return ids.length;
  }
  
  /**
   * 行を指定して、その型のレコードを取得する。
   * @param <S>
   * @param row
   * @param clazz
   * @return
   */
  public <S> S getRecord(int row, Class<S>clazz) {
    // Every stage is loaded for the row, not only the matching one, so stages that read earlier
    // stages' data find it in the cache.
    DataCache dataCache = createDataCache(row,1);
    
    for (Stage def: exts) {
      Table2 tableDef = (Table2)def;
      if (!tableDef.recordClass.equals(clazz)) continue;
      return dataCache.getValue(tableDef, row);
    }
    // If no stage has the requested record class, null is returned; the assertion only fires when
    // assertions are enabled.
    assert false;
    return null;
  }
  
  /**
   * キャッシュを作成する。
   * @param start
   * @param count
   * @return
   */
  public DataCache createDataCache(int start, int count) {
    int recordCount = getRowCount();
    assert start >= 0 && start < recordCount && count > 0 && start + count <= recordCount;
    
    // Stages run in array order so each one can read data its formers have already put.
    DataCache dataCache = new DataCache(start, count);
    for (Stage def:exts) {
      def.loadChunk(dataCache);
    }
    return dataCache;
  }
  
  public DataCache createAllDataCache() {
    // With no ids the count of 0 breaks the assertion in createDataCache.
    return createDataCache(0, getRowCount());
  }
  
  public void close() {
    
  }
  
  private void clearCache() {
    rowCache = null;
  }

  public void ensureAllRows() {
    // Reloads all rows in a single pass if any row is missing, otherwise does nothing.
    ensureRows(0,ids.length);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////
  //
  // レコード取得
  //
  
  /**
   * 指定された位置のレコードのコンテンツを取得します。
   */
  public <T>T getValue(int row, Stage ext) {
    
    if (log.isTraceEnabled()) log.trace("get " + row + "," + ext);      
    
    assert row >= 0 && row < ids.length;
    // The stage's slot is found by reference identity, not equals.
    int extIndex = 0;
    for (; extIndex < exts.length; extIndex++) {
      if (exts[extIndex] == ext) break;
    }
    assert extIndex < exts.length;
    
    CachedRow[] crs = getCachedRows();
    if (crs[row] != null) return (T)crs[row].values[extIndex];
    
    // On a miss the chunk starts at the requested row, e.g. row 10 of 25 ids loads rows 10 to 24,
    // and the array returned by ensureRows is read.
    crs = ensureRows(row, Math.min(ids.length - row, CHUNK_SIZE));
    return (T)crs[row].values[extIndex];
  }
  
  /**
   * 指定された範囲の行を補充する。既にあれば何もしない。
   * @param start
   * @param count
   */
  private CachedRow[] ensureRows(int start, int count) {
    if (log.isTraceEnabled()) log.trace("ensure " + start + "," + count);      
    
    assert start >= 0 && count > 0 && start + count <= ids.length;
    
    CachedRow[] crs = getCachedRows();
    // One missing row is enough to reload the whole range, overwriting rows already cached in it.
    for (int i = 0; i < count; i++) {
      if (crs[start + i] == null) {
        loadRows(start, count);
        break;
      }
    }
    
    return crs;
  }
  
  /**
   * キャッシュをリロードする。
   */
  private void loadRows(int start, int count) {
    if (log.isTraceEnabled()) log.trace("load " + start + "," + count);      
    assert start >= 0 && count > 0 && start + count <= ids.length;
    
    CachedRow[] crs = getCachedRows();
    for (int i = 0; i < count; i++) {
      crs[start + i] = new CachedRow();
    }
    
    // A separate DataCache is filled by all stages, then copied column by column into the cached
    // rows.
    DataCache dataCache = new DataCache(start, count);
    for (Stage def:exts) {
      def.loadChunk(dataCache);
    }
        
    for (int extIndex = 0; extIndex < exts.length; extIndex++) {
      if (log.isTraceEnabled()) log.trace("extIndex " + extIndex);
      Object[] column = dataCache.getData(exts[extIndex]);
      // A stage that put nothing leaves its slot null in every row of the chunk.
      if (column == null) continue;
      if (log.isTraceEnabled()) log.trace("column " + column.length);
      
      for (int i = 0; i < count; i++) {
        // Element i of each stage's array belongs to row start + i.
        crs[start + i].values[extIndex] = column[i];
      }
    }
  }
  
  protected CachedRow[] getCachedRows() {
    CachedRow[] crs = null;
    if (rowCache != null) crs= rowCache.get();
    if (crs != null) return crs;
    // Created lazily with one slot per id, so ids must be set before any row access.
    crs = new CachedRow[ids.length];
    rowCache = new SoftReference<CachedRow[]>(crs);
    return crs;
  }
  
  /**
   * キャッシュされた行
   *
   */
  public class CachedRow {
    private Object[]values;
    private CachedRow() {
      // The slot count equals the number of stages given to the enclosing SchemaSet.
      values = new Object[exts.length];
    }
    public <T> T get(int index) {
      return (T)values[index];
    }
  }
  
  /** リスト関連のイベント */
  public static class ListEvent {}
  
  /** リロードイベント */
  public static class ReloadedEvent extends ListEvent {}
  
  /** 行に関するイベント */
  public static class RowEvent extends ListEvent {
    /**
     * Position in the id array that the event refers to.
     */
    public int row;
    protected RowEvent(int row) {this.row = row;}
  }
  
  /** 挿入イベント */
  public static class InsertedEvent extends RowEvent {
    protected InsertedEvent(int row) {super(row);}
  }
  
  /** 削除イベント */
  public static class DeletedEvent extends RowEvent {
    protected DeletedEvent(int row) {super(row);}
  } 
  
  /** 更新イベント */
  public static class UpdatedEvent extends RowEvent {
    protected UpdatedEvent(int row) {super(row);}
  }
  
  
  ///////////////////////////////////////////////////////////////////////////////////////////
  //
  // イベント送信
  //
  
  protected void fireReloaded() {
    // The fire methods only dispatch; none of them changes ids or the row cache.
    if (log.isTraceEnabled()) log.trace("fireReloaded");
    dispatch(new ReloadedEvent());
  }
  
  protected void fireInserted(int row) {
    if (log.isTraceEnabled()) log.trace("fireInserted");
    dispatch(new InsertedEvent(row));
  }
  
  protected void fireUpdated(int row) {
    if (log.isTraceEnabled()) log.trace("fireUpdated");
    dispatch(new UpdatedEvent(row));
  }
  
  protected void fireDeleted(int row) {
    if (log.isTraceEnabled()) log.trace("fireDeleted");
    dispatch(new DeletedEvent(row));
  }
  
}
