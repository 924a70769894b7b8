/*
 * A map from each key to the list of values put under it, in the order they were put. Keys keep
 * their first insertion order. A key never put gives an empty list or array.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {

  /** 配列を作るときの要素のクラス */
  protected final Class<V> elementClass;

  protected final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

  public MultiMap(Class<V> elementClass) {
    this.elementClass = elementClass;
  }

  /** キーに値を追加する */
  public void put(K key, V value) {
    List<V> list = map.get(key);
    if (list == null) map.put(key, list = new ArrayList<V>());
    list.add(value);
  }

  /** キーの値のリスト。無ければ空 */
  public List<V> get(K key) {
    List<V> list = map.get(key);
    if (list == null) return Collections.emptyList();
    return Collections.unmodifiableList(list);
  }

  /** キーの値の配列。無ければ空 */
  @SuppressWarnings("unchecked")
  public V[] getArray(K key) {
    List<V> list = get(key);
    return list.toArray((V[]) Array.newInstance(elementClass, list.size()));
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  /** キーの数 */
  public int size() {
    return map.size();
  }
}
