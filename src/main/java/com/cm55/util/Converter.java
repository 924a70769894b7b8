/*
 * Converts each element of an array or collection with the subclass's convert and collects the
 * results into a typed array, list or set. convertArray and toSet go through toTypedArray, which
 * uses elementClass or, when that is null, the class of the first converted element.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 要素を変換するフレームワーク
 *
 * @param <S> 変換元の型
 * @param <D> 変換先の型
 */
public abstract class Converter<S, D> {

  protected Class<D> elementClass;

  public Converter(Class<D> elementClass) {
    this.elementClass = elementClass;
  }

  /** 変換処理を行う */
  protected abstract D convert(S source);

  @SuppressWarnings("unchecked")
  public D[] convertArray(Collection<S> source) {
    return toTypedArray(source.toArray());
  }

  /** sourceをD[]に変換する */
  public D[] toTypedArray(Object[] source) {
    List<D> temp = toArrayList(source);

    // elementClassが設定されていなければ、最初の要素からクラスを決定する。
    Class<D> ec = elementClass;
    // With no elementClass, an empty source makes get(0) throw IndexOutOfBoundsException, and a
    // class taken from the first element must also fit every later element.
    if (ec == null)
      ec = (Class<D>)temp.get(0).getClass();

    D[] result = (D[])Array.newInstance(ec, temp.size());
    return temp.toArray(result);
  }

  /** sourceをArrayListに変換する */
  public ArrayList<D> toArrayList(Object[] source) {
    ArrayList<D> result = new ArrayList<D>(source.length);
    for (Object o: source) {
      result.add(convert((S)o));
    }
    return result;
  }

  /** sourceをListに変換する */
  public List<D> toList(Object[] source) {
    ArrayList<D> result = new ArrayList<D>(source.length);
    for (Object o: source) {
      result.add(convert((S)o));
    }
    return result;
  }

  /** sourceをSetに変換する */
  public Set<D> toSet(Object[] source) {
    Set<D> result = new HashSet<D>(source.length);
    // Converts to an array first, so results equal by equals collapse only afterwards.
    for (D o: toTypedArray(source))
      result.add(o);
    return result;
  }

  public static <D> ArrayList<D> asArrayList(D[] array) {
    // Copies into a new resizable list that is independent of the array and free to grow.
    return new ArrayList<D>(Arrays.asList(array));
  }

}
