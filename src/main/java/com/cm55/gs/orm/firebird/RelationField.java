/*
 * One column of a Firebird table (an rdb$relation_fields row).
 */
package com.cm55.gs.orm.firebird;

import com.cm55.util.BeanMarker;

@BeanMarker
public class RelationField {

  /** カラム名 */
  public String fieldName;

  /** テーブル名 */
  public String relationName;

  @Override
  public String toString() {
    return relationName + "." + fieldName;
  }
}
