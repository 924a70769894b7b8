/*
 * Event reporting records locked in a store, identified by ID; toString adds a "LOCKED: " prefix.
 */
package com.cm55.gs.orm;

import java.util.Set;

public class LockedEvent<T extends Record> extends Event2<T> {
  
  public LockedEvent(Object sender, Store<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }
  
  @Override
  public String toString() {
    return "LOCKED: " + super.toString();
  }
}
