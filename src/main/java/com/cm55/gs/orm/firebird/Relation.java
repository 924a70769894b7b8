/*
 * One Firebird table or view (an rdb$relations row) with the set of its columns.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.util.BeanMarker;

import java.util.Set;

@BeanMarker
public class Relation {

  /** テーブル名 */
  public String relationName;

  /** カラム群 */
  public Set<RelationField> relationFieldSet;

  @Override
  public String toString() {
    return "Relation:" + relationName;
  }
}
