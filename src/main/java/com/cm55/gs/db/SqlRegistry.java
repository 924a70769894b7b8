/*
 * Maps rows of gs_sql_registry, each holding a name, a description, SQL text and an integer sort
 * order. The nested Store adds nothing to the generic store; it exists so it can be named as
 * entityType.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 登録済みSQL
 *
 */
@Table2(tableName="gs_sql_registry", entityType=SqlRegistry.Store.class, sequence="sqr")
public class SqlRegistry extends Record {

  private static final Log log = LogFactory.getLog(SqlRegistry.class);

  /**
   * The superclass is written fully qualified because the nested class is itself named Store.
   */
  public static class Store extends com.cm55.gs.orm.Store<SqlRegistry> {
    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

  @Column(size=256, comment="機能名称")
  public String sqr_name;

  @Column(size=0, comment="機能説明")
  public String sqr_desc;

  @Column(size=0, comment="SQL")
  public String sqr_sql;

  @Column(comment="並び順")
  public int sqr_order;

}
