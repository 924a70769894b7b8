/*
 * Caches values by key for one session. get looks in the cache first and asks fetchValues for the
 * keys it lacks, in one call; keys that fetchValues doesn't return are remembered as null.
 */
package com.cm55.gs.orm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ValueCache<K, V> {

  /** 取得に使うセッション */
  protected Session connection;

  private final Map<K, V> cache = new HashMap<K, V>();

  public ValueCache(Session connection) {
    this.connection = connection;
  }

  /** キャッシュにないキーの値をまとめて取得する */
  public abstract Map<K, V> fetchValues(Set<K> keys);

  public V get(K key) {
    Set<K> keys = new HashSet<K>();
    keys.add(key);
    return getAll(keys).get(key);
  }

  public Map<K, V> getAll(Set<K> keys) {
    Set<K> rest = new HashSet<K>(keys);
    rest.removeAll(cache.keySet());
    if (rest.size() > 0) {
      Map<K, V> fetched = fetchValues(rest);
      for (K key : rest) cache.put(key, fetched.get(key));
    }
    Map<K, V> result = new HashMap<K, V>();
    for (K key : keys) result.put(key, cache.get(key));
    return result;
  }
}
