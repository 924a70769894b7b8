/*
 * Builds a snapshot of the database schema at construction: tables, their columns, indexes and
 * constraints. Fields are loaded before indexes so each table gets its column set. Lookups after
 * that use the snapshot and never query again.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SchemaCatalog {

  private static final Logger log = LoggerFactory.getLogger(SchemaCatalog.class);
  
  public  RelationCatalog relationCatalog;
  public RelationFieldCatalog relationFieldCatalog;
  public IndexCatalog indexCatalog;
  public ConstraintCatalog constraintList;
    
  public SchemaCatalog(Session sql) {
    this.relationCatalog = new RelationCatalog(sql);
    this.relationFieldCatalog =  new RelationFieldCatalog(sql);
    
    // Each table gets its column set from the field catalog; a table with no fields gets null.
    // Every set is also printed to standard output.
    for (Relation relation: relationCatalog.relations) {
      relation.relationFieldSet = relationFieldCatalog.getRelationFieldSet(relation.relationName);
      System.out.println(relation.relationFieldSet+"");
    }
    
    this.indexCatalog = new IndexCatalog(sql);
    this.constraintList  = new ConstraintCatalog(sql);
  }

  public Relation getRelation(String relationName) {
    return relationCatalog.getRelation(relationName);
  }
  
  public Set<Relation> getAllRelations() {
    // Returns a new set on each call, so changing it does not touch the catalog's table array.
    return new HashSet<Relation>(Arrays.asList(relationCatalog.relations));
  }  
  
}
