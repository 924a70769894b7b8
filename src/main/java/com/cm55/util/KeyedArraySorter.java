/*
 * Reorders targets in place so that slot i holds the target whose seedOf equals seeds[i]. If two
 * targets share a seed, the last one wins, and a seed with no match leaves null.
 */
package com.cm55.util;

import java.util.HashMap;
import java.util.Map;

public abstract class KeyedArraySorter<S,T> {

  public void reorderBySeeds(S[]seeds, T[]targets) {
    assert(seeds.length == targets.length);
    Map<S,T> map = new HashMap<>();
    for (T target:targets) {
      S seed = seedOf(target);
      map.put(seed, target);
    }
    for (int i = 0; i < targets.length; i++) {
      targets[i] = map.get(seeds[i]);
    }
  }

  protected abstract S seedOf(T target);

  public static abstract class IntKeyedSorter<T> extends KeyedArraySorter<Integer,T> {}

  public static abstract class LongKeyedSorter<T> extends KeyedArraySorter<Long,T> {}
}
