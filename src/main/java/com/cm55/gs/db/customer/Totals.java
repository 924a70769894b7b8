/*
 * A customer's balance kept in one row per customer (gs_cust_totals), so lists need not sum the
 * receivables each time. getOrCreateFor computes it with CustomerTotal when the row is new or
 * when asked to (force), and stores it.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.bl.closing.CustomerTotal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 顧客残高
 */
@Table2(tableName = "gs_cust_totals", entityType = Totals.TotalsStore.class, sequence = "ctt")
public class Totals extends Record {

  @Column(references = Customer.class, comment = "顧客", unique = true)
  public Long ctt_customer_id;

  @Column(type = Integer.class, comment = "残高")
  public GsMoney ctt_balance = GsMoney.ZERO;

  public static class TotalsStore extends Store<Totals> {
    public TotalsStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 顧客の残高レコードを得る。無い場合、あるいはforceの場合は計算し直して書き込む */
    public Totals getOrCreateFor(Long customerId, boolean force) {
      Totals[] recs = queryRecords(null, "ctt_customer_id=?", new Object[] { customerId });
      Totals rec = recs.length > 0 ? recs[0] : null;
      if (rec != null && !force) return rec;
      if (rec == null) {
        rec = newRecord();
        rec.ctt_customer_id = customerId;
      }
      Customer customer = session.getById(customerId);
      rec.ctt_balance = new CustomerTotal(customer).getValidTotal();
      rec.write(null);
      return rec;
    }
  }
}
