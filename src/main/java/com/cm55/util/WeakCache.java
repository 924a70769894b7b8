/*
 * Map whose values are stored through weak references registered with the inherited reference
 * queue, with each key kept alongside its value's reference.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakCache<K,V> extends ReferenceValueMap<K,V> {
  public WeakCache() { }
  public WeakCache(int ic) { super(ic); }
  public WeakCache(int ic, float lf) { super(ic, lf); }

  protected ValueReference<K,V> createReference(K key, V value) { 
    return new WeakEntry<K,V>(key, value, referenceQueue);
  }

  protected static class WeakEntry <RK,RV> extends WeakReference<RV> 
      implements ValueReference<RK,RV> {
    /**
     * Kept on the entry because the weak reference itself holds only the value.
     */
    protected final RK key;
    protected WeakEntry(RK key, RV value, ReferenceQueue<RV> refQueue) {
      super(value, refQueue);
      this.key = key;
    }
    public RK getKey() { return key; }

    public String toString() {
      RV value = super.get();
      // The value may already have been collected, in which case "(null)" is printed.
      if (value == null) return "(null)";       
      return value.toString();
    }
  }
}
