/*
 * Pairs a session with an IdSource.SchemaEntry query for one master record class and passes the id
 * operations straight through to that query. The public list field is what TradeGridModel's
 * constructor reads.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

public class SchemaBase<T extends Record> {
  
  protected Session session;
  
  public SchemaSet list;
  
  public IdSource.SchemaEntry<T> query;
  
  public SchemaBase(Session session, Class<T> masterClass) {
    this.session = session;
    this.query = new IdSource.SchemaEntry<T>(masterClass);
  }
      
  public Session getSession() {
    return session;
  }
  
  /**
   * SQL文を使って、Idを処理します。
   * @param sql
   */
  public void setSql(String sql) {
    // Forwards the SQL to the query as is.
    query.setSql(sql);
  }

  /**
   * SQL文を使って、Idを処理します。
   * @param sql
   * @param params
   */
  public void setQueryWithParams(String sql, Object params[]) {
    // Forwards the SQL and its parameters to the query's loadIds.
    query.loadIds(sql, params);
  }
  
  /**
   * IDを設定する。
   * @param ids
   */
  public void setIds(Long ids[]) {
    // Replaces the query's ids with the given array.
    query.setIds(ids);
  }

  /**
   * IDを取得する
   * @return
   */
  public Long[] getIds() {
    return query.getIds();
  }

  /**
   * クリアする。
   */
  public void clear() {
    query.clear();
  }
  
}
