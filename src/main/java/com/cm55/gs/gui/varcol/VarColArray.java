/*
 * Holds an ordered, named list of columns and an optional counting span, and serves row values for
 * record ids by having every column bulk-load its values. Loaded values sit in one soft-referenced
 * map from id to column to value, so memory pressure can drop it and the next read reloads. After
 * a load, the array registers clearCache as a listener on the store of every record class its
 * columns use, so changes there empty the cache. Adding or removing columns and changing the
 * session reset both the cache and the listeners.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * 名前と集計範囲を持つ{@link VarColumn}の列群。
 * 各列のデータはid毎にキャッシュされる。
 */
@Persistent
public final class VarColArray implements Serializable, Cloneable, List<VarColumn<?, ?>> {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(VarColArray.class);

  /**
   * 識別値。生成時刻から作られる。
   */
  protected final long identity = System.currentTimeMillis();

  protected String name = "(無題)";

  /**
   * 集計範囲
   */
  protected CountingSpan countingSpan;

  /**
   * 列群
   */
  protected List<VarColumn<?, ?>> columns = new ArrayList<>();

  /**
   * Maps each Long id to a map from column instance to value. The map is held softly, so the
   * garbage collector may clear it, and getData and loadCache then start over. It is transient, so
   * clones and deserialized copies start with no cache.
   */
  private transient SoftReference<?> dataCache;

  /**
   * Used for both listener registration and column loading; columns reach it through their owner
   * link, so it must be set before any data is read.
   */
  protected transient Session session;

  /**
   * データキャッシュのレコードに対してリスナを登録しているか。
   */
  private transient boolean listening;

  /**
   * コンストラクタ。
   */
  protected VarColArray() {}

  /**
   * コンストラクタ
   */
  public VarColArray(VarColumn<?, ?>[] columns) {
    // Each column is cloned first because add asserts that the column has no owner. The clone's
    // owner is null, and the caller's columns stay unattached.
    for (VarColumn<?, ?> c: columns) add((VarColumn<?, ?>) c.clone());
  }

  /**
   * 名前を得る。
   */
  public String getName() {
    return name;
  }

  /**
   * タイトルを得る。タイトルは、名前と集計範囲を表示用につなぎ合わせたものである。
   */
  public String getTitle() {
    var buf = new StringBuilder();
    buf.append(name);

    if (countingSpan == null) {
      buf.append("　[集計範囲指定無し]");
    } else {
      buf.append("　[" + countingSpan.getTitle() + "：" + countingSpan.getDisplayString() + "]");
    }
    return buf.toString();
  }

  /**
   * 名前を設定する。
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * カウンティングスパンを得る
   */
  public CountingSpan getCountingSpan() {
    return countingSpan;
  }

  /**
   * カウンティングスパンを設定する。
   */
  public void setCountingSpan(CountingSpan value) {
    this.countingSpan = value;
  }

  /**
   * {@link VarColumn}配列を得る。
   */
  public VarColumn<?, ?>[] getColumns() {
    return columns.toArray(new VarColumn<?, ?>[0]);
  }
  
  /**
   * 識別値を得る。
   */
  public long getIdentity() {
    return identity;
  }
  
  @Override
  public Iterator<VarColumn<?,?>> iterator() {
    return columns.iterator();
  }
  
  @Override
  public int size() {
    return columns.size();
  }

  /**
   * 指定列のカラムを得る。
   */
  @Override
  public VarColumn<?, ?> get(int col) {
    return columns.get(col);
  }

  /**
   * 末尾に追加する。
   */
  @Override
  public boolean add(VarColumn<?, ?> column) {
    // Always returns true. The insert goes through add(int, column), so ownership, cache clearing
    // and reset happen in one place.
    add(columns.size(), column);
    return true;
  }

  /**
   * 列を追加する。
   * 
   * @param col 挿入位置。最初は0
   */
  @Override
  public void add(int col, VarColumn<?, ?> column) {

    // A column belongs to one array at a time, since its owner link decides which session it loads
    // from.
    assert (column.owner == null);
    column.owner = this;

    columns.add(col, column);
    // Cached rows lack values for the new column, so the cache is dropped. Reset also unregisters
    // the listeners, and the next load registers them again, including the new column's record
    // classes.
    column.clearCache();
    reset();
  }

  /**
   * 指定の列の要素を削除し、削除された要素を返す。 存在しない場合、nullを返す。
   */
  @Override
  public VarColumn<?, ?> remove(int col) {
    // An out-of-range index returns null instead of throwing.
    if (col < 0 || col >= columns.size()) return null;
    reset();
    var removed = columns.remove(col);
    removed.owner = null;
    removed.clearCache();
    return removed;
  }

  @Override
  public VarColumn<?, ?> set(int col, VarColumn<?, ?> newColumn) {
    assert (newColumn.owner == null);

    // col must be a valid index. The old column is detached and returned, and the new one takes
    // its place after a reset.
    var old = columns.get(col);
    reset();
    old.owner = null;
    newColumn.owner = this;
    columns.set(col, newColumn);
    newColumn.clearCache();
    return old;
  }


