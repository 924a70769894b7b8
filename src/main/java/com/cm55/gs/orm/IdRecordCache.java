/*
 * Loads the records of one table for a set of id values in a single query and maps each found
 * record by its value of the idName field.
 */
package com.cm55.gs.orm;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * id値とレコードのペアをキャッシュする。
 *
 * @param <V> レコード
 */
public class IdRecordCache<V extends Record2> extends ValueCache<Long, V>{

  /** ロガー */
  private static final Logger log = LoggerFactory
    .getLogger(IdRecordCache.class);

  protected String idName;
  
  protected RecordStore<? extends V> dao;
  
  public IdRecordCache(Session conn, RecordStore<? extends V> dao, String idName) {
    super(conn);
    this.dao = dao;
    this.idName= idName;
  }
  
  @Override
  public Map<Long, V> fetchValues(Set<Long> _ids) {
    // Works on a copy so that the caller's set is left unchanged.
    Set<Long> ids = new HashSet<Long>(_ids);
    Map<Long, V> result = new HashMap<Long, V>();
    // An empty id set gives an empty map with no query; ids without a matching row are simply
    // absent from the result.
    if (ids.size() > 0) {
      String sql = "select * from " +dao.getTableName() + " where " 
         +idName + " in ([)";
      // The whole id set is bound as one array parameter.
      QueryResult qr = connection.queryResult(sql, new Object[]{ids.toArray()});
      try {
        while(qr.next()) {
          V rec = dao.readRecord(qr);
          Long id = (Long)rec.getObject(idName);
          result.put(id, rec);
          ids.remove(id);
        }
      } finally {
        qr.close();
      }
    }
    return result;
  }
  
}
