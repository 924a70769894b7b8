/*
 * Yields results one object at a time or all at once as an array, and is closed when done.
 */
package com.cm55.gs.orm;

public interface Cursor2<T> {

  T next();
  
  T[] toArray();
  
  void close();
  
}
