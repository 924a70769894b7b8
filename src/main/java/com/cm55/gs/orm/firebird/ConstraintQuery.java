/*
 * Static helpers that query Firebird's system tables for constraint names. One finds the
 * constraints on a table column. The other finds the constraints whose unique-key reference names
 * a given constraint.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ConstraintQuery {
  private static final Logger log = LoggerFactory.getLogger(ConstraintQuery.class);
  
  static String [] findConstraintNames(Session sql, String tableName, String fieldName) {
    if (log.isTraceEnabled()) log.trace("getFieldConstraint "+tableName+","+fieldName);
    // Both names are uppercased before the query, so callers may pass any case; for example,
    // "item","code" is looked up as ITEM and CODE.
    tableName = tableName.toUpperCase();
    fieldName = fieldName.toUpperCase();
    List<String> result = new ArrayList<>();
    QueryResult rs = sql.queryResult("select C.rdb$constraint_name from "
        +"rdb$relation_constraints  C left outer join rdb$index_segments I on I.rdb$index_name=C.rdb$index_name "
        +"where C.rdb$relation_name=? and I.rdb$field_name=?", tableName, fieldName);
    try {
      while (rs.next()) {
        // Names are returned as the driver gives them, without trimming.
        result.add((String)rs.getObject(0));
      }
      // The result is closed in finally, so it is released even if reading a row throws. No
      // matching rows gives an empty array.
      return result.toArray(new String[0]);
    }
    finally { rs.close(); }
  }
  
  static String [] findReferencingConstraints(Session sql, String integ) {
    // The constraint name is uppercased before it is compared with the reference column.
    integ = integ.toUpperCase();
    QueryResult rs = sql.queryResult("select C.RDB$constraint_name,C.rdb$relation_name,I.rdb$field_name "+
        "from rdb$relation_constraints  C left outer join rdb$index_segments I on I.rdb$index_name=C.rdb$index_name "+
        "left outer join rdb$ref_constraints R on R.rdb$constraint_name=c.rdb$constraint_name "+
        "where R.rdb$const_name_uq=?", integ
    );
    ArrayList<String> list = new ArrayList<String>();
    try {
      while (rs.next()) {
        String integName = rs.getString(0);
        String tableName = rs.getString(1);
        String fieldName = rs.getString(2);
        list.add(integName);
        // Each matching row is also printed to standard output as name, table and field.
        System.out.println(integName+","+tableName+","+fieldName);
      }      
    } finally {
      rs.close();
    }
    return list.toArray(new String[0]);
  }
  
}
