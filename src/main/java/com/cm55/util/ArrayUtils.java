/*
 * Builds new, longer arrays from int, long and Object arrays without changing the inputs. Each
 * append wraps its single value in a one-element array and passes it to the matching concat.
 * concat allocates an array of the combined length and copies dst and then add into it. A null dst
 * counts as empty, so building can start from nothing, but add must not be null. appendWithType
 * does the same for a typed array, creating it through reflection so the result really has element
 * type clazz.
 */
package com.cm55.util;

import java.lang.reflect.Array;

/**
 * 配列ユーティリティ
 * 
 *
 */
public class ArrayUtils {

  /** int配列にプリミティブのintを追加する */
  public static int[] append(int[] dst, int add) {

    // Example: append({1,2}, 3) calls concat({1,2},{3}) and returns {1,2,3}.
    return concat(dst, new int[] { add });
  }

  /** int配列にint配列を追加する */
  public static int[] concat(int[] dst, int[] add) {

    // 両辺のサイズ
    int dst_length = dst == null ? 0 : dst.length;

    // 合計サイズの配列を生成
    int[] result = new int[dst_length + add.length];

    // dst_length > 0なら
    if (dst_length > 0) {
      // dstの内容をコピー
      System.arraycopy(dst, 0, result, 0, dst_length);
    }

    // addの内容をコピー
    System.arraycopy(add, 0, result, dst_length, add.length);

    return result;
  }

  /** long配列にプリミティブのlongを追加する */
  public static long[] append(long[] dst, long add) {

    return concat(dst, new long[] { add });
  }

  /** long配列にlong配列を追加する */
  public static long[] concat(long[] dst, long[] add) {

    // 両辺のサイズ
    int dst_length = dst == null ? 0 : dst.length;

    // 合計サイズの配列を生成
    long[] result = new long[dst_length + add.length];

    // dst_length > 0なら
    if (dst_length > 0) {
      // dstの内容をコピー
      System.arraycopy(dst, 0, result, 0, dst_length);
    }

    // addの内容をコピー
    System.arraycopy(add, 0, result, dst_length, add.length);

    return result;
  }

  /** Object配列にObjectを追加する */
  public static Object[] append(Object[] dst, Object add) {

    return concat(dst, new Object[] { add });
  }

  /** Object配列にObject配列を追加する */
  public static Object[] concat(Object[] dst, Object[] add) {

    // 両辺のサイズ
    int dst_length = dst == null ? 0 : dst.length;

    // 合計サイズの配列を生成
    Object[] result = new Object[dst_length + add.length];

    // dst_length > 0なら
    if (dst_length > 0) {
      // dstの内容をコピー
      System.arraycopy(dst, 0, result, 0, dst_length);
    }

    // addの内容をコピー
    System.arraycopy(add, 0, result, dst_length, add.length);

    return result;
  }

  /** 指定された要素型の配列に値を追加した新しい配列を返す */
  @SuppressWarnings("unchecked")
  public static <T> T[] appendWithType(T[] src, T data, Class<T> clazz) {

    Object[] dst;
    int index;
    if (src == null) {
      // With no source array the result holds only the new element, so appendWithType(null, x,
      // C.class) returns a one-element C[].
      dst = (Object[]) Array.newInstance(clazz, 1);
      index = 0;
    }
    else {
      // Array.newInstance creates an array whose run-time type is clazz's array type, which is why
      // the unchecked cast to T[] at the end holds for callers.
      dst = (Object[]) Array.newInstance(clazz, src.length + 1);
      System.arraycopy(src, 0, dst, 0, src.length);
      index = src.length;
    }

    dst[index] = data;
    return (T[]) dst;
  }
}
