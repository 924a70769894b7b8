/*
 * Base event naming a sender, the store involved and the set of affected record IDs; subclasses
 * change only the label in toString.
 */
package com.cm55.gs.orm;

import java.util.Set;

public class Event2<T extends Record> {

  public Object sender;
  public Store<T> store;
  public Set<Long> ids;
  
  public Event2(Object sender, Store<T> store, Set<Long> ids) {
    this.sender = sender;
    this.store = store;
    this.ids = ids;
  }
  
  public boolean containsId(Long id) {
    // Linear scan with equals, so boxed IDs are compared by value.
    for (Long i: ids) if (i.equals(id)) return true;
    return false;
  }
  
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // A null sender prints as "Sender(?)" instead of its class.
    if (sender == null) {
      buffer.append("Sender(?) ");
    } else {
      buffer.append("Sender(" + sender.getClass() +") ");
    }
    buffer.append(store.getRecordClass().getSimpleName()+ " ... ");
    for (Long id: ids) {
      buffer.append("  " +id);
    }
    return buffer.toString();
  }
}
