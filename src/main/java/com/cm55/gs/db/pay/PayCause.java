/*
 * Why a payment is due (支払事由), chosen for each PaySchedule. The user adds and renames causes in
 * the cause list; a cause the system made for itself carries pyc_system and is neither offered in
 * the chooser nor deleted.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 支払事由
 */
@Table2(tableName = "gs_pay_cause", entityType = PayCause.Store.class, sequence = "pyc")
public class PayCause extends Record {

  @Column(size = 100, comment = "事由名")
  public String pyc_name;

  @Column(comment = "システム用事由の番号。ユーザ定義ならnull", nullable = true)
  public Integer pyc_system;

  /** 仕入先請求書から作られた支払予定のシステム用事由の番号 */
  public static final int SUPPLIER_INVOICE = 1;

  @Override
  public String toString() {
    return pyc_name;
  }

  /** 仕入先請求書のシステム用事由。無ければ作る */
  public static PayCause supplierInvoice(Session session) {
    Store store = session.getStore(PayCause.class);
    PayCause cause = store.findOne("pyc_system=?", SUPPLIER_INVOICE);
    if (cause != null) return cause;
    cause = store.newRecord();
    cause.pyc_name = "仕入先請求書";
    cause.pyc_system = SUPPLIER_INVOICE;
    cause.write(null);
    return cause;
  }

  public static class Store extends com.cm55.gs.orm.Store<PayCause> {
    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
