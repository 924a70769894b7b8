/*
 * Static array helpers: removing nulls, binary search over a sorted range, in-place reversal of a
 * range, and copying or joining arrays with a runtime element type that is kept or chosen.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ArrayUtil {

  private static final Logger logger = LoggerFactory.getLogger(ArrayUtil.class);

  public static <T> T[] dropNulls(T[] array) {
    if (logger.isTraceEnabled())
      logger.trace(new StringBuilder("dropNull ").append(array.length).toString());
    int notNulls = 0;
    for (T value: array) {
      if (logger.isTraceEnabled())
        logger.trace(new StringBuilder(" ... ").append(value).toString());
      if (value != null)
        notNulls++;
    }
    if (logger.isTraceEnabled())
      logger.trace(new StringBuilder("notNulls ").append(notNulls).toString());
    // Returns the same array when nothing is null, so callers cannot count on a copy; otherwise a
    // new array of the input's runtime component type, in the same order.
    if (notNulls == array.length)
      return array;

    @SuppressWarnings("unchecked")
    T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), notNulls);
    int index = 0;
    for (T value: array) {
      if (value != null)
        newArray[index++] = value;
    }
    return newArray;
  }

  /**
   * Searches [fromIndex, toIndex), which must be sorted ascending by compareTo. A hit returns its
   * index, and a miss returns -(insertion point + 1), so key 5 in {1,3,7} gives -3. With
   * duplicates, any matching index may come back.
   */
  public static int binarySearch(Object[] array, int fromIndex, int toIndex, Object key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >> 1;
      Object midVal = array[mid];
      @SuppressWarnings("unchecked")
      int cmp = ((Comparable)midVal).compareTo(key);

      if (cmp < 0)
        low = mid + 1;
      else if (cmp > 0)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1); // key not found.
  }

  @SuppressWarnings("unchecked")
  public static int binarySearch(Object a[], int fromIndex, int toIndex, Object key, Comparator c) {
    // A null comparator falls back to the elements' own compareTo.
    if (c == null) {
      return binarySearch(a, fromIndex, toIndex, key);
    }
    int low = fromIndex;
    int high = toIndex - 1;
    while (low <= high) {
      int mid = (low + high) >> 1;
      Object midVal = a[mid];
      int cmp = c.compare(midVal, key);
      if (cmp < 0)
        low = mid + 1;
      else if (cmp > 0)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1); // key not found.
  }

  public static void reverse(char[] array) {
    reverse(array, 0, array.length);
  }

  public static void reverse(char[] array, int fromIndex, int toIndex) {
    // toIndex is exclusive; swapping ends inward turns {1,2,3,4} over 0..4 into {4,3,2,1}, and a
    // range of zero or one element stays unchanged.
    for (int t = fromIndex, f = toIndex - 1; t < f; t++, f--) {
      char w = array[t];
      array[t] = array[f];
      array[f] = w;
    }
  }

  public static void reverse(int[] array) {
    reverse(array, 0, array.length);
  }

  public static void reverse(int[] array, int fromIndex, int toIndex) {
    for (int t = fromIndex, f = toIndex - 1; t < f; t++, f--) {
      int w = array[t];
      array[t] = array[f];
      array[f] = w;
    }
  }

  public static void reverse(Object[] array) {
    reverse(array, 0, array.length);
  }

  public static void reverse(Object[] array, int fromIndex, int toIndex) {
    for (int t = fromIndex, f = toIndex - 1; t < f; t++, f--) {
      Object w = array[t];
      array[t] = array[f];
      array[f] = w;
    }
  }

  public static <T> Set<T> toSet(T[] array) {
    // Elements equal by equals collapse into one, and array order is not kept.
    Set<T> result = new HashSet<T>(array.length);
    for (T value: array) {
      result.add(value);
    }
    return result;
  }

  /** 同じ要素型の配列のコピーを返す */
  public static <T> T[] copyArray(T[] array) {
    // A shallow copy: a String[] input yields a String[] holding the same element references.
    @SuppressWarnings("unchecked")
    T[] copy = (T[])Array.newInstance(array.getClass().getComponentType(), array.length);
    System.arraycopy(array, 0, copy, 0, array.length);
    return copy;
  }

  /**
   * elementClass sets the result's runtime type and must accept every element, or arraycopy throws
   * ArrayStoreException; arrays join in argument order, and no arrays give an empty result.
   */
  public static <T> T[] concat(Class<?> elementClass, T[]... arrays) {
    // 配列の要素数を数える
    int length = 0;
    for (T[] array: arrays) {
      length += array.length;
    }

    // 配列を作成
    @SuppressWarnings("unchecked")
    T[] result = (T[])Array.newInstance(elementClass, length);

    int destIndex = 0;
    for (T[] src: arrays) {
      System.arraycopy(src, 0, result, destIndex, src.length);
      destIndex += src.length;
    }
    return result;
  }
}
