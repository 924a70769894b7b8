/*
 * The records of one store as a list in the store's default order. Subclasses give the order
 * through createDefaultComparator; null leaves the store's own order.
 */
package com.cm55.gs.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecordList<T extends Record2> {

  /** レコードの取得元 */
  protected final RecordStore<? extends T> store;

  public RecordList(RecordStore<? extends T> store) {
    this.store = store;
  }

  /** 既定の並び順 */
  public Comparator<?> createDefaultComparator() {
    return null;
  }

  /** ストアの全レコードを既定の並び順で返す */
  @SuppressWarnings("unchecked")
  public List<T> getRecords() {
    List<T> list = new ArrayList<T>(Arrays.asList(store.getAll(null)));
    Comparator<? super T> comparator = (Comparator<? super T>) createDefaultComparator();
    if (comparator != null) list.sort(comparator);
    return list;
  }
}
