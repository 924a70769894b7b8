/*
 * Stand-in server (see StandInServer): the server side of one terminal session. It holds its
 * table, record and preference locks in one registry shared by all sessions until reset or close;
 * a lock another session holds, or a record or preference changed in the database since the
 * terminal read it, is refused with a SessionErr.
 */
package com.cm55.gs.server;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.gs.orm.synch.SessionErr;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class StandInSession implements RMISession {

  /** ロック（テーブル番号Integer、レコードIDLong、設定名String）とその保持セッション */
  static final Map<Object, StandInSession> locks = new HashMap<>();

  static final SessionErr IN_USE = new SessionErr("他の端末で使用中です");
  static final SessionErr CHANGED = new SessionErr("他の端末で変更されています。読み込み直してください");

  private static final EntityRegistry keys = InjectorHolder.get(EntityRegistry.class);

  private final StandInClient client;

  StandInSession(StandInClient client) {
    this.client = client;
  }

  public SessionErr lockTable(int tableId) {
    synchronized (locks) {
      for (Map.Entry<Object, StandInSession> e : locks.entrySet()) {
        if (e.getValue() == this) continue;
        if (e.getKey().equals(tableId)) return IN_USE;
        if (e.getKey() instanceof Long id && keys.getTableNumber(id) == tableId) return IN_USE;
      }
      locks.put(tableId, this);
      return null;
    }
  }

  public SessionErr lockRecord(LockRequest lock) {
    return lockRecords(Set.of(lock));
  }

  public SessionErr lockRecords(Set<LockRequest> requests) {
    synchronized (locks) {
      Session session = AppContext.database.getSession();
      try {
        for (LockRequest r : requests) {
          if (!free(r.recordId) || !free(keys.getTableNumber(r.recordId))) return IN_USE;
          String table = TableMapping.getMappingByNumber(keys.getTableNumber(r.recordId)).getTableName();
          Integer version = session.queryObject("select f_rec_version from " + table + " where f_id=?", r.recordId);
          if (version != null && version != r.recVersion) return CHANGED;
        }
      } finally {
        session.close();
      }
      for (LockRequest r : requests) locks.put(r.recordId, this);
      return null;
    }
  }

  public SessionErr lockPreference(String name, Integer prevValue) {
    synchronized (locks) {
      if (!free(name)) return IN_USE;
      Session session = AppContext.database.getSession();
      try {
        Integer version = session.queryObject("select f_rec_version from gs_preference where prf_key=?", name);
        if (!Objects.equals(version, prevValue)) return CHANGED;
      } finally {
        session.close();
      }
      locks.put(name, this);
      return null;
    }
  }

  private boolean free(Object key) {
    StandInSession owner = locks.get(key);
    return owner == null || owner == this;
  }

  public void reset() {
    synchronized (locks) {
      locks.values().removeIf(s -> s == this);
    }
  }

  public void close() {
    reset();
    synchronized (client.sessions) {
      client.sessions.remove(this);
    }
  }
}
