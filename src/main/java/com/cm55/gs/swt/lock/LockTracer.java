/*
 * Contract for recording which tables, records and preference names were locked, and which records
 * a transaction inserted, updated or deleted, and for notifying listeners through ChangedEvent.
 * Callers report locks with lockTable, lockRecords and lockPreference, then report a commit with
 * propagateTransaction. The counts for each table live in TableLockInfo and are read back through
 * getLockedTables. Guice binds the interface to LockTracerImpl.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.util.EventDispatcher;
import com.google.inject.ImplementedBy;

import java.util.HashSet;
import java.util.Set;

@ImplementedBy(LockTracerImpl.class)
public interface LockTracer extends EventDispatcher {

  void clear();
  
  /**
   * テーブルロックしたことを通知する。
   * @param tableNumber 対象テーブル番号
   */
  void lockTable(int tableNumber);

  /**
   * レコードロックしたことを通知する。
   * @param reqSet ロック要求
   */
  void lockRecords(Set<LockRequest> reqSet);

  /**
   * 設定名をロックしたことを通知する。
   * @param key 設定名
   */
  void lockPreference(String key);
  
  /**
   * コミットを通知する。
   * @param trxData トランザクションデータ
   */
  void propagateTransaction(TrxData trxData);
  
  TableLockInfo[] getLockedTables();

  public Set<String> getLockedPreferences();
  
  class TableLockInfo {

    public final Class<? extends Record> tableClass;
    /**
     * When true, every change counts as locked: getUnlockedChangeCount returns 0 and
     * needsTableLock returns false.
     */
    public volatile boolean locked;
    /**
     * Sets of record ids, so repeated reports of the same id count once. They are read and written
     * only in methods synchronized on this object.
     */
    private Set<Long> lockedIds = new HashSet<>();
    private Set<Long> updatedIds = new HashSet<>();
    private Set<Long> deletedIds = new HashSet<>();
    private Set<Long> insertedIds = new HashSet<>();
    
    public TableLockInfo(Class<? extends Record> tableClass) {
      this.tableClass = tableClass;
    }
    
    public synchronized void addLockedId(Long id) {
      lockedIds.add(id);
    }
    
    public synchronized void addUpdatedId(Long id)  {
      updatedIds.add(id);
    }
    
    public synchronized void addDeletedId(Long id) {
      deletedIds.add(id);
    }
    
    public synchronized void addInsertedId(Long id) {
      insertedIds.add(id);
    }
    
    public synchronized boolean isLocked(Long id) {
      return lockedIds.contains(id);
    }
    
    public synchronized int getLockedCount() {
      return lockedIds.size();
    }
    
    public synchronized int getUpdatedCount() {
      return updatedIds.size();
    }
    
    public synchronized int getDeletedCount() {
      return deletedIds.size();
    }
    
    /**
     * Counts distinct updated or deleted ids that were not locked. Example: updated {1,2}, deleted
     * {2,3}, locked {2} gives the union {1,2,3}, of which 1 and 3 are unlocked, so the result is
     * 2.
     */
    public synchronized int getUnlockedChangeCount() {
      if (locked) return 0;
      Set<Long> modifiedIds = new HashSet<>(updatedIds);
      modifiedIds.addAll(deletedIds);
      int count = 0;
      for (Long modifiedId:  modifiedIds) {
        if (!lockedIds.contains(modifiedId)) count++;
      }
      return count;  
    }
    
    public synchronized int getInsertedCount() {
      return insertedIds.size();
    }
    
    /**
     * Flags a table whose mapping is cacheable but which was never table-locked, whatever its
     * counts. It takes no lock and reads only the volatile locked flag and the final tableClass.
     */
    public boolean needsTableLock() {
      if (TableMapping.getMapping(tableClass).isCacheable() && !locked) return true;
      return false;
    }
    
  }
  
  public static class ChangedEvent {
    public final LockTracer tracer;
    /**
     * True only for the event sent after a transaction was propagated; the panel raises warnings
     * only then.
     */
    public final boolean commit;
    public ChangedEvent(LockTracer tracer, boolean commit) {
      this.tracer = tracer;
      this.commit = commit;
    }
    public String toString() {
      return "commit:"+commit;
    }
  }

}
