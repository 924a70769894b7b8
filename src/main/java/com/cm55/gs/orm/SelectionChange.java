/*
 * Carries a set of record ids selected by a source object, together with the store they came from,
 * so a listener can read the ids or load the one selected record.
 */
package com.cm55.gs.orm;

import java.util.HashSet;
import java.util.Set;

/**
 * 選択イベント。
 *
 */
public class SelectionChange<T> {
  
  private final Store store;
  
  /** このイベントのソース */
  public final Object source;

  /**
   * Set by which constructor built the event, not by the set size: a one-element set given to the
   * set constructor still yields true.
   */
  public final boolean multiple;
  
  private final Set<Long> ids;

  /** 選択が解除された（IDがひとつもない）イベントであるか */
  public final boolean cleared;
  
  SelectionChange(Object source, Store store, Long id) {
    this.store = store;
    this.source = source;
    ids = new HashSet<Long>();
    ids.add(id);
    this.multiple = false;
    cleared = false;
  }

  SelectionChange(Object source, Store store, Set<Long> idSet) {
    this.store = store;
    this.source = source;
    // Copies the caller's set, so later changes to it do not alter this event.
    ids = new HashSet<Long>(idSet);
    multiple = true;
    cleared = ids.isEmpty();
  }
  
  public boolean isUnique() {
    if (ids.size() == 1) {
      return true;
    }
    return false;
  }
  
  public Set<Long> getIds() {
    return ids;
  }
  
  @SuppressWarnings("unchecked")
  public T loadUnique() {
    // The assert runs only with assertions enabled; otherwise an empty set returns null, and a
    // larger set returns whichever record the set iterates first.
    assert(isUnique());
    for (Long id:ids) {
      return (T)store.getRecord(id);
    }
    return null;
  }
  
  @Override
  public String toString() {
    return "RecordSelectionEvent " + ids.size();
  }
}
