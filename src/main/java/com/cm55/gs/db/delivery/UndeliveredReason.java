/*
 * Master of the reasons a delivery goods line was brought back undelivered (持ち帰り理由). The
 * reason page lists, adds, renames and deletes them; the delivery completion records which one
 * applied in an UndeliveredRecord.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 持ち帰り理由
 */
@Table2(tableName = "gs_undeliv_reason", entityType = UndeliveredReason.Store.class, sequence = "udr")
public class UndeliveredReason extends Record {

  /** 理由 */
  @Column(comment = "理由")
  public String udr_reason;

  @Override
  public String toString() {
    return udr_reason;
  }

  public static class Store extends com.cm55.gs.orm.Store<UndeliveredReason> {
    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
