/*
 * Event reporting records inserted into a store, identified by ID; toString adds an "INSERTED: "
 * prefix.
 */
package com.cm55.gs.orm;

import java.util.Set;

public class InsertedEvent<T extends Record> extends Event2<T> {
  
  public InsertedEvent(Object sender, Store<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }
  
  @Override
  public String toString() {
    return "INSERTED: " + super.toString();
  }
}
