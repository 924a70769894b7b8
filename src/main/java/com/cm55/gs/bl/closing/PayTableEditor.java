/*
 * Prepares a payment table that settles a customer's unpaid pay schedules through one payment
 * method. The constructor fixes the method, its standard transfer fee and a new PayTable record.
 * setCustomer takes the customer's first bill, and ensureSlots loads the schedules lazily, each
 * wrapped as selected. recalcTotals, run by describe, fills the table totals from the selected
 * schedules and the fee rule. validationError checks those totals, and save writes the table, one
 * PaySlot and the schedule links inside one savepoint.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * スケジュールに基づいて支払いを行う。
 *
 *
 */
public class PayTableEditor {
  private static final Logger log = LoggerFactory.getLogger(PayTableEditor.class);

  private Session session;

  /**
   * 支払方法。設定必須。
   */
  private PayMethod method;

  /**
   * 支払日。
   */
  private EDate date;

  /**
   * 振込手数料。 methodに紐づく既定値があるが、setTransferFeeで変更できる。必須。
   */
  private GsMoney transferFee;

  /**
   * 当方負担か。 顧客の支払先設定から取得する。
   */
  private boolean incurTransferFee;

  /**
   * 顧客、設定必須。
   */
  private Customer customer;

  /**
   * 請求、設定必須。
   */
  private Bill payTo;

  /**
   * 振込元、methodが要求する場合は設定必須。
   */
  private Bank sourceBank;

  /**
   * 当該顧客の未払いのすべての支払予定を保持する。
   */
  private SlotSelection[] slots;

  private PayTable table;

  /**
   * パラメータを設定する。
   *
   * @param method 支払方法
   */
  public PayTableEditor(PayMethod method) {

    this.method = method;

    // transferFee starts as the method's standard fee and is set back to it on every setCustomer.
    this.transferFee = method.pmd_std_tr_fee;

    this.session = method.getSession();
    PayTable.PayTableStore tableStore = (PayTable.PayTableStore)session.getRelated(PayTable.class);
    table = tableStore.newRecord();
    date = new EDate();
  }

