/*
 * Loads all rows of Firebird's relation constraints table as RelationConstraint objects, sorted by
 * constraint name. It logs them when trace logging is on.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;

public class ConstraintCatalog {
  private static final Logger log = LoggerFactory.getLogger(ConstraintCatalog.class);
  
  private RelationConstraint [] constraints;
  
  public ConstraintCatalog(Session sql) {
    constraints = sql.createQuery(RelationConstraint.class, 
        "select :constraintName=rdb$constraint_name,"+
        ":constraintType=rdb$constraint_type,"+
        ":indexName=rdb$index_name"+
        " from rdb$relation_constraints"
    ).toArray();
    // The sort uses RelationConstraint.compareTo, so the order is by constraint name.
    Arrays.sort(constraints);
    
    if (log.isTraceEnabled()) {
      log.trace("RelationConstraints ... ");
      for (RelationConstraint constraint: constraints) {
        log.trace("  "+constraint);
      }
    }
    
  }

}
