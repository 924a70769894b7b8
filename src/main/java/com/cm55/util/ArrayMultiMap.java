/*
 * Another name for MultiMap; everything is inherited from it.
 */
package com.cm55.util;

public class ArrayMultiMap<K, V> extends MultiMap<K, V> {

  public ArrayMultiMap(Class<V> elementClass) {
    super(elementClass);
  }
}
