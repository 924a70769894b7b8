/*
 * Keeps a list of pay-schedule slots for one month, loaded from the database when first needed and
 * rebuilt after the month or the unpaid filter changes. size and getSlot trigger that load.
 * addSlot, relocate and delete use the list directly, so one of the readers must have run first.
 * Each slot keeps only a schedule id and looks up its PaySchedule through the session on every
 * access. Every re-sort orders by scheduled date and then customer yomi, and recomputes each
 * slot's running total.
 */
package com.cm55.gs.bl.payment;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 支払い日スケジュールリスト
 */
public class PaySlotList {

  private static final Logger log = LoggerFactory.getLogger(PaySlotList.class);

  private Session session;

  private YearMonth month = new YearMonth();
  private boolean unpaidOnly = true;

  /**
   * Null means the list is stale; the next size or getSlot call queries it again.
   */
  private List<PaySlot> slots;

  public PaySlotList(Session session) {
    this.session = session;
  }

  public YearMonth getMonth() {
    return month;
  }

  /**
   * Any change of month drops the loaded list so the next read reflects the new range.
   */
  public void setMonth(YearMonth man) {
    this.month = man;
    reset();
  }
  
  public boolean getUnpaidOnly() {
    return unpaidOnly;
  }
  
  public void setUnpaidOnly(boolean unpaidOnly) {
    this.unpaidOnly = unpaidOnly;
    reset();
  }
  
  private void reset() {
    slots = null;
  }

  public int size() {
    loadSlots();
    return slots.size();
  }

  public PaySlot getSlot(int i) {
    loadSlots();
    return slots.get(i);
  }

  /**
   * Appends a slot for the given schedule, re-sorts, and returns the slot's new position by
   * searching for its id; the list must already be loaded.
   */
  public int addSlot(Long scheduleId) {
    slots.add(new PaySlot(scheduleId));
    sortSlots();
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).scheduleId.equals(scheduleId)) return i;
    }
    assert false;
    return -1;
  }

  /**
   * Re-sorts after the slot at idx may have changed date or customer, and returns that slot's
   * position in the new order.
   */
  public int relocate(int idx) {
    Long scheduleId = slots.get(idx).scheduleId;
    sortSlots();
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).scheduleId.equals(scheduleId)) return i;
    }
    assert false;
    return -1;
  }

  /**
   * Only schedules without a pay slot id can be deleted; any other schedule raises
   * IllegalStateException. After removal the list is re-sorted so the running totals of later
   * slots are recomputed.
   */
  public void delete(int slotIdx) {
    final PaySchedule sched = slots.get(slotIdx).getSchedule();
    if (sched.psc_pay_slot_id != null) throw new IllegalStateException();
    sched.delete(null);
    slots.remove(slotIdx);
    sortSlots();
  }

  private void loadSlots() {

    if (slots != null) return;

    final Session.Where where = new Session.Where();
    // With unpaidOnly, only rows with no pay slot id are selected; otherwise unpaid rows and rows
    // scheduled inside the month are both selected.
    if (unpaidOnly) {
      where.orWhere("psc_pay_slot_id is null");
    } else {
      where.orWhere("psc_pay_slot_id is null");
      where.orWhere("psc_scheduled_date between ? and ?");
    }

    slots = new Converter<Long, PaySlot>(PaySlot.class) {
      @Override
      public PaySlot convert(Long scheduleId) {
        return new PaySlot(scheduleId);
      }
    }.toArrayList(session.queryArray(Long.class, "select f_id from gs_pay_schedule" + where, month.getFirstDay(),
        month.getLastDay()));

    sortSlots();
  }

  /**
   * Sorts by scheduled date, with customer yomi breaking ties, then writes running sums in that
   * order: amounts 100, 50 and 30 give accumulated values 100, 150 and 180.
   */
  private void sortSlots() {
    Collections.sort(slots, new Comparator<PaySlot>() {
      public int compare(PaySlot ent0, PaySlot ent1) {
        int v;
        v = ent0.getSchedule().psc_scheduled_date.compareTo(ent1.getSchedule().psc_scheduled_date);
        if (v != 0) return v;
        return ent0.getCustomer().getYomi().compareTo(ent1.getCustomer().getYomi());
      }
    });
    GsMoney acc = GsMoney.ZERO;
    for (PaySlot slot : slots) {
      acc = acc.add(slot.getSchedule().psc_pay_amount);
      slot.accumulated = acc;
    }
  }

  public class PaySlot {
    private final Long scheduleId;
    /**
     * Set only by sortSlots, so it is valid just after the most recent sort.
     */
    private GsMoney accumulated;

    private PaySlot(Long scheduleId) {
      this.scheduleId = scheduleId;
    }

    public PaySchedule getSchedule() {
      return (PaySchedule) session.getById(scheduleId);
    }

    public Customer getCustomer() {
      return getSchedule().getCustomer();
    }

    public GsMoney getAccumulated() {
      return accumulated;
    }
  }
}
