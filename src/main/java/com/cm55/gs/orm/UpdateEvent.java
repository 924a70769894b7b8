/*
 * Event carrying the sender, the store and the ids of updated records; toString prefixes the base
 * text with UPDATED.
 */
package com.cm55.gs.orm;

import java.util.Set;

/**
 * レコード更新イベント。
 *
 */
public class UpdateEvent<T extends Record> extends Event2<T> {

  public UpdateEvent(Object sender, Store<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }
  
  @Override
  public String toString() {
    return "UPDATED: " + super.toString();
  }

}
