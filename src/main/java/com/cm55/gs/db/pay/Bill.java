/*
 * Where and how a customer is paid: the pay method, the account text, and whether this side
 * bears the transfer fee. A customer may have several, ordered by pyt_number; the first is the
 * default.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;

/**
 * 支払先
 */
@Table2(tableName = "gs_pay_to", entityType = Bill.BillStore.class, sequence = "pyt")
public class Bill extends Record {

  @Column(references = Customer.class, comment = "顧客", indexed = true)
  public Long pyt_customer_id;

  @Column(references = PayMethod.class, comment = "支払方法")
  public Long pyt_method_id;

  @Column(size = 200, comment = "口座等", nullable = true)
  public String pyt_account;

  @Column(comment = "振込手数料を自社側で負担")
  public boolean pyt_incur_tr_fee;

  @Column(comment = "顧客内の順序")
  public int pyt_number;

  public PayMethod getPayMethod() {
    return getSession().getById(pyt_method_id);
  }

  @Override
  public String toString() {
    return getPayMethod().pmd_name + (pyt_account == null ? "" : " " + pyt_account);
  }

  public static class BillStore extends Store<Bill> {
    public BillStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 顧客の支払先をpyt_numberの順に */
    public Bill[] findByCustomerId(Long customerId) {
      Bill[] recs = queryRecords(null, "pyt_customer_id=?", new Object[] { customerId });
      Arrays.sort(recs, (a, b) -> a.pyt_number - b.pyt_number);
      return recs;
    }
  }
}
