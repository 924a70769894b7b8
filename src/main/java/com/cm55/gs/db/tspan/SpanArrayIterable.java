/*
 * Lets a span array be used in a for-each loop, creating a new SpanArrayIterator over this wrapper
 * on each call.
 */
package com.cm55.gs.db.tspan;

import java.util.Iterator;

class SpanArrayIterable implements Iterable {
  
  final GenericSpan.Array array;
  
  SpanArrayIterable(GenericSpan.Array array) {
    this.array = array;
  }

  public Iterator iterator() {
    return new SpanArrayIterator(this);
  }
}
