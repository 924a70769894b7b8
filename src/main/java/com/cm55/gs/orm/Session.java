/*
 * Declares the operations a database session offers: queries in many result shapes, updates,
 * locking, commit and record lookup. It also holds two state enums and Where, a small builder that
 * joins SQL condition fragments. Each fragment is wrapped in parentheses and chained with and or
 * or in the order it was added.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.ProgressInfo;

import java.util.List;
import java.util.Set;

public interface Session {

  public boolean isActive();

  public CommitMode getRecordStatus();

  public Database2 getMetadata();

  public void close();

  public SessionMode currentVersionState();

  public SessionListener getSessionManager();

  public SessionErr purge(Class<? extends Record2> clazz);

  public SessionErr lockRecord(Long id);

  public SessionErr lockRecords(Set<Long> ids);

  public SessionErr execute(String sql, Object... params);

  public boolean isInTransaction();

  /** 変更を記録するセッションか。受信したトランザクションを反映する読み取り専用のものは記録しない */
  public boolean isTracking();
  public <T> T[] queryArray(Class<T> elementClazz, String sql, Object... params);
  public<T> Set<T> querySet(String sql, Object... params);
  public QueryResult queryResult(String sql, Object...params);
  public int getUpdateCount();
  public void queryAsync(final ProgressInfo info, String sql, Object[] params, final QueryResult.RowCallback callback);
  public Number[] queryNumbers(String sql, Object...params);
  public<T>List<T> queryList(String sql, Object... params);
  public int executeUpdate(String sql, Object... params);
  public <T> T queryOne(String sql, Object... params);
  public <T> Cursor2<T> createQuery(Class<T> rootContentClazz, String sql);
  public <T> Cursor2<T> createQuery(Class<T> rootContentClazz, String sql, Object... params);
  public int queryInt(String sql, Object... params);
  public <T> T queryObject(String sql, Object... params);
  public SessionErr lockTable(final ProgressInfo info);
  public SessionErr commit();
  public SessionErr commit(ProgressInfo progRoot);
  public SessionErr rollback();
  public DbInfo getDbInfo();
  public Database getDatabase();
  public <T extends Record2> T getById(Long id);
  public <T extends Record2> T getRecord(Long id);
  public <S extends Record2, T extends RecordStore<? extends S>> T getRelated(Class<? extends S> clazz);
  public <S extends Record2, T extends RecordStore<? extends S>> T getStore(Class<? extends S> clazz);
  public StoreRegistry getRecordTracker();
  public void saveRecord(Record2 record);
  public void attachRecord(Record2 record);
  public <S extends Record2> S newRecord(Class<S> clazz);
  public SavePoint setSavePoint();
  public void onInsert(Store store, Record rec);
  public void onUpdate(Store store, Record rec);
  public void onDelete(Store store, Record rec);

  public void flush();
  public Long nextGeneratorValue();
  public PreferenceStore getPreferenceStore();
  public static enum SessionMode {

    /**
     * 通常
     */
    NORMAL,
    /**
     * 世代がインクリメントされています。
     */
    INCREMENTED;
  }

  /**
   * SQLのWhere文に対し、条件文字列をand連鎖・or連鎖で付加するためのクラスです。
   */
  public static class Where implements Cloneable {

    /**
     * Stays null until the first condition is added; getContent and toString treat null as no
     * condition at all.
     */
    StringBuilder condition = null;

    /** and連鎖で追加します。 */
    public void andWhere(String condition) {

      // The first fragment gets no connector, so andWhere and orWhere give the same result when
      // the builder is empty.
      if (this.condition == null) {
        this.condition = new StringBuilder();
        this.condition.append(new StringBuilder("(").append(condition).append(")").toString());
      } else {
        // Fragments are only appended, never regrouped. After andWhere("a=1"), orWhere("b=2") and
        // andWhere("c=3") the content is "(a=1) or (b=2) and (c=3)". SQL reads that as a=1 or (b=2
        // and c=3).
        this.condition.append(new StringBuilder(" and (").append(condition).append(")").toString());
      }
    }

    /** or連鎖で追加します。 */
    public void orWhere(String condition) {

      if (this.condition == null) {
        this.condition = new StringBuilder();
        this.condition.append(new StringBuilder("(").append(condition).append(")").toString());
      } else {
        this.condition.append(new StringBuilder(" or (").append(condition).append(")").toString());
      }
    }

    /** 条件文字列の内容のみを返却します。 */
    public String getContent() {
      return this.condition == null ? "" : this.condition.toString();
    }

    /** SQLのWhere文まで含めた文字列で返却します。条件指定がない場合は空文字列を返却します。 */
    @Override
    public String toString() {

      // For example, one andWhere("x>0") gives " where (x>0)", with a leading space so it can
      // follow a table name directly.
      String condition = getContent();

      if (condition.length() > 0) {
        condition = new StringBuilder(" where ").append(condition).toString();
      }

      return condition;
    }

    @Override
    public Object clone() {

      Where result = new Where();

      if (condition != null) {
        // The builder is copied, so adding conditions to the clone leaves the original unchanged
        // and the reverse holds too.
        result.condition = new StringBuilder(this.condition);
      }
      return result;
    }
  }

  public static enum CommitMode {

    /**
     * 通常
     */
    NORMAL,
    /**
     * 他でこのtrxで削除が実行されている可能性がある
     */
    MAY_BE_DELETED;
  }
}
