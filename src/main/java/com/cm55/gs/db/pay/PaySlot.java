/*
 * One row of a pay table (支払表): the customer paid, where to (Bill, gs_pay_to), the sum of the
 * schedules linked to it, and the transfer fee with who bears it. When this company bears the fee
 * the full price is transferred; otherwise the fee comes off the transferred amount.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 支払明細
 */
@Table2(tableName = "gs_pay_slot", entityType = PaySlot.PaySlotStore.class, sequence = "psl")
public class PaySlot extends Record {

  @Column(references = PayTable.class, comment = "支払表", indexed = true)
  public Long psl_pay_table_id;

  @Column(references = Customer.class, comment = "支払先顧客")
  public Long psl_customer_id;

  @Column(references = Bill.class, comment = "支払先")
  public Long psl_pay_to_id;

  @Column(type = Integer.class, comment = "支払額")
  public GsMoney psl_price = GsMoney.ZERO;

  @Column(comment = "振込手数料を自社側で負担")
  public boolean psl_incur_tr_fee;

  @Column(type = Integer.class, comment = "振込手数料")
  public GsMoney psl_transfer_fee = GsMoney.ZERO;

  @Column(comment = "支払表内の順序")
  public int psl_sort_order;

  public Customer getCustomer() {
    return getSession().getById(psl_customer_id);
  }

  public Bill getPayTo() {
    return getSession().getById(psl_pay_to_id);
  }

  /** 振り込む金額。手数料を先方負担とするときは支払額から手数料を引く */
  public GsMoney getPayAmount() {
    if (psl_incur_tr_fee) return psl_price;
    return psl_price.subtract(psl_transfer_fee);
  }

  public static class PaySlotStore extends Store<PaySlot> {
    public PaySlotStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 支払表の明細を表内の順に */
    public PaySlot[] findByTable(PayTable table) {
      return getRecordsBySql(null,
          "select f_id from gs_pay_slot where psl_pay_table_id=" + table.f_id + " order by psl_sort_order");
    }
  }
}
