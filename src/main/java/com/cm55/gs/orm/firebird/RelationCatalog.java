/*
 * Loads the names of all Firebird tables and views. It looks them up by exact name through a map
 * built on first use.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

import java.util.HashMap;
import java.util.Map;

@BeanMarker
public class RelationCatalog {
  
  Relation [] relations;
  
  Map<String, Relation> relationByName;
  
  public RelationCatalog(Session sql) {
    this.relations =  sql.createQuery(
        Relation.class, "select :relationName=rdb$relation_name from rdb$relations"
    ).toArray();
  }

  
  public Relation getRelation(String name) {
    if (relationByName == null) {
      relationByName = new HashMap<String, Relation>();
      for (Relation relation: relations) {
        relationByName.put(relation.relationName, relation);
      }
    }
    // An unknown name returns null. If two rows share a name, the later one wins.
    return relationByName.get(name);
  }
  

}
