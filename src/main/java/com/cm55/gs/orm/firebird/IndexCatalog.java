/*
 * Loads every Firebird index and its column segments. Each segment is attached to its owning index
 * at the segment's field position. Lookups by index name or by table build their maps lazily on
 * first use and reuse them after that.
 */
package com.cm55.gs.orm.firebird;

import com.cm55.gs.orm.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IndexCatalog {
  
  private IndexRecord [] indexes;
  private Map<String, IndexRecord> indexByName;
  private Map<String, Set<IndexRecord>> indexesByRelation;
  
  public IndexCatalog(Session sql) {
    indexes = sql.createQuery(IndexRecord.class, 
        "select :indexName=rdb$index_name,"+
        ":relationName=rdb$relation_name,"+
        ":uniqueFlag=rdb$unique_flag,"+
        ":segmentCount=rdb$segment_count "+
        " from rdb$indices"
    ).toArray();
    
    IndexSegment [] segments = sql.createQuery(IndexSegment.class, 
      "select :indexName=rdb$index_name,"+
      ":fieldName=rdb$field_name,"+
      ":fieldPosition=rdb$field_position,"+
      ":statistics=rdb$statistics "+
      " from rdb$index_segments"
    ).toArray();
    for (IndexSegment seg: segments) {
      // Segment lookup goes through getIndex, so the name map is built here during construction.
      IndexRecord index = getIndex(seg.indexName);
      // The position number read from the system table is used directly as the array slot.
      index.indexSegments[seg.fieldPosition] = seg;
    }
  }
  
  public IndexRecord getIndex(String indexName) {
    indexName = indexName.toUpperCase();
    // The map is built once; indexes cannot change after construction, so it never goes stale.
    if (indexByName == null) {
      indexByName = new HashMap<String, IndexRecord>();
      for (IndexRecord index: indexes) indexByName.put(index.indexName, index);
    }
    // The argument is uppercased but the stored names are used as loaded. An unknown name returns
    // null.
    return indexByName.get(indexName);
  }
  
  public Set<IndexRecord> getIndexesOfRelation(String relationName) {
    relationName = relationName.toUpperCase();
    if (indexesByRelation == null) {
      indexesByRelation = new HashMap<String, Set<IndexRecord>>();
      for (IndexRecord index: indexes) {
        Set<IndexRecord> indexSet = indexesByRelation.get(index.relationName);
        if (indexSet == null) {
          indexSet = new HashSet<IndexRecord>();
          indexesByRelation.put(index.relationName, indexSet);
        }
        indexSet.add(index);
      }
    }
    // A table with no indexes returns null rather than an empty set.
    return indexesByRelation.get(relationName);
  }
}