  /**
   * 指定列をより左側(indexが小さい方)に移動する。
   * 
   * col 移動したい列(0ベース)。
   * 
   * @return 移動した結果の列。もともと先頭だったなどの理由で、移動しなかった場合、-1を返す。
   */
  public int moveLeft(int col) {

    // Example: with A,B,C, moveLeft(2) removes C and reinserts it at 1, giving A,C,B, and returns
    // 1. moveLeft(0) returns -1. The cache is keyed by column instance, not by position, so
    // reordering leaves it valid.
    if (col <= 0 || col >= columns.size()) return -1;

    // 左シフトのため
    var c = columns.remove(col);

    // 左へシフト
    col--;
    columns.add(col, c);

    // 結果として移動した列を戻す
    return col;
  }

  /**
   * 指定列をより右側(indexが大きい方)に移動する。
   * 
   * col 移動したい列(0ベース)。
   * 
   * @return 移動した結果の列。もともと最後だったなどの理由で、移動しなかった場合、-1を返す。
   */
  public int moveRight(int col) {

    // 最終列などの場合
    if (col < 0 || col >= columns.size() - 1) return -1;

    // 右シフトのため
    var c = columns.remove(col);

    // 右へシフト
    col++;
    // Example: with A,B,C, moveRight(0) gives B,A,C and returns 1. moveRight(2) has already
    // returned -1.
    columns.add(col, c);

    // 結果として移動した列を戻す
    return col;
  }

  public final Session getSession() {
    return session;
  }
  
