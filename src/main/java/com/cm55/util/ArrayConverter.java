/*
 * A Converter that also takes its source as an array.
 */
package com.cm55.util;

public abstract class ArrayConverter<S, D> extends Converter<S, D> {

  public ArrayConverter(Class<D> elementClass) {
    super(elementClass);
  }

  /** 配列の各要素を変換する */
  public D[] convertArray(S[] source) {
    return toTypedArray(source);
  }
}
