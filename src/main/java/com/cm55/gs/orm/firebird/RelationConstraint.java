/*
 * One Firebird relation constraint row: its name, its type and its index name, filled through the
 * setters. It sorts by constraint name.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * RELATION_CONSTRAINTレコードに対応します。
 *
 */
@BeanMarker
public class RelationConstraint implements Comparable<RelationConstraint> {
  private static final Logger log = LoggerFactory.getLogger(RelationConstraint.class);
  
  
  /** この制約の名前 */
  public String constraintName;
  
  public enum ConstraintType {
    PRIMARY_KEY, UNIQUE, NOT_NULL
  }
  /** 制約の種類 */
  public ConstraintType constraintType;
  
  /** インデックスの名前 */
  public String indexName;
  
  public void setConstraintName(String value) {
    // The name is trimmed, so sorting and comparing use it without surrounding spaces.
    constraintName = value.trim();
  }
  public void setConstraintType(String value) {
    value = value.trim();
    if (log.isTraceEnabled()) {
      log.trace("setConstraintType "+value);
    }
    // Only the three texts listed are accepted after trimming. Any other type value throws
    // IllegalStateException and stops loading the whole constraint list.
    if (value.equals("PRIMARY KEY")) constraintType = ConstraintType.PRIMARY_KEY;
    else if (value.equals("UNIQUE")) constraintType = ConstraintType.UNIQUE;
    else if (value.equals("NOT NULL")) constraintType = ConstraintType.NOT_NULL;
    else throw new IllegalStateException("Unsupported Type:"+value);
  }
  public void setIndexName(String value) {
    indexName = value;
  }
  

  @Override public int compareTo(RelationConstraint that) {
    // Ordering uses String.compareTo on the trimmed names, so it is case-sensitive.
    return this.constraintName.compareTo(that.constraintName);
  }
  
  @Override public String toString() {
    return "RelationConstraint "+constraintName+", "+constraintType+", "+indexName;
  }  
  
}