  public PayMethod getMethod() {
    return method;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
    this.transferFee = method.pmd_std_tr_fee;

    // Clearing the customer also clears the fee flag and empties the schedule list.
    if (customer == null) {
      incurTransferFee = false;
      reset();
      return;
    }
    Bill[] payTos = customer.getBills();
    // Precondition: the customer has at least one bill and the first one uses this editor's
    // method. Only the first bill is used.
    assert payTos.length > 0 && payTos[0].getPayMethod() == method;

    payTo = payTos[0];

    // 顧客の支払い先設定から補正。
    this.customer = customer;
    this.incurTransferFee = payTo.pyt_incur_tr_fee;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  public EDate getDate() {
    return date;
  }

  public void setDate(EDate date) {
    this.date = date;
  }

  public GsMoney getTransferFee() {
    return transferFee;
  }

  public void setTransferFee(GsMoney value) {
    this.transferFee = value;
  }

  public boolean isIncurTransferFee() {
    return incurTransferFee;
  }

  public void setIncurTransferFee(boolean value) {
    this.incurTransferFee = value;
  }

  public void setSourceBank(Bank bank) {
    this.sourceBank = bank;
  }

  public int size() {
    ensureSlots();
    return slots.length;
  }

  public SlotSelection getSlot(int index) {
    ensureSlots();
    return slots[index];
  }

  protected void reset() {
    slots = null;
  }

  protected void ensureSlots() {

    if (slots != null)
      return;
    // With no customer the list is an empty array rather than null, so size returns 0.
    if (customer == null) {
      slots = new SlotSelection[0];
      return;
    }

    PaySchedule.PayScheduleStore store = (PaySchedule.PayScheduleStore)session.getRelated(PaySchedule.class);
    // Only schedules not yet linked to a pay slot are loaded. save links the selected ones, so
    // they drop out of the next load.
    slots = new Converter<PaySchedule, SlotSelection>(SlotSelection.class) {
      @Override
      public SlotSelection convert(PaySchedule sched) {
        return new SlotSelection(sched);
      }

    }.toTypedArray(
        store.getWhere(
            null,
                "psc_pay_slot_id is null and psc_customer_id=" + customer.f_id

                ));
  }

  protected void recalcTotals() {
    ensureSlots();
    table.ptb_pay_date = date;

    GsMoney total = GsMoney.ZERO;
    for (SlotSelection slot:slots) {
      if (!slot.selection) continue;
      total = total.add(slot.schedule.psc_pay_amount);
    }
    table.ptb_total_price = table.ptb_total_pay = total;
    // When we bear the fee, the full total is paid and the fee is booked as our cost; otherwise
    // the fee is taken off the payment. Example: selected 10000 and 5000 with fee 440 and the flag
    // false gives total price 15000, total pay 14560 and customer fee 440.
    if (incurTransferFee) {
      table.ptb_self_fee_total = transferFee;
      table.ptb_cust_fee_total = GsMoney.ZERO;
    } else {
      table.ptb_total_pay = table.ptb_total_pay.subtract(transferFee);
      table.ptb_cust_fee_total = transferFee;
      table.ptb_self_fee_total = GsMoney.ZERO;
    }

  }

  /**
   * 支払い伝票の説明を生成する。
   *
   * @return　支払い伝票の説明
   */
  public String describe() {
    recalcTotals();
    return table.toString();
  }

  /**
   * データをチェック。問題があればそのメッセージを返す。
   *
   * @return 問題のメッセージ、問題がなければnull
   */
  public String validationError() {
    if (customer == null) return "支払先が設定されていません";
    // Reads the totals left by the last recalcTotals, so describe must run after the last change
    // to selection or fee for this check to match them.
    if (table.ptb_total_pay.isNotPositive()) return "合計金額が０以下です";
    if (method.pmd_needs_source_bank && sourceBank == null) return "支払元銀行が設定されていません";
    return null;
  }

  /**
   * Reads slots directly, so the schedules must already be loaded through size, getSlot or
   * describe.
   */
  public Set<Long> selectedIds() {
    Set<Long> set = new HashSet<Long>();
    for (SlotSelection slot:slots) {
      if (!slot.selection) continue;
      set.add(slot.schedule.f_id);
    }
    return set;
  }

  /**
   * Stores the table totals from the last recalcTotals. The trace comes from TraceFactory using
   * the shell.
   */
  public PayTable save(Shell shell) {

    Transaction savePt = session.setSavePoint();
    try {

      // トレースを取得
      Trace trace = TraceFactory.getWriteTraceStore(shell, session);

      table.ptb_trace_id = trace.f_id;
      table.ptb_method_id = method.f_id;
      if (sourceBank != null) table.ptb_source_bank_id = sourceBank.f_id;
      table.ptb_pay_date = date;
      table.write(null);

      if (log.isTraceEnabled()) log.trace("payTable:" + table);
      PaySlot.PaySlotStore store = (PaySlot.PaySlotStore)session.getRelated(PaySlot.class);
      PaySlot paySlot = store.newRecord();
      paySlot.psl_pay_table_id = table.f_id;
      paySlot.psl_customer_id = customer.f_id;
      paySlot.psl_pay_to_id = payTo.f_id;
      paySlot.psl_price = table.ptb_total_price;
      paySlot.psl_incur_tr_fee = incurTransferFee;
      paySlot.psl_transfer_fee = transferFee;
      // One pay slot per save, carrying the whole selected total and the fee settings.
      paySlot.psl_sort_order = 0;
      paySlot.write(null);
      if (log.isTraceEnabled()) log.trace("paySlot:" + paySlot);

      for (SlotSelection slot: slots) {
        if (!slot.selection) continue;
        slot.schedule.psc_pay_slot_id = paySlot.f_id;
        slot.schedule.write(null);
      }
      // The schedule links are written before commit, so the table, slot and links are committed
      // together.
      savePt.commit();
      return table;
    } finally {
      savePt.rollback();
    }
  }

  public class SlotSelection {
    private PaySchedule schedule;

    private boolean selection;

    /**
     * New schedules start selected, so every unpaid schedule counts toward the total until it is
     * deselected.
     */
    private SlotSelection(PaySchedule sched) {
      this.schedule = sched;
      this.selection = true;
    }

    public PaySchedule getSchedule() {
      return schedule;
    }

    public void setSelection(boolean value) {
      selection = value;
    }

    public boolean getSelection() {
      return selection;
    }

  }

}