  public final void setSession(Session session) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(getIdentity() + " setSession " + session);
    }
    if (this.session == session) return;
    // reset runs before the field changes, so the listeners are removed from the old session's
    // stores, where they were registered.
    reset();
    this.session = session;
  }
  
  private void reset() {
    clearCache();
    stopListening();
    
  }

  

  /**
   * 関連レコードのストアにリスナを登録し、イベント時にキャッシュをクリアさせる。
   */
  protected void startListening() {
    // The flag limits registration to once per listening period, however many loads follow.
    if (listening) return;
    listening = true;
    if (LOG.isTraceEnabled()) {
      LOG.trace("ensureListening");
    }

    // Record classes are gathered into a set so that a store shared by several columns gets one
    // listener.
    Set<Class<? extends Record>> set = new HashSet<>();
    for (VarColumn<?, ?> c: columns) {
      set.addAll(c.getRecordClasses());
    }
    for (Class<? extends Record> c: set) {
      @SuppressWarnings("unchecked")
      var recordClass = (Class<Record>) TableMapping.getMapping(c).getRecordClass();
      // The method is named by string, so clearCache must stay public, keep its name and keep
      // @EventHandler.
      session.getRelated(recordClass).addListener(Event2.class, this,  "clearCache");
    }
  }

  /**
   * 関連レコードのストアからリスナの登録を解除する。
   */
  private void stopListening() {
    if (!listening) return;
    listening = false;
    if (LOG.isTraceEnabled()) {
      LOG.trace("ensureNotListening");
    }

    Set<Class<? extends Record>> set = new HashSet<>();
    for (VarColumn<?, ?> c: columns) {
      set.addAll(c.getRecordClasses());
    }
    for (Class<? extends Record> c: set) {
      @SuppressWarnings("unchecked")
      var recordClass = (Class<Record>) TableMapping.getMapping(c).getRecordClass();
      session.getRelated(recordClass).removeListener(Event2.class, this);
    }
  }

  /**
   * idに対応する行のデータ配列を得る。
   */
  public <R extends Record, T> Object[] getRowData(Long id) {
    // A null id yields one null per column without loading. Otherwise each value passes through
    // the column's toExportValue.
    var result = new Object[columns.size()];
    if (id == null) return result;
    for (var col = 0; col < columns.size(); col++) {
      @SuppressWarnings("unchecked")
      var column = (VarColumn<R, T>) columns.get(col);
      result[col] = column.toExportValue(getData(id, col));
    }
    if (LOG.isTraceEnabled()) {
      var buf = new StringBuilder();
      for (Object data: result) {
        buf.append(data + ",");
      }
    }
    return result;
  }

  /**
   * 指定レコードIDの文字列表現を配列で得る。
   */
  public String[] getRowStrings(Long id) {

    // コンテントを得る
    var result = new String[columns.size()];
    // A miss on the first cell loads the whole row for every column, so the remaining cells come
    // from the cache.
    for (var i = 0; i < result.length; i++) {
      result[i] = getString(id, i);
    }
    return result;
  }

  public <R extends Record, T>  String formatValue(int col, T data) {
    @SuppressWarnings("unchecked")
    var column = (VarColumn<R, T>) columns.get(col);
    return column.valueToString(data);
  }
  
  /**
   * 指定の行と列に対するデータを得る。キャッシュされていなければロードする。
   */
  @SuppressWarnings("unchecked")
  private <R extends Record, T> T getData(Long id, int col) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("getData id:" + id + ", col:" + col);
    }

    var column = (VarColumn<R, T>) columns.get(col);

    // キャッシュされているか。
    Map<Long, Map<VarColumn<R, T>, T>> dataCache = null;
    if (this.dataCache != null) dataCache = (Map<Long, Map<VarColumn<R, T>, T>>) this.dataCache.get();
    T value = null;

    if (dataCache != null) {
      var columnToData = dataCache.get(id);
      if (columnToData != null) {
        // A value stored as null is treated the same as a missing entry and leads to a load.
        value = dataCache.get(id).get(column);
      }
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("cached? " + value);
    }

    // キャッシュされていなければ、ロードする
    if (value == null) {
      Set<Long> ids = new HashSet<>();
      ids.add(id);
      // Loading one id fills every column for that row, and loadCache returns the live map, so the
      // lookup sees the new values.
      dataCache = loadCache(ids);
      value = dataCache.get(id).get(column);
    }
    return value;
  }

  /**
   * 文字列表現を得る。
   */
  @SuppressWarnings("unchecked")
  public <R extends Record, T>  String getString(Long id, int col) {

    // カラムの数が少ない場合
    if (columns.size() <= col) return "???";

    var column = (VarColumn<R, T>) columns.get(col);
    // null becomes "" under the default valueToString, and newlines are then removed so the text
    // fits one cell.
    var value = column.valueToString(getData(id, col));
    return StringUtil.removeNewlines(value);
  }

  /**
   * 　指定のid群に対するデータをキャッシュする。
   */
  @SuppressWarnings("unchecked")
  private <R extends Record, T> Map<Long, Map<VarColumn<R, T>, T>> loadCache(Set<Long> ids) {

    Map<Long, Map<VarColumn<R, T>, T>> dataCache = null;
    // Reuses the map if the soft reference still holds it, otherwise starts a new one. Either way
    // it is rewrapped so that this.dataCache points at the map being filled.
    if (this.dataCache != null) dataCache = (Map<Long, Map<VarColumn<R, T>, T>>) this.dataCache.get();
    if (dataCache == null) dataCache = new HashMap<>();
    this.dataCache = new SoftReference<Map<?, ?>>(dataCache);

    // idのうちキャッシュ済みの分を除外する
    Set<Long> targetIds = new HashSet<>(ids);
    // An id with any cached entry is skipped, since each load fills every column for its ids.
    targetIds.removeAll(dataCache.keySet());

    if (targetIds.size() > 0) {
      // 各カラム毎に列を読み込む
      for (VarColumn<?, ?> source: columns) {
        var column = (VarColumn<R, T>) source;
        // Each column loads all target ids in one call. The null progress root makes loadValues
        // create its own.
        var idToColumnData = column.loadValues(null, targetIds);
        
        // 読み込んだ値を格納する
        for (Map.Entry<Long, T> e: idToColumnData.entrySet()) {
          Long id = e.getKey();
          Map<VarColumn<R, T>, T> columnToData = dataCache.get(id);
          if (columnToData == null) {
            columnToData = new HashMap<>();
            dataCache.put(id, columnToData);
          }
          columnToData.put(column, e.getValue());
        }
      }
    }

    // リスニング開始
    startListening();
    // Runs after every load, even one that fetched nothing; startListening returns at once if it
    // is already registered.
    return dataCache;
  }

  /**
   * データをプリロードする。
   */
  public void preload(Set<Long> ids) {
    loadCache(ids);
  }

  /**
   * キャッシュをクリアする。
   */
  @EventHandler
  public void clearCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("clearCache");
    }

    // Each column's clearCache is called as well; by default it does nothing.
    dataCache = null;
    for (var c: columns) {
      c.clearCache();
    }
  }

  /**
   * クローンを得る。シリアライズとデシリアライズによる複製である。
   */
  public Object clone() {
    // Copies by serializing: columns are deep-copied and identity keeps the original's value. The
    // transient session, cache and listening flag start empty.
    return ByteCodec.deserialize(ByteCodec.serialize(this));
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // owner is transient in VarColumn, so each deserialized column's link back to this array is
    // restored here.
    in.defaultReadObject();
    for (VarColumn<?, ?> c: columns) {
      if (c.owner == null) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("setting self to VarColumn " + c);
        }
        c.owner = this;
        c.clearCache();
      }
    }
  }

  @Override
  public boolean isEmpty() {
    return columns.isEmpty();
  }

  /**
   * Only size, isEmpty, get, add, set, remove by index and iterator work; the other List
   * operations throw UnsupportedOperationException.
   */
  @Override
  public boolean contains(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object[] toArray() {
    throw new UnsupportedOperationException();
  }

  @SuppressWarnings("hiding")
  @Override
  public <T> T[] toArray(T[] a) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends VarColumn<?, ?>> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(int index, Collection<? extends VarColumn<?, ?>> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int indexOf(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int lastIndexOf(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ListIterator<VarColumn<?, ?>> listIterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ListIterator<VarColumn<?, ?>> listIterator(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<VarColumn<?, ?>> subList(int fromIndex, int toIndex) {
    throw new UnsupportedOperationException();
  }

}
