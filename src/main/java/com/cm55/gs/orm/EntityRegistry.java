/*
 * Converts between a long key and its parts: a table ID, a record ID, a type and a name. Guice's
 * ImplementedBy binds KeyCodec as the default implementation.
 */
package com.cm55.gs.orm;

import com.cm55.gs.db.keys.KeyCodec;
import com.google.inject.ImplementedBy;

@ImplementedBy(KeyCodec.class)
public interface EntityRegistry {

  public long getLong(int tableId, long id);
  
  public int getIntA(long key);
  
  public int getIntB(long key);

  public Class<? extends Record2> getType(long key);

  public String getName(long key);
  
  public long getLongB(long key);
  
}
