/*
 * A payment due to a customer (or to the customer that stands for a supplier): how much, on which
 * date and why. It is unpaid while psc_pay_slot_id is null; a pay table links it to a pay slot
 * when the payment is made. A supplier's debt note creates one for its total.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 支払予定
 */
@Table2(tableName = "gs_pay_schedule", entityType = PaySchedule.PayScheduleStore.class, sequence = "psc")
public class PaySchedule extends Record {

  @Column(references = Customer.class, comment = "支払先顧客")
  public Long psc_customer_id;

  @Column(comment = "支払予定日")
  public EDate psc_scheduled_date;

  @Column(comment = "支払額", type = Integer.class)
  public GsMoney psc_pay_amount = GsMoney.ZERO;

  @Column(references = PayCause.class, comment = "支払事由", nullable = true)
  public Long psc_pay_cause_id;

  @Column(comment = "支払スロット。nullの場合は未払い", nullable = true, indexed = true)
  public Long psc_pay_slot_id;

  public Customer getCustomer() {
    return getSession().getById(psc_customer_id);
  }

  /** 支払事由 */
  public PayCause getCause() {
    if (psc_pay_cause_id == null) return null;
    return getSession().getById(psc_pay_cause_id);
  }

  /** この支払予定を自動生成した仕入先の請求書。手入力の予定ならnull */
  public DebtNote getInvoice() {
    DebtNote.DebtNoteStore store = getSession().getStore(DebtNote.class);
    return store.findOne("sdn_pay_schedule_id=?", f_id);
  }


  public static class PayScheduleStore extends Store<PaySchedule> {
    public PayScheduleStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 仕入先（に対する顧客）への支払予定を作成して書き込む */
    public PaySchedule createSchedule(Supplier supplier, GsMoney amount, EDate date) {
      PaySchedule rec = newRecord();
      rec.psc_customer_id = supplier.getCustomer().f_id;
      rec.psc_pay_amount = amount;
      rec.psc_scheduled_date = date;
      rec.psc_pay_cause_id = PayCause.supplierInvoice(getSession()).f_id;
      rec.write(null);
      return rec;
    }
  }
}
