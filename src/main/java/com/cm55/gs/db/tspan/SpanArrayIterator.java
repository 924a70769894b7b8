/*
 * Walks the spans of a GenericSpan.Array in their stored (sorted) order; SpanArrayIterable hands it
 * out. The array is not changed through it.
 */
package com.cm55.gs.db.tspan;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SpanArrayIterator implements Iterator {

  private final GenericSpan[] spans;
  private int index;

  SpanArrayIterator(SpanArrayIterable iterable) {
    this.spans = iterable.array.spans;
  }

  public boolean hasNext() {
    return index < spans.length;
  }

  public Object next() {
    if (index >= spans.length) throw new NoSuchElementException();
    return spans[index++];
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
