/*
 * Keeps the records of one mapped table and adds an identity cache keyed by f_id on top of
 * RecordStore. It also tracks each record's state as NEWLY, EXISTING or DELETED. New records take
 * an id from the shared EntityRegistry and enter the cache at once. Reads go through
 * getCachedOrLoad or loadRecordsCached, which look in the cache first and then fall back to SQL in
 * batches of BATCH_SIZE ids. Writes (insert, update, delete) change the record state,
 * update the cache, notify the DbSession and dispatch events to listeners. The reference helpers
 * walk mapping.referredFrom and each referer's fields whose dependsOn contains this record class,
 * to count, find, replace or prune references.
 */
package com.cm55.gs.orm;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.orm.Record.EntityStateKind;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.SoftCache;
import com.cm55.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * レコードを保管するオブジェクト。
 */
public class Store<T extends Record>
  extends RecordStore<T> {

/**
 * Every trace call below is guarded by isTraceEnabled, so the message strings are only built when
 * tracing is on.
 */
private static final Logger log2
  = LoggerFactory.getLogger(Store.class);

  /**
   * Sets the largest number of ids placed in one "f_id in (...)" query in loadRecordsCached. For
   * example, 650 uncached ids are read as batches of 300, 300 and 50.
   */
  public static final int BATCH_SIZE = 300;

  /**
   * Static, so every Store shares one registry. nextId asks it for the next id by table
   * number.
   */
  private static final EntityRegistry idGenerator = InjectorHolder.get(EntityRegistry.class);

  public Store(Session session, TableMapping tableMapping) {
    super(session, tableMapping);
  }

  /**
   * Maps f_id to a record instance. addToCache keeps the first instance stored for an id, and
   * getCachedOrLoad stores its query result here even when that result is null.
   */
  protected SoftCache<Long, T> cache = new SoftCache<>();

  /** 新しいレコードを生成する。 このレコードは、新規であること、IDを持っていることが普通のレコードとの違い。 */
  @Override
  public T newRecord() {
    // The record is cached before it is ever inserted, so getRecord on the new id returns this
    // same unsaved instance. insert relies on the NEWLY state and the non-null id set here.
    T rec = super.newRecord();
    rec.setState(EntityStateKind.NEWLY);
    rec.f_id = nextId();
    addToCache(rec);
    return rec;
  }

  /**
   * Unlike newRecord, no id is assigned and the record is not cached. insert asserts a non-null
   * f_id, so a caller must set f_id before inserting.
   */
  public T newRecord2() {
    T rec = createRecord();
    rec.setState(EntityStateKind.NEWLY);
    return rec;
  }

  /** 既存のレコードを生成する。 */
  public T newExistingRecord() {
    // The record has no id and is not cached. Its EXISTING state makes save send it to
    // update rather than insert.
    T rec = createRecord();
    rec.setState(EntityStateKind.EXISTING);
    return rec;
  }

  /**
   * 次のテーブル内IDを生成する。
   */
  public Long nextId() {
    // The session's next generator value and this table's number are handed to the registry, and
    // the id it returns is used as is.
    long generated = session.nextGeneratorValue();
    return idGenerator.getLong(getMapping().getTableNumber(), generated);
  }

  /**
   * レコードが存在するものとしてロードする。
   */
  @Override
  public T readRecord(QueryResult qr) {
    // Rows loaded from the database are marked EXISTING, so a later save on them goes through
    // update, which issues the version-checked update.
    T rec = super.readRecord(qr);
    rec.setState(EntityStateKind.EXISTING);
    return rec;
  }

  /**
   * インサートする。 挿入済みレコードは EXISTING
   */
  @Override
  @SuppressWarnings("unchecked")
  public boolean insert(Object sender, T rec) {
    // These preconditions are asserts only and are not checked when assertions are disabled. If
    // the base insert reports failure, the method returns false before changing the cache or
    // state.
    assert (rec.getEntityState() == EntityStateKind.NEWLY);
    assert (rec.f_id != null);
    if (!super.insert(sender, rec)) return false;
    // If another instance with this id is already cached, that instance stays, and the return
    // value is ignored here.
    addToCache(rec);

    ((DbSession)getSession()).addLockedId(rec.f_id);

    // The state becomes EXISTING only after a successful insert, so later save calls update
    // the row instead of inserting it again.
    rec.setState(EntityStateKind.EXISTING);
    ((DbSession)session).onInsert(this, (Record) rec);
    // Listeners are told about the insert only after the DbSession has been notified through
    // onInsert.
    fireInserted(sender, rec.f_id);
    return true;
  }

  @Override
  void beforeInsert(T rec) {
    throw new InternalError("NOT YET");
  }

  /**
   * レコードを更新する。
   */
  @Override
  public int update(Object sender, T rec) {
    // Writes the changed record through update2 with a where clause that always matches f_id and
    // may also constrain f_rec_version. It returns 1 on success and throws otherwise.
    assert (rec.getEntityState() == EntityStateKind.EXISTING);
    assert (rec.f_id != null);
    String where = "f_id=" + rec.f_id;
    // Saved so the catch block can undo the increment below when the update fails. Without it, the
    // record would keep a version the row never got.
    int recVersionSave = rec.f_rec_version;

    // version管理
    switch (session.currentVersionState()) {
    // With NORMAL versioning outside a transaction and a SECONDARY_IS_CACHE policy, there is no
    // version condition and no increment. In every other NORMAL case the row must still hold the
    // record's version, and the record then carries the next one. For example, version 4 on id 7
    // gives "f_id=7 and f_rec_version=4", and the record becomes 5.
    case NORMAL:
      if (! session.isInTransaction()
          && (getMapping().getPolicy() == CacheMode.SECONDARY_IS_CACHE)) break;
      // ここでも強制的に同一性をチェック.
      where += " and f_rec_version=" + rec.f_rec_version;
      // The increment happens before update2 is called, so the record passed to it already holds
      // the new version.
      ++rec.f_rec_version;
      break;
    // Here any stored version lower than the record's is accepted, and the record's version is
    // left unchanged.
    case INCREMENTED:
      where += " and f_rec_version<" + rec.f_rec_version;
      break;
    default:
      assert (false);
    }

    int count;
    try {
      // 更新時にバージョンチェックをする
      count = super.update2(sender, rec, where, null);
      if (count != 1) {
        System.err.println(rec.getClass().getSimpleName() + ", " + rec.f_id
            + ", " + rec.f_rec_version);
        throw new MissingException(null, getSession(), null);
      }
    } catch (RuntimeException ex) {
      rec.f_rec_version = recVersionSave;
      T oldRec = (T) session.getById(rec.f_id);
      // 異常原因を探すためのログ.
      System.err.println(
          ex.getClass().getSimpleName() + ":" + rec.getClass().getSimpleName() + " oldRec:"
              + oldRec.f_rec_version + ", newRec:" + rec.f_rec_version + ", "
              + session.currentVersionState() + ", " + session.isInTransaction() + ", "
              + getMapping().getPolicy());
      System.err.println("where:" + where);
      throw ex;
    }
    ((DbSession)session).onUpdate(this, (Record) rec);
    fireUpdated(sender, rec.f_id);
    return 1;
  }

  @Override
  public boolean save(Object sender, T rec) {
    // Routes by state: NEWLY records are inserted and EXISTING ones go through update. Any
    // other state only trips the assert.
    switch(rec.getEntityState()) {
    case NEWLY:
      return insert(sender, rec);
    case EXISTING:
      update(sender, rec);
      return true;
    default:
      assert(false);
      return false;
    }
  }

  /**
   * レコードを削除する。 削除済みレコードはDELETEDとなる。
   */
  @Override
  public int delete(Object sender, T rec) {
    // A record still referred to causes the referring table names to be printed and an
    // OrmException to be thrown, and nothing is deleted.
    assert (rec.getEntityState() != EntityStateKind.DELETED);
    assert (rec.f_id != null);
    if (session.isActive() && hasReferers(rec.f_id)) {
      System.err.println("delete " + rec.getClass() + "," + rec.f_id);
      Set<TableMapping> referers = findReferers(rec.f_id);
      StringBuilder buf = new StringBuilder();
      for (TableMapping referer: referers) {
        buf.append(referer.getTableName() + " ");
      }
      System.err.println("referers ... " + buf.toString());
      throw new OrmException(session.getMetadata(), session, null);
    }

    // The count returned by queryInt is checked only by the assert.
    int count = session.queryInt("delete from " + getTableName() + " where f_id=" + rec.f_id);
    assert (count == 1);

    // The cache entry is removed and the state set to DELETED only after the SQL has run.
    // Listeners get the event before the DbSession's onDelete.
    removeFromCache(rec);
    rec.setState(EntityStateKind.DELETED);
    fireDeleted(sender, rec.f_id);

    ((DbSession)session).onDelete(this, (Record) rec);
    return count;
  }

  /**
   * Builds a single query that tests every referring column at once. Each field whose dependsOn
   * contains this record class adds "(select count(*) from REF where col=TBL.f_id)>0", and these
   * are joined with or. With columns a.x and b.y and id 5, the SQL is "select count(*) from T TBL
   * where TBL.f_id=5 and ((select ... a where x=TBL.f_id)>0 or (select ... b where
   * y=TBL.f_id)>0)".
   */
  protected boolean hasReferers(Long id) {
    StringBuilder buf = new StringBuilder();
    int count = 0;

    // 自分を参照しているテーブルについて
    for (TableMapping referer : mapping.referredFrom) {
      // referedFromにはすべてのForeign要素が含まれているわけではない。
      // 同じrefererを持つたくさんの要素の１つが含まれるだけである。
      // すべてのForeign要素で調べる必要がある。
      for (TableMapping.FieldMapping dbField : referer.fields) {
        // 参照元を調べる。それはrecordClassである。
        if (!dbField.getDependsOn().contains(mapping.getRecordClass())) continue;
        // The separator is added before every condition except the first.
        if (count != 0) buf.append(" or ");
        // referrer
        buf.append("(select count(*) from " + referer.getTableName() + " where " + dbField.getColumnName()
            + "=TBL.f_id)>0");
        ++count;
      }
    }
    // With no referring column there is nothing to check, and the method returns false without
    // running a query.
    if (count == 0) return false;
    String sql = "select count(*) from " + mapping.getTableName() + " TBL" + " where TBL.f_id=" + id + " and ("
        + buf + ")";

    // The value returned by session.executeUpdate for this statement is read as a reference when
    // it is above zero.
    return session.executeUpdate(sql) > 0;
  }

  /**
   * 参照を見る。 レコードの参照がどんなテーブルに何個ずつ参照されているかを見る。 全てのテーブルを調べるわけではないことに注意する。
   */
  public Map<TableMapping, Integer> countReferers(Long id) {
    // Runs one count query per referring column and keys the result by the referring table. Tables
    // with a count of zero get no entry, and a later column of the same table replaces the count
    // of an earlier one.
    Map<TableMapping, Integer> result = new HashMap<TableMapping, Integer>();
    for (TableMapping referer : mapping.referredFrom) {
      for (TableMapping.FieldMapping dbField : referer.fields) {
        // 参照元を調べる。それはrecordClassである。
        if (!dbField.getDependsOn().contains(mapping.getRecordClass())) continue;

        int count = session.executeUpdate("select count(*) from " + referer.getTableName()
            + " where " + dbField.getColumnName() + "=" + id);
        if (count > 0) {
          result.put(referer, count);
        }
      }
    }
    return result;
  }

  /**
   * 参照を見る。
   * レコードを参照しているテーブルの集合を返す。 全てのテーブルを調べるわけではないことに注意する。
   */
  private Set<TableMapping> findReferers(Long id) {
    // Stops checking a table at its first column with a hit, through the break. The contains check
    // skips a table already found if referredFrom yields it again.
    Set<TableMapping> set = new HashSet<TableMapping>();
    for (TableMapping referer : mapping.referredFrom) {
      if (set.contains(referer)) continue;
      for (TableMapping.FieldMapping dbField : referer.fields) {
        // 参照元を調べる。それはrecordClassである。
        if (!dbField.getDependsOn().contains(mapping.getRecordClass())) continue;

        session.getRelated(referer.getRecordClass());

        int count = session.executeUpdate("select count(f_id) from " + referer.getTableName()
            + " where " + dbField.getColumnName() + "=" + id);
        if (count > 0) {
          set.add(referer);
          break;
        }
      }
    }
    return set;
  }

  /**
   * 未参照のレコードをすべて削除する。
   */
  public void deleteUnreferenced() {

    // The unreferenced ids are computed first and then deleted one statement at a time with raw
    // SQL. These deletes drop the ids from the cache but skip state changes and events. commit
    // runs only when every delete succeeds, and rollback in the finally block runs after it in
    // both cases.
    Set<Long> unreferenced = findUnreferencedIds();

    Transaction savept = session.setSavePoint();
    try {
      for (Long id : unreferenced) {
        session.queryInt("delete from " + mapping.getTableName() + " where f_id=" + id);
        cache.remove(id);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * 未参照のレコードのIDをすべて返す。
   */
  public Set<Long> findUnreferencedIds() {

    // 全てのIDリストを取得する
    Set<Long> allIds = session.querySet("select f_id from " + getTableName());

    Set<Long> referencedIds = new HashSet<Long>();

    // 自分を参照しているテーブルについて
    for (TableMapping referer : mapping.referredFrom) {
      for (TableMapping.FieldMapping dbField : referer.fields) {
        // 参照元を調べる。 それはrecordClassである。
        if (!dbField.getDependsOn().contains(mapping.getRecordClass())) continue;

        // 参照されているIDを得る。
        session.getRelated(referer.getRecordClass());
        Set<Long> referenced = session.querySet("select " + dbField.columnName
            + " from " + referer.getTableName());
        referencedIds.addAll(referenced);
      } // for (TableMapping.FieldMapping dbField : referer.fields)
    } // for (TableMapping referer : mapping.referredFrom)
    // removeAll changes the set returned by querySet, and that same set is returned.
    allIds.removeAll(referencedIds);
    return allIds;
  }

  /**
   * 指定されたwhere条件を満たすものをすべて削除する。
   */
  @Override
  public int deleteWhere(Object sender, String where, Object... params) {
    // Matching records are loaded through the cache-aware queryRecords and removed one by one with
    // delete. Each record therefore gets the reference check, cache removal and event. The return
    // value is the number of records loaded.
    Record[] recs = queryRecords(null, where, params);
    for (Record rec : recs) {
      delete(sender, (T)rec);
    }
    return recs.length;
  }

  @Override
  public T[] getAll(ProgressInfo progRoot) {
    // Sorts the loaded records by ascending f_id, so callers get a stable order whatever order the
    // base class returned.
    T[] recs = super.getAll(progRoot);
    Arrays.sort(recs, new Comparator<T>() {
      public int compare(T left, T right) {
        if (left.f_id < right.f_id) return -1;
        if (left.f_id > right.f_id) return 1;
        return 0;
      }
    });
    return recs;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // クエリー
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * 特定のIDにしたがってMap形式で返す。
   */
  public Map<Long, T> mapByIds(Collection<Long> idSet) {
    // Duplicate ids collapse into a single map entry.
    return mapByIds(idSet.toArray(new Long[0]));
  }

  /** 上記に同じ。 */
  public Map<Long, T> mapByIds(Long[] ids) {
    Map<Long, T> result = new HashMap<Long, T>(ids.length);
    for (T rec : getRecords(null, ids)) {
      if (rec == null) continue;
      result.put(rec.f_id, rec);
    }
    return result;
  }

  @Override
  public T[] queryRecords(ProgressInfo progRoot, String where, Object... params) {
    // A blank where string becomes null, so no where clause is added. The array follows HashMap
    // value order, not id order.
    if (progRoot == null) progRoot = new ProgressInfo();
    if (log2.isTraceEnabled()) {
      log2.trace("getRecords [" + where + "] params:" + params);
    }
    where = StringUtil.blankToNull(where);
    Map<Long, T> map = getRecordsWhere(progRoot, where, params);
    T[] result = map.values().toArray(newArray(map.size()));
    progRoot.done();
    return result;
  }

  /**
   * レコードをIDから取得する
   */
  public T getRecord(Long id) {
    // A null id returns null without touching the cache or the database.
    if (id == null) return null;
    return getCachedOrLoad(id);
  }

  /**
   * レコードの内容をデータベースから読み直す。行が無ければ何もしない。
   */
  public void refresh(Object sender, T rec) {
    QueryResult qr = session.queryResult("select * from " + getTableName() + " where f_id=?", rec.getId());
    try {
      if (qr.next()) loadFrom(rec, qr);
    } finally {
      qr.close();
    }
  }

  @Override
  public T create() {
    return newRecord();
  }

  /** getRecordに同じ */
  public T findById(Long id) {
    return getRecord(id);
  }

  /**
   * レコードをIDから取得するか、
   * idがnullの場合は新しいレコードを生成する。
   */
  public T getOrCreateRecord(Long id) {
    // A null id yields a cached NEWLY record with a fresh id. It is not inserted until insert or
    // save runs.
    if (id == null) return newRecord();
    return getRecord(id);
  }

  /**
   * Returns ids as a list in result order, whereas queryIds returns a set.
   */
  public Long[] findIds(String where, Object[] params) {
    String sql = "select f_id from " + getTableName();
    if (where != null) sql += " where " + where;
    QueryResult qr = session.queryResult(sql, params);
    ArrayList<Long> set = new ArrayList<Long>();
    try {
      while (qr.next()) {
        set.add(new Long(qr.getLong(0)));
      }
    } finally {
      qr.close();
    }
    return set.toArray(new Long[0]);
  }

  public Long[] findIdsWhere(String where) {
    return findIds(where, null);
  }

  /**
   * Calls progRoot.activity once per row and done once after the result is closed.
   */
  public Set<Long> queryIds(ProgressInfo progRoot, String where, Object[] params) {
    if (progRoot == null) progRoot = new ProgressInfo();

    String sql = "select f_id from " + getTableName();
    if (where != null) sql += " where " + where;
    QueryResult qr = session.queryResult(sql, params);
    HashSet<Long> set = new HashSet<Long>();
    try {
      while (qr.next()) {
        progRoot.activity();
        set.add(new Long(qr.getLong(0)));
      }
    } finally {
      qr.close();
    }
    progRoot.done();
    return set;
  }

  public Set<Long> queryIdsByCondition(Where where) {
    return queryIdSet(where.getContent());
  }

  public Set<Long> queryIdSet(String where) {
    return queryIds(null, where, null);
  }

  public Set<Long> allIds() {
    return queryIds(null, null, null);
  }

  private void touch(Session conn, Long id) throws SQLException {
    if (id == null) throw new InternalError();
    conn.queryInt("update " + getTableName() + " set f_id=f_id where f_id=" + id);
  }

  /**
   * 指定されたidから成るレコード配列を返す。
   */
  public T[] getRecords(ProgressInfo progRoot, Long[] ids) {
    // The ids are wrapped in an ArrayList, so getRecordsByIds takes its List branch and the output
    // lines up with the input.
    return getRecordsByIds(progRoot, new ArrayList<>(Arrays.asList(ids)));
  }

  /**
   * 指定されたsqlで得られるレコード配列を返す。
   */
  public T[] getRecordsBySql(ProgressInfo progRoot, String sql) {
    return getRecordsByQuery(progRoot, sql, null);
  }

  /**
   * 指定されたsqlで得られるレコード配列を返す。
   */
  public T[] getRecordsByQuery(ProgressInfo progRoot, String sql, Object[] params) {
    // The statement must yield Long values in its first column. Each value is treated as an f_id
    // of this table.
    return getRecordsByIds(progRoot, Arrays.asList(getSession().queryArray(Long.class, sql, params)));
  }

  /**
   * 指定されたidから成るレコード配列を返す。
   */
  public T[] getRecordsByIds(ProgressInfo progRoot, Collection<Long> col) {
    if (progRoot == null) progRoot = new ProgressInfo();
    if (log2.isTraceEnabled()) {
      log2.trace("getRecordById " + col.size() + "," + System.currentTimeMillis());
    }
    Map<Long, T> map = loadRecordsCached(progRoot, col);
    if (log2.isTraceEnabled()) {
      log2.trace("getCachedRecords " + System.currentTimeMillis());
    }
    @SuppressWarnings("unchecked")
    T[] result;

    // For a List, the result matches the input length and order, repeats duplicates, and holds
    // null for ids that were not found. For example, ids [5,3,5] give [r5,r3,r5]. Any other
    // collection gives one entry per found id in map order.
    if (col instanceof List<?>) {
      result = newArray(col.size());
      int index = 0;
      for (Long id : col) {
        result[index++] = map.get(id);
      }
      progRoot.done();
      return result;
    }
    progRoot.done();
    return map.values().toArray(newArray(map.size()));
  }

  // ////////////////////////////////////////////////////////////////////////////
  // 高速化
  // ////////////////////////////////////////////////////////////////////////////
  public Map<Long, T> getRecordMap() {
    // Loads every row through getAll, so the map holds the same instances the cache or the load
    // produced.
    T[] recs = getAll(null);
    Map<Long, T> result = new HashMap<Long, T>(recs.length);
    for (T rec : recs) {
      result.put(rec.f_id, rec);
    }
    return result;
  }

  public Map<Long, T> getRecordMapByIds(Collection<Long> col) {
    T[] recs = getRecordsByIds(null, col);
    Map<Long, T> map = new HashMap<Long, T>(recs.length);
    for (T rec : recs) {
      if (rec == null) continue;
      map.put(rec.f_id, rec);
    }
    return map;
  }

  @Override
  public RecordList<T> getCache() {
    // Returns a new OrderedList on every call. This is separate from the cache field.
    return new OrderedList<T>(this);
  }

  /**
   * 全てのIDを含む
   */
  public Set<Long> idSet() {
    return idSetWhere(null);
  }

  /**
   * 該当する全てのIDを返す。
   */
  public Set<Long> idSetWhere(String where) {
    return queryIdSetWhere(where, null);
  }

  public Set<Long> queryIdSetWhere(String where, Object[] params) {
    String sql = "select f_id from " + getTableName();
    if (where != null) sql += " where " + where;
    QueryResult qr = session.queryResult(sql, params);
    Set<Long> ids = new HashSet<Long>();
    try {
      while (qr.next()) {
        // The cast assumes the driver returns the f_id column as a Long.
        Long id = (Long) qr.getObject(0);
        ids.add(id);
      }
    } finally {
      qr.close();
    }
    return ids;
  }

  public void clearCache() {
    // Existing instances stay valid for their holders, but a later load of the same id builds a
    // new instance.
    cache = new SoftCache<Long, T>();
  }

  protected void removeFromCache(T rec) {
    cache.remove(rec.f_id);
  }

  /**
   * 現在のキャッシュにあるRecordをT型として返す。 キャッシュに追加するとき、既にキャッシュに存在している場合は、新しいインスタンスは無視され、既存のインスタンスを使用する。
   */
  public T addToCache(T rec) {
    // Callers should use the returned instance. When a record with the id is already cached, that
    // earlier instance is returned and rec is not stored; a cached null is replaced by rec.
    Long id = rec.getId();
    if (cache.get(id) != null) return cache.get(id);
    cache.put(id, rec);
    return rec;
  }

  private T getCachedOrLoad(Long id) {
    if (log2.isTraceEnabled()) {
      log2.trace("getCached of " + getTableName() + ", f_id=" + id);
    }
    if (cache.containsKey(id)) return cache.get(id);

    T result;
    // On a cache miss a single-row select runs. Its result, null when no row exists, is put into
    // the cache.
    QueryResult qr = session.queryResult("select * from " + getTableName() + " where f_id=" + id);
    try {
      if (qr.next()) {
        result = readRecord(qr);
      } else {
        result = null;
      }
    } finally {
      qr.close();
    }
    cache.put(id, result);
    return result;
  }

  public boolean isCached(Long id) {
    return cache.containsKey(id);
  }

  private Map<Long, T> getRecordsWhere(ProgressInfo progRoot, String where, Object[] params) {
    if (progRoot == null) progRoot = new ProgressInfo();
    try {
      // Progress is split into two equal children: one for the id query and one for loading those
      // ids.
      ProgressInfo progArray = progRoot.addChild(null, 2);
      // まずIDを取得して、
      Set<Long> ids = queryIds(progArray.addChild(null, 1), where, params);
      // キャッシュ付きのロードを行う。
      return loadRecordsCached(progArray.addChild(null, 1), (Collection<Long>) ids);
    } finally {
      progRoot.done();
    }
  }

  /**
   * idのコレクションidsで示されるレコードをすべてキャッシュ、あるいはデータベースから読み込んで、MapでID対レコードの形で返す。
   */
  private Map<Long, T> loadRecordsCached(ProgressInfo progRoot, Collection<Long> ids) {
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo recCounter = progRoot.addChild(null, ids.size());
    if (log2.isTraceEnabled()) {
      log2.trace("getCachedRecords of " + getTableName() + " count:" + ids.size());
    }
    // The ids are split into cache hits and misses. A cached null counts as a miss, so that id is
    // queried again. Because restIds is a set, duplicate misses are read only once, and ids with
    // no row are simply missing from the map.
    Map<Long, T> resultMap = new HashMap<Long, T>();
    Set<Long> restIds = new HashSet<Long>();
    for (Long id : ids) {
      // キャッシュにあるか
      T rec = cache.get(id);
      if (rec != null) {
        recCounter.inc();
        resultMap.put(id, rec);
      } else {
        restIds.add(id);
      }
    }
    // 未取得分。restIdsにある。

    if (restIds.size() > 0) {
      // まず、idsを適切なサイズに分割して読み込む。
      Long[] idArray = restIds.toArray(new Long[0]);
      // arrayIndex moves forward by readSize at the end of each pass, so every id lands in exactly
      // one batch.
      for (int arrayIndex = 0; arrayIndex < idArray.length;) {
        int readSize = Math.min(BATCH_SIZE, idArray.length - arrayIndex);
        // 対象を切り出す。
        Long[] subArray = new Long[readSize];
        System.arraycopy(idArray, arrayIndex, subArray, 0, readSize);

        // 読み込む。
        if (log2.isTraceEnabled()) {
          log2.trace("subArray size " + subArray.length);
        }
        // The batch array is passed as the single parameter bound to the "[" placeholder in the
        // in-list.
        QueryResult qr = session.queryResult("select * from " + getTableName()
            + " where f_id in ([)", new Object[] { subArray });
        try {
          while (qr.next()) {
            recCounter.inc();
            T rec = readRecord(qr);
            // Only ids that were misses are read here, and each loaded record is put straight into
            // the cache.
            cache.put(rec.f_id, rec);
            resultMap.put(rec.f_id, rec);
          }
        } finally {
          qr.close();
        }
        arrayIndex += readSize;
      }
    }
    progRoot.done();
    return resultMap;
  }

  /**
   * 現在キャッシュにあるレコードを返す。
   */
  public Collection<T> cachedRecords() {
    // Returns the cache's values collection, holding whichever records the cache currently keeps.
    return cache.values();
  }

  /**
   * 指定されたレコードをすべて追加する。
   */
  public void addAllToCache(Collection<T> values) {
    // Unlike addToCache, this calls put without first checking for an existing entry.
    for (T value : values) {
      cache.put(value.f_id, value);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // イベント処理
  // Storeで起こった事象をlistenerにキャッチさせる。
  //
  // 事後イベント
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * IDをもつインスタンスが挿入されたことを知らせるメッセージを送信する。
   */
  protected void fireInserted(Object sender, Long id) {
    // Each single-id helper wraps the id in a one-element set and delegates to the set form.
    Set<Long> set = new HashSet<Long>();
    set.add(id);
    fireInserted(sender, set);
  }

  /**
   * IDのSetをもつインスタンスが挿入されたことを知らせるメッセージを送信する。
   */
  protected void fireInserted(Object sender, Set<Long> ids) {
    if (log2.isTraceEnabled()) {
      log2.trace("sendInsertedEvent " + ids.size() + " records");
    }
    // Listeners receive the whole id set in one InsertedEvent.
    dispatch(new InsertedEvent(sender, this, ids));
  }

  /**
   * IDをもつインスタンスが更新されたことを知らせるメッセージを送信する。
   */
  protected void fireUpdated(Object sender, Long id) {
    Set<Long> set = new HashSet<Long>();
    set.add(id);
    fireUpdated(sender, set);
  }

  /**
   * IDをもつインスタンスが更新されたことを知らせるメッセージを送信する。
   */
  protected void fireUpdated(Object sender, Set<Long> ids) {
    dispatch(new UpdateEvent(sender, this, ids));
  }

  /**
   * IDをもつインスタンスが削除されたことを知らせるメッセージを送信する。
   */
  protected void fireDeleted(Object sender, Long id) {
    Set<Long> set = new HashSet<Long>();
    set.add(id);
    fireDeleted(sender, set);
  }

  /**
   * IDをもつインスタンスが削除されたことを知らせるメッセージを送信する。
   */
  protected void fireDeleted(Object sender, Set<Long> ids) {
    dispatch(new DeletedEvent(sender, this, ids));
  }

  /**
   * IDをもつインスタンスが削除されたことを知らせるメッセージを送信する。
   */
  protected void fireRemoved(Object sender, Long id) {
    Set<Long> set = new HashSet<Long>();
    set.add(id);
    fireRemoved(sender, set);
  }

  /**
   * IDをもつインスタンスが削除されたことを知らせるメッセージを送信する。
   */
  protected void fireRemoved(Object sender, Set<Long> ids) {
    // The ids are dispatched wrapped in a LockedEvent.
    dispatch(new LockedEvent(sender, this, ids));
  }

  // ////////////////////////////////////////////////////////////////////////////
  // そのほかの
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * 参照を書き換える。
   */
  public void replaceReferers(ProgressInfo progRoot, Long referencedId, Long replacingId) {
    // For each referring table, this collects the columns that depend on this record class and
    // selects the rows where any of them equals referencedId. It loads each such row through that
    // table's Store, rewrites only the matching columns, and saves the row with update(null). All
    // of this runs between setSavePoint and commit, with rollback in the finally block.
    if (progRoot == null) progRoot = new ProgressInfo();
    Transaction savept = session.setSavePoint();
    try {
      // fromのIDを参照している部分をtoのIDに置き換える。
      if (log2.isTraceEnabled()) {
        log2.trace("replaceReferers from " + referencedId + " to " + replacingId);
      }
      // 経過通知
      ProgressInfo mappingCounter = progRoot.addChild(null, mapping.referredFrom.size());

      // 自分を参照しているテーブルについて
      for (TableMapping aForeign : mapping.referredFrom) {
        // Ticks once per referring mapping, whether or not that mapping has matching columns.
        mappingCounter.inc();
        if (log2.isTraceEnabled()) {
          log2.trace("target mapping " + aForeign);
        }
        // このrefererを参照しているfieldをさがす
        ArrayList<String> fieldNames = new ArrayList<String>();
        for (TableMapping.FieldMapping fldDef : aForeign.fields) {
          if (!fldDef.getDependsOn().contains(mapping.recordClass)) continue;
          fieldNames.add(fldDef.columnName);
        }
        // refererを参照しているfieldがないときはなにもしない。
        if (fieldNames.size() == 0) continue;

        if (log2.isTraceEnabled()) {
          for (String fieldName : fieldNames) {
            log2.trace("target field " + fieldName);
          }
        }

        @SuppressWarnings("unchecked")
        Store<Record> store = (Store<Record>) session.getRelated(aForeign.recordClass);
        // referedFromにはすべてのForeign要素が含まれているわけではない。
        // 同じforeignを持つたくさんの要素の１つが含まれるだけである。
        StringBuilder builder = null;
        // Builds an or-condition over the collected columns, such as "a=5 or b=5" for referencedId
        // 5.
        for (String fieldName : fieldNames) {
          if (builder == null) {
            builder = new StringBuilder();
          } else {
            builder.append(" or ");
          }
          builder.append(fieldName + "=" + referencedId);
        }
        // Idのリストを取得
        Set<Long> ids = store.queryIds(null, builder.toString(), null);
        if (log2.isTraceEnabled()) {
          log2.trace("replacing record count" + ids.size());
        }
        for (Long id : ids) {
          Record rec = store.getRecord(id);
          for (String fieldName : fieldNames) {
            // いずれのfieldがreferencedIdを参照しているかを調べる。
            Long value = (Long) rec.getObject(fieldName);
            // Only columns that hold referencedId are rewritten. With a=5, b=9 and a replacement
            // of 5 by 8, the row becomes a=8, b=9.
            if (!referencedId.equals(value)) continue;
            if (log2.isTraceEnabled()) {
              log2.trace("replacing field " + fieldName + " from " + value + " to " + replacingId);
            }
            rec.setObject(fieldName, replacingId);
          }

          // Every selected row matched on at least one column, so each updated record has at least
          // one column changed.
          rec.update(null);
        }

      }
      savept.commit();
      progRoot.done();
    } finally {
      savept.rollback();
    }
  }

  /**
   * Holds the SelectionChange most recently dispatched by select. Each call replaces it,
   * and it is null until the first call.
   */
  private SelectionChange<T> pendingChange;

  /**
   * 変更を予定する。
   */
  public void select(Object sender, Long id) {
    // An id with no record does nothing and leaves pendingChange unchanged.
    T rec = getRecord(id);
    if (rec == null) return;
    select(sender, rec);
  }

  /**
   * 変更を予定する。
   */
  public void select(Object sender, T rec) {
    // レコードが無ければ（顧客のない個人など）選択解除とする
    if (rec == null) select(sender, new HashSet<Long>());
    else dispatch(pendingChange = new SelectionChange<>(sender, this, rec.f_id));
  }

  public void select(Object sender, Set<Long> idSet) {
    // The set form stores and dispatches one SelectionChange for all the given ids.
    dispatch(pendingChange = new SelectionChange<>(sender, this, idSet));
  }

  public SelectionChange<T> getPendingChange() {
    return pendingChange;
  }

  public void fireRecordDeleted(T rec) {
    // Dispatches the record wrapped in a Pair. Unlike delete, it runs no SQL and makes no cache
    // change.
    dispatch(new Pair<>(rec));
  }

  private static final boolean DEBUG = false;

}
