/*
 * Collects the delayed operations (stock moves and the like) that a business action registers while
 * it writes its records, by the ids of their DelayedTrxRecord rows. tryExecute runs each one in the
 * caller's session, after all records are written and before the commit, skipping those already
 * done (so a merged collection may be run again); an operation that fails raises OrmException, so
 * the caller's save point is rolled back. merge takes over another collection's operations.
 */
package com.cm55.gs.orm;

import com.cm55.gs.db.DelayedTrxRecord;

import java.util.ArrayList;
import java.util.List;

public class Transaction3 {

  /** 遅延処理レコードのID、登録順 */
  private final List<Long> ids = new ArrayList<Long>();

  /** 遅延処理を登録する */
  public Transaction3 addId(Long id) {
    ids.add(id);
    return this;
  }

  /** 別の遅延処理群を加える */
  public Transaction3 merge(Transaction3 other) {
    if (other != null) ids.addAll(other.ids);
    return this;
  }

  public List<Long> getIds() {
    return ids;
  }

  /** 登録順に実行する。処理済みのものは飛ばす。失敗があればOrmException */
  public void tryExecute(Session session) {
    for (Long id : ids) {
      DelayedTrxRecord record = session.getById(id);
      if (record != null && record.isDone()) continue;
      if (record == null || !record.toDelayedTrx().execute(session))
        throw new OrmException(session.getMetadata(), session, null);
    }
  }
}
