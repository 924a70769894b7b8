/*
 * Mutable holder pairing a record with extra data; the one-argument constructor leaves the extra
 * data null.
 */
package com.cm55.gs.orm;

/**
 * Tuple of record and additional data.
 *
 * @param <T> Record type
 * @param <S> Additional data type
 */
public class Pair<T, S> {

  public T record;
  public S additional;
  public Pair(T record, S additional) {
    this.record = record;
    this.additional = additional;
  }

  public Pair(T record) {
    this(record, null);
  }

}
