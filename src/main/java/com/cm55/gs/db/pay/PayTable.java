/*
 * A pay table (支払表): one payment run of one pay method on one date, from a source bank where the
 * method needs one, with the totals of its PaySlot rows. ptb_done marks it as paid. processKeys
 * lists the records the table holds (itself, its slots, the schedules linked to them) and, when
 * asked to, takes the table apart so that those schedules are unpaid again.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.HashSet;
import java.util.Set;

/**
 * 支払表
 */
@Table2(tableName = "gs_pay_table", entityType = PayTable.PayTableStore.class, sequence = "ptb")
public class PayTable extends Record {

  @Column(references = Trace.class, comment = "トレース")
  public Long ptb_trace_id;

  @Column(references = PayMethod.class, comment = "支払方法")
  public Long ptb_method_id;

  @Column(comment = "支払日")
  public EDate ptb_pay_date;

  @Column(references = Bank.class, comment = "支払元銀行", nullable = true)
  public Long ptb_source_bank_id;

  @Column(type = Integer.class, comment = "振込額合計")
  public GsMoney ptb_total_pay = GsMoney.ZERO;

  @Column(type = Integer.class, comment = "支払額合計")
  public GsMoney ptb_total_price = GsMoney.ZERO;

  @Column(type = Integer.class, comment = "先方負担手数料合計")
  public GsMoney ptb_cust_fee_total = GsMoney.ZERO;

  @Column(type = Integer.class, comment = "自社負担手数料合計")
  public GsMoney ptb_self_fee_total = GsMoney.ZERO;

  @Column(comment = "支払完了")
  public boolean ptb_done;

  public Bank getBank() {
    if (ptb_source_bank_id == null) return null;
    return getSession().getById(ptb_source_bank_id);
  }

  public PayMethod getPayMethod() {
    return getSession().getById(ptb_method_id);
  }

  @Override
  public String toString() {
    return "支払日：" + ptb_pay_date + "　支払額：" + ptb_total_price + "　振込額：" + ptb_total_pay
        + "　手数料（自社）：" + ptb_self_fee_total + "　手数料（先方）：" + ptb_cust_fee_total;
  }

  /**
   * この支払表、その明細、明細に結び付いた支払予定のIDを返す。
   * doitがtrueなら支払表を解体する。支払予定は未払いに戻し、明細と支払表を削除する。
   */
  public Set<Long> processKeys(Object sender, boolean doit) {
    Set<Long> keys = new HashSet<>();
    keys.add(f_id);
    PaySlot.PaySlotStore slotStore = getSession().getStore(PaySlot.class);
    PaySchedule.PayScheduleStore scheduleStore = getSession().getStore(PaySchedule.class);
    for (PaySlot slot: slotStore.findByTable(this)) {
      keys.add(slot.f_id);
      for (PaySchedule schedule: scheduleStore.getWhere(null, "psc_pay_slot_id=" + slot.f_id)) {
        keys.add(schedule.f_id);
        if (!doit) continue;
        schedule.psc_pay_slot_id = null;
        schedule.write(sender);
      }
      if (doit) slot.delete(sender);
    }
    if (doit) delete(sender);
    return keys;
  }

  public static class PayTableStore extends Store<PayTable> {
    public PayTableStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 支払方法の支払表を支払日順に */
    public PayTable[] loadTables(PayMethod method) {
      return getRecordsBySql(null,
          "select f_id from gs_pay_table where ptb_method_id=" + method.f_id + " order by ptb_pay_date, f_id");
    }
  }
}
