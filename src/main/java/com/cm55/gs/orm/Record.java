/*
 * Generic record with an f_id primary key and an f_rec_version column, plus an in-memory entity
 * state kept as an enum ordinal. Referrer lookups walk the mapping's referredFrom tables and, for
 * columns that depend on this record's class, ask the database whether any row points at this
 * f_id. synchronize hands deletion by id to the session, which must be a DbSession.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.TableMapping.FieldMapping;
import com.cm55.gs.orm.synch.SessionErr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * アプリケーションに依存しない汎用のレコード
 */

public class Record extends Record2 implements Serializable {
  
  private static final long serialVersionUID = -231447285577876889L;

  /** レコードID */
  @Column(primaryKey=true)
  public Long f_id;
  
  /** レコードバージョン */
  @Column(description="レコードバージョン")
  public int f_rec_version;

  public static enum EntityStateKind {
    NEWLY("新規"), EXISTING("既存"), DELETED("削除済");
    public final String desc;
    private EntityStateKind(String desc) {
      this.desc = desc;
    }
  }
  /**
   * Holds the EntityStateKind ordinal; a new record starts as NEWLY, and since the field is
   * transient it returns to 0, NEWLY, after deserialization.
   */
  transient int stateIndex;

  public Long getId() {
    return f_id;
  }

  public void setId(Long value) {
    f_id = value;
  }
  
  @Override
  public String toString() {
    String className = getClass().getName();
    // Keeps only the simple class name, so class com.x.Item with f_id 7 prints Item(7).
    int index = className.lastIndexOf('.'); 
    if (index >= 0) className = className.substring(index + 1);

    return className + "(" + f_id + ")";
  }

  /** レコードの状態を取得する */
  public EntityStateKind getEntityState() {
    return EntityStateKind.values()[stateIndex];
  }

  public void setState(EntityStateKind state) {
    this.stateIndex = state.ordinal();
  }
  
  @Override
  public SessionErr synchronize(Object sender) {
    // The cast throws ClassCastException unless the record's session is a DbSession.
    return ((DbSession) getSession()).lockRecord(f_id);
  }
  
  public Set<Class<? extends Record>> getReferrerClasses() {
    // Lists every table that references this one, without asking whether any row actually does.
    TableMapping mapping = getMapping();
    Set<Class<? extends Record>>set = new HashSet<Class<? extends Record>>();
    for (TableMapping referer: mapping.referredFrom) {
      set.add((Class<? extends Record>) referer.getRecordClass());
    }
    return set;
  }

  /** 自身を参照してるクラスを検索する */
  public Set<Class<? extends Record>> findReferrerClasses() {
    TableMapping mapping = getMapping();
    StringBuilder buf = new StringBuilder();
    int count = 0;
    // One combined query ORs a correlated count per referencing column; when no column references
    // this class, or no row points at this f_id, the empty set is returned without per-table
    // queries.
    for (TableMapping referer: mapping.referredFrom) {
      if (!Record.class.isAssignableFrom(referer.recordClass)) continue;
      for (FieldMapping dbField: referer.fields) {
        if (dbField.getDependsOn().contains(mapping.getRecordClass())) {
          if (count != 0) buf.append(" or ");
          buf
            .append("(select count(*) from " + referer.getTableName() 
                + " where " + dbField.getColumnName() + "=TBL.f_id)>0");
          count++;
        }
      }
    }
    if (count == 0) return new HashSet<Class<? extends Record>>();
    String sql = "select count(*) from " + mapping.getTableName() + " TBL" 
        + " where TBL.f_id=" + f_id + " and (" + buf + ")";
    if (getSession().executeUpdate(sql) <= 0) return new HashSet<Class<? extends Record>>();
    
    Set<Class<? extends Record>> result = new HashSet<Class<? extends Record>>();
    // Only after a hit is each referencing table queried on its own to learn which ones hold
    // references.
    for (TableMapping referer: mapping.referredFrom) {
      if (!Record.class.isAssignableFrom(referer.recordClass)) continue;
      StringBuilder buf1 = new StringBuilder();
      int count1 = 0;
      for (FieldMapping dbField: referer.fields) {
        if (dbField.getDependsOn().contains(mapping.getRecordClass())) {
          if (count1 != 0) buf1.append(" or ");
          buf1
            .append("(select count(*) from " + referer.getTableName() 
                + " where " + dbField.getColumnName() + "=TBL.f_id)>0");
          count1++;
        }
      }
      String sql1 = "select count(*) from " + mapping.getTableName() + " TBL" 
          + " where TBL.f_id=" + f_id + " and (" + buf1 + ")";
      if (getSession().executeUpdate(sql1) <= 0) continue;
      result.add((Class<? extends Record>) referer.getRecordClass());
    }
    return result;
  }
  
  /** 除外指定をのぞき見つける*/
  public Set<Class<? extends Record>> findReferrersExcept(Set<Class<? extends Record>>except) {
    Set<Class<? extends Record>>set = findReferrerClasses();
    // The excluded classes are removed from the newly built set, so the caller's set is not
    // modified.
    set.removeAll(except);
    return set;
    
  }
  
  /** 参照記述を生成する */
  public String describeReferrers(Set<Class<? extends Record>> except) {
    Set<Class<? extends Record>> set = findReferrersExcept(except);
    // Returns null when nothing outside except refers to this record; otherwise the table names
    // separated by spaces, in HashSet order.
    if (set.size() == 0) return null;
    StringBuilder buf = new StringBuilder();
    buf.append("次のテーブルから参照されています：");
    for (Class<?extends Record>clazz: set) {
      TableMapping mapping = TableMapping.getMapping(clazz);
      buf.append(mapping.getTableName() + " ");
    }
    return buf.toString();
  }
  
  /** IDの順序を決める比較子 */
  public static abstract class IdComparator implements java.util.Comparator<Long> {
  }

  // 指定レコードの順序識別
  public static abstract class IdOrderComparator {
    protected Map<Long,Integer> indexById = new HashMap<Long, Integer>();
    
    public int compareById(Long id1, Long id2) {
      Integer i1 = indexById.get(id1);
      // Ids missing from indexById sort after all mapped ids.
      int n1 = i1 == null ? Integer.MAX_VALUE : i1.intValue();

      Integer i2 = indexById.get(id2);
      int n2 = i2 == null ? Integer.MAX_VALUE : i2.intValue();
      return n1 - n2;
    }
  }
  
}
