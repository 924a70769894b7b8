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
  
  /** テーブル番号 */
  public int getTableNumber(long key);

  /** テーブルコード（端末番号） */
  public int getTableCode(long key);

  /** 生成値 */
  public long getGeneratedId(long key);

  public Class<? extends Record2> getType(long key);

  public String getName(long key);

  public default Class<? extends Record2> getEntityClass(long key) {return getType(key);}

  public default String describeRecord(long key) {return getName(key);}
  
}
