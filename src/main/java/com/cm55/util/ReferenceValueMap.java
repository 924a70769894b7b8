/*
 * Keeps values behind reference objects made by a subclass, so the garbage collector may reclaim
 * them, while keys stay strongly held in an inner HashMap. A key may also map to a null reference,
 * which stands for a null value and still counts as present. References that createReference
 * registers with referenceQueue show up there once reclaimed. purgeStale drains the queue and
 * drops their entries, and put, remove, size and clear call it first. Lookups treat a reclaimed
 * value like a missing one, and several bulk and view methods throw UnsupportedOperationException.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 値についての参照の種類を限定した（SoftReference /  WeakReference) Map
 * KeyとValueの保持クラスを切り離しているため、Valueのクラスが未確定でも使えるようになっている。
 * @param <K>　キーの型
 * @param <V> 値の型
 */
public abstract class ReferenceValueMap<K,V> implements Map<K,V> {

  /** ハッシュマップ */
  private final HashMap<Object,ValueReference<K,V>> hashMap;

  /** 参照無効になった値が移動するQueue */
  protected final ReferenceQueue<V> referenceQueue = new ReferenceQueue<V>();

  /**
   * 参照のインタフェース
   * @param <RK> キー
   * @param <RV> 値。ただしWeakReferenceがnullになるかもしれない
   */
  static protected interface ValueReference<RK,RV> {
    /**
     * Lets purgeStale find the map entry that a dequeued reference belongs to.
     */
    RK getKey();
    RV get();
    void clear();
  }

  /**
   * コンストラクタ
   */
  protected ReferenceValueMap() {
    hashMap = new HashMap<Object,ValueReference<K,V>>();
  }

  protected ReferenceValueMap(int initCapa) {
    hashMap = new HashMap<Object,ValueReference<K,V>>(initCapa);
  }

  protected ReferenceValueMap(int initCapa, float loadFactor) {
    hashMap = new HashMap<Object,ValueReference<K,V>>(initCapa, loadFactor);
  }

  /**
   * 値への参照を生成
   */
  protected abstract ValueReference<K,V> createReference(K key, V value);

  /**
   * 値のPut
   */
  public V put(K key, V value) {
    purgeStale();
    ValueReference<K,V> refValue = null;
    // A null value is stored as a null reference, so containsKey still reports the key and get
    // returns null.
    if (value != null) refValue = createReference(key, value);
    refValue = hashMap.put(key, refValue);
    if (refValue == null) return null;

    // The old value is null when it was never set, was null, or was already reclaimed. The
    // replaced reference no longer sits in the map, so purgeStale skips it if it is dequeued
    // later.
    V oldValue = refValue.get();
    if (oldValue != null) refValue.clear();
    return oldValue;
  }

  /**
   * 値の取得
   */
  public V get(Object key) {
    // No purge here, so a reclaimed entry can still be found and reads as null.
    ValueReference<K,V> refValue =  hashMap.get(key);
    if (refValue == null) return null;
    return refValue.get();
  }

  /**
   * キーが存在するかテスト：無効な参照はnullと認識する
   */
  @Override
  public boolean containsKey(Object key) {
    // A cleared reference yields false even though its entry stays in the map until it is purged.
    if (!hashMap.containsKey(key)) return false;
    ValueReference<K,V> refValue =  hashMap.get(key);
    if (refValue == null) return true;
    if (refValue.get() != null) return true;
    return false;
  }
  /**
   * 無効な参照を処理
   */
  protected void purgeStale() {
    while (true) {
      @SuppressWarnings("unchecked")
        ValueReference<K,V> refValue = (ValueReference<K,V>)referenceQueue.poll();
      if (refValue == null) break;
      Object key = refValue.getKey();
      // Identity check: if the key was put again after this reference was made, the map holds a
      // newer reference, and removing the key would drop that live value.
      if (hashMap.get(key) != refValue) continue;
      hashMap.remove(key);
    }
  }

  /**
   * エントリ数
   */
  @Override
  public int size() {
    // The count includes null-valued keys and any references cleared but not yet enqueued.
    purgeStale();
    return hashMap.size();
  }

  /**
   * 空判定。参照が切れてるのはnullに相当するので、
   * KEYが存在してもnullのこともある
   */
  @Override
  public boolean isEmpty() {
    // Goes through size(), so it also purges.
    if (size() == 0) return true;
    return false;
  }

  /**
   * nullも含めてクリア
   */
  public void clear() {
    purgeStale();
    hashMap.clear();
  }

  /**
   * 指定キーのエントリを削除し、有効な旧値を返す
   */
  public V remove(Object key) {
    purgeStale();
    ValueReference<K,V> refValue = hashMap.remove(key);
    if (refValue == null) return null;

    V oldValue = refValue.get();
    if (oldValue != null) refValue.clear();

    return oldValue;
  }

  /**
   * 参照が有効なエントリーだけスキャンする
   */
  public void forEachLive(EntryConsumer scanner) {
    // Does not purge; null-valued keys are passed with a null value and reclaimed entries are
    // skipped. The value is held in a local, so it stays reachable while the consumer runs.
    for (Iterator<Map.Entry<Object,ValueReference<K,V>>>
           it=hashMap.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry<Object,ValueReference<K,V>> entry = it.next();

        ValueReference<K,V> refValue = entry.getValue();
        V value = null;
        if (refValue == null || (value = refValue.get()) != null) {
          scanner.accept(entry.getKey(), value);
        }
      }
  }


  @Override
  public boolean containsValue(Object o) {
    throw new UnsupportedOperationException();
  }

  /**
   * サポートしない
   */
  @Override
  public void putAll(Map m) {
    throw new UnsupportedOperationException();
  }
  /**
   * サポートしない
   */
  @Override
  public Set<K> keySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * 参照が有効な値の一覧を返す
   */
  public Collection<V> values() {
    // Returns a new list with only non-null values; unlike forEachLive, null-valued keys are left
    // out.
    ArrayList<V> result = new ArrayList<V>();

    for (ValueReference<K,V> refValue:hashMap.values()) {
      if (refValue == null) continue;
      V value = refValue.get();
      if (value == null) continue;
      result.add(value);
    }
    return result;
  }

  /**
   * サポートしない
   */
  public Set<Map.Entry<K,V>> entrySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * スキャナのinterface
   */
  public interface EntryConsumer {
    /**
     * Keys and values arrive as Object, whatever the map's type parameters are.
     */
    void accept(Object key, Object value);
  }
}
