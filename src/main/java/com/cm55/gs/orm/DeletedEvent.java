/*
 * Event reporting records deleted from a store, identified by ID; toString adds a "DELETED: "
 * prefix.
 */
package com.cm55.gs.orm;

import java.util.Set;

public class DeletedEvent<T extends Record> extends Event2<T> {

  public DeletedEvent(Object sender, Store<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }

  @Override
  public String toString() {
    return "DELETED: " + super.toString();
  }
}
