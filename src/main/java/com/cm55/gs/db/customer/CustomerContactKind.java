/*
 * Maps a contact-kind table whose rows have a name of up to 80 characters and an optional integer
 * for system use, with a Store that adds nothing to the base store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

/**
 * CustomerContact種別.
 *
 */
@Table2(tableName = "gs_cust_contact_kind", storeClass = CustomerContactKind.Store.class,
    abbr = "cck",
    comment = "顧客コンタクト区分")
public class CustomerContactKind extends Record {

  @Column(optional=true,  comment = "システム使用")
  public Integer cck_system;
  
  /**
   * 種別名称
   */
  @Column(size = 80,  comment = "区分名称")
  public String cck_name;
  
  public static class Store extends com.cm55.gs.orm.Store<CustomerContactKind> {

    public Store(Session session, TableMapping table) {
      super(session, table);
    }

  }
}
