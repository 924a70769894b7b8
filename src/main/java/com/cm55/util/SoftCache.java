/*
 * A map whose values are held through soft references, so the garbage collector may clear them
 * under memory pressure. createReference supplies ReferenceValueMap with a SoftEntry for each
 * stored value.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A Map with soft references to values.
 */
public class SoftCache<K, V> extends ReferenceValueMap<K, V> {
  public SoftCache() {}

  public SoftCache(int initialCapacity) {
    super(initialCapacity);
  }

  public SoftCache(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  @Override
  protected ValueReference<K, V> createReference(K key, V value) {
    // Registering with referenceQueue means the entry is enqueued once its value has been cleared.
    return new SoftEntry<K, V>(key, value, referenceQueue);
  }

  protected static class SoftEntry<RK, RV> extends SoftReference<RV> implements ValueReference<RK, RV> {
    /**
     * The key is kept strongly next to the soft value, so getKey still works after the value is
     * gone.
     */
    protected final RK key;

    protected SoftEntry(RK key, RV value, ReferenceQueue<RV> refQueue) {
      super(value, refQueue);
      this.key = key;
    }

    public RK getKey() {
      return key;
    }

    public String toString() {
      Object referent = super.get();
      // A cleared value prints as (null) instead of failing.
      if (referent == null)
        return "(null)";
      return referent.toString();
    }
  }
}
