/*
 * Loads every table column from Firebird's relation fields table. It answers two lookups: a column
 * by table and field name, and all columns of one table. Both maps are built lazily on first call
 * from the loaded array and then reused.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationFieldCatalog {
  private static final Logger log = LoggerFactory.getLogger(RelationFieldCatalog.class);
  
  private RelationField [] relationFields;
  private Map<Pair<String, String>, RelationField> fieldByRelationAndName;
  private Map<String, Set<RelationField>> fieldsByRelation;
  
  public RelationFieldCatalog(Session sql) {
    relationFields = sql.createQuery(RelationField.class, 
      "select :fieldName=rdb$field_name,"+
      ":relationName=rdb$relation_name "+
      "from rdb$relation_fields"
    ).toArray();
  }
  
  public RelationField getRelationField(String relationName, String fieldName) {
    // Keys are (table, field) pairs of the names exactly as loaded. If the same pair appears
    // twice, the later row replaces the earlier one.
    if (fieldByRelationAndName == null) {
      fieldByRelationAndName = new HashMap<Pair<String,String>, RelationField>();
      for (RelationField relationField: relationFields) {
        Pair<String, String> tableField = new Pair<String,String>(relationField.relationName, relationField.fieldName);
        fieldByRelationAndName.put(tableField, relationField);
      }
    }
    // The lookup uses the given names as they are, with no case change or trimming, so they must
    // match the stored text exactly.
    return fieldByRelationAndName.get(new Pair<String,String>(relationName, fieldName));
  }
  
  public Set<RelationField> getRelationFieldSet(String aRelationName) {
    if (log.isTraceEnabled()) log.trace("getRelationFieldSet "+aRelationName);
    // SchemaCatalog calls this once per table during its construction, so the grouping is usually
    // built there.
    if (fieldsByRelation == null) {
      fieldsByRelation = new HashMap<>();
      for (RelationField relationField: relationFields) {
        if (log.isTraceEnabled()) log.trace("setting "+relationField.relationName);
        Set<RelationField> set = fieldsByRelation.get(relationField.relationName);
        if (set == null) {
          set = new HashSet<>();
          fieldsByRelation.put(relationField.relationName, set);
        }
        set.add(relationField);
      }
    }
    // A table with no loaded fields returns null rather than an empty set.
    Set<RelationField> set = fieldsByRelation.get(aRelationName);
    if (log.isTraceEnabled()) log.trace("result "+set);
    return set;
  }
  
}
