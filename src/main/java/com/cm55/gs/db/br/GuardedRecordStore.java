/*
 * Wraps a Store so that subclasses run prepareRecord after a successful insert and before a record
 * delete, and prepareDelete before every delete. The readOnly flag skips only the prepareRecord
 * calls.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;

/**
 * 挿入・更新・削除の際に前処理を行うストア
 */
abstract class GuardedRecordStore<T extends Record>  extends Store<T> {

  /** 真ならば挿入・更新の際の前処理を行わない */
  protected boolean readOnly;
  
  protected GuardedRecordStore(Session session, TableMapping mapping) {
    super(session, mapping);
  }

  /** ReadOnlyを設定 */
  void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  @Override
  public boolean insert(Object sender, T rec) {
    if (readOnly) return super.insert(sender, rec);
    // A failed insert returns false without calling prepareRecord.
    if (!super.insert(sender, rec)) return false;
    prepareRecord(rec);
    return true;
  }
  
  abstract void prepareRecord(T rec);
  
  @Override
  public int update(Object sender, T rec) {
    if (readOnly) return super.update(sender, rec);
    prepareRecord(rec);
    return super.update(sender, rec);
  }
  
  @Override
  public int delete(Object sender, T rec) {
    // Unlike the other two overrides, this runs whatever readOnly holds.
    prepareDelete(rec);
    return super.delete(sender, rec);
  }
  
  abstract void prepareDelete(T rec);
  
}
