/*
 * Keeps the lock trace as a map from record class to TableLockInfo plus a set of preference names,
 * and acts as a singleton event bus. Every public mutator is synchronized, updates the state, then
 * dispatches a ChangedEvent; only propagateTransaction sends commit=true. Record ids are mapped to
 * table numbers through EntityRegistry and then to classes through RootIds.tableNumbers, with
 * entries created lazily. Child and parent lookups load records through a session opened on first
 * need and kept until propagateTransaction closes it.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class LockTracerImpl extends EventBus implements LockTracer {

  private static final Logger logger = LoggerFactory.getLogger(LockTracerImpl.class);
  
  private EntityRegistry tableIndex = InjectorHolder.get(EntityRegistry.class);
  private Session dbSession;      
  private Map<Class<? extends Record>, TableLockInfo> tableInfos;
  private HashSet<String> lockedPreferences;
  
  public LockTracerImpl() {
    reset();
  }

  /**
   * Replaces the collections rather than clearing them, so arrays already returned by
   * getLockedTables keep their old TableLockInfo objects.
   */
  private void reset() {
    tableInfos = new HashMap<>();
    lockedPreferences = new HashSet<>();
  }

  @Override
  public synchronized void  clear() {
    if (logger.isTraceEnabled()) logger.trace("clear");
    reset();
    dispatch(new ChangedEvent(this, false));
  }
  
  @Override
  public synchronized void lockTable(int tableNumber) {
    if (logger.isTraceEnabled()) logger.trace("lockTable "+tableNumber);
    tableInfo(tableNumber).locked = true;
    dispatch(new ChangedEvent(this, false));
  }
  
  @Override
  public synchronized void lockRecords(Set<LockRequest> reqSet) {
    if (logger.isTraceEnabled()) logger.trace("lockRecords "+reqSet.size());
    for (LockRequest req: reqSet) {
      // Each requested record, and every record it owns, is counted as locked in its own table.
      int tableNumber = tableIndex.getTableNumber(req.recordId);
      tableInfo(tableNumber).addLockedId(req.recordId);
      lockChildren(req.recordId);
    }
    dispatch(new ChangedEvent(this, false));
  }
  
  @Override
  public synchronized void lockPreference(String key) {
    if (logger.isTraceEnabled()) logger.trace("lockPreference "+key);
    lockedPreferences.add(key);
    dispatch(new ChangedEvent(this, false));
  }

  /**
   * 所有するrecordたちをロックしたものとしてマークする。
   * @param id レコードID
   */
  private void lockChildren(Long id) {
    openSession();
    Record rec = (Record) dbSession.getById(id);
    if (rec == null) return;
    // 所有recordたちをロック済みとしてマークする
    for (Long childId: rec.getOwnedIds()) {
      tableInfo(tableIndex.getTableNumber(childId)).addLockedId(childId);
    }
  }

  @Override
  public synchronized void propagateTransaction(TrxData trxData) {
    if (logger.isTraceEnabled()) logger.trace("transaction "+trxData);
    for (TrxData.TrxCell cell: trxData) {
      // Operation 0 is counted as an insert, 1 as an update and 2 as a delete. Only updates and
      // deletes check for locked parents, because inserts are never counted as unlocked changes.
      switch (cell.operation) {
        case 0: {
          tableInfo(tableIndex.getTableNumber(cell.recordId)).addInsertedId(cell.recordId);
          break;
        }
        case 1: {
          tableInfo(tableIndex.getTableNumber(cell.recordId)).addUpdatedId(cell.recordId);
          // An update counts as locked if any referenced parent is locked, so changing a record
          // under a locked parent is not reported as unlocked.
          lockParents(cell.recordId);
          break;
        }
        case 2: {
          tableInfo(tableIndex.getTableNumber(cell.recordId)).addDeletedId(cell.recordId);
          lockParents(cell.recordId);
          break;
        }
        default: {
          assert false;
          break;
        }
      }
    }
    // The session is closed after dispatch, so the next lookup of children or parents opens a
    // fresh one.
    dispatch(new ChangedEvent(this, true));
    closeSession();
  }

  private void lockParents(Long id) {
    openSession();
    Record rec = (Record) dbSession.getById(id);
    if (rec == null) return;
    // その親recordがロックされているなら、このレコードもロックされているとマーク。
    for (Long parentId: rec.getReferencedIds()) {
      int parentTable = tableIndex.getTableNumber(parentId);
      // Example: record 7 references parents 3 and 4 and only 4 is locked, so id 7 is added once
      // to its table's locked set.
      if (tableInfo(parentTable).isLocked(parentId)) {
        tableInfo(tableIndex.getTableNumber(id)).addLockedId(id);
      }
    }
  }
  
  @Override
  public synchronized TableLockInfo[] getLockedTables() {
    // The row order shown in the panel follows HashMap iteration, not table number.
    return tableInfos.values().toArray(new TableLockInfo[0]);
  }
  
  private TableLockInfo tableInfo(int tableNumber) {
    // tableNumber indexes RootIds.tableNumbers directly, so it must be a valid index into that
    // array.
    @SuppressWarnings("unchecked")
    Class<? extends Record> clazz = RootIds.tableNumbers[tableNumber];
    TableLockInfo tableInfo = tableInfos.get(clazz);
    if (tableInfo == null) {
      tableInfo = new TableLockInfo(clazz);
      tableInfos.put(clazz, tableInfo);
    }
    return tableInfo;
  }
  
  @Override
  public synchronized Set<String> getLockedPreferences() {
    // Returns a copy, so callers may iterate it while preferences are still being added.
    return new HashSet<>(lockedPreferences);
  }
  
  private void openSession() {
    if (dbSession == null) {
      dbSession = AppContext.database.getSession();
    }
  }
  
  private void closeSession() {
    if (dbSession != null) {
      dbSession.close();
      dbSession = null;
    }
  }
}
