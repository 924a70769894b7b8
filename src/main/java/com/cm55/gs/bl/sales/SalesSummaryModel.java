/*
 * The sales to one customer per period (day, month or year) over a span ending today, read from
 * the stored customer sums, oldest period first: each slot with its period, trade count and
 * amount, and the totals over the span. setInput or setSpan reads the sums again.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.CustomerSum;
import com.cm55.gs.db.counting.CustomerSum.CustomerSumStore;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 顧客の期間別販売集計
 */
public class SalesSummaryModel {

  /**
   * Reads one customer's stored sales sums for each period of a span ending today and serves them
   * as slots sorted oldest first, with totals over them. setInput and setSpan each store their
   * value and then reload. A null customer leaves no slots.
   */
  private final Session session;
  private Customer customer;
  /**
   * Defaults to MONTHS_12 until setSpan is called.
   */
  private SumSpan span = SumSpan.MONTHS_12;
  private Slot[] slots = new Slot[0];

  public SalesSummaryModel(Session session) {
    this.session = session;
  }

  public Customer getCustomer() {
    return customer;
  }

  public void setInput(Customer value) {
    customer = value;
    load();
  }

  public SumSpan getSpan() {
    return span;
  }

  public void setSpan(SumSpan value) {
    span = value;
    load();
  }

  public int getCount() {
    return slots.length;
  }

  public Slot getSlot(int row) {
    return slots[row];
  }

  /** 取引回数の合計 */
  public int getTotalCount() {
    int total = 0;
    for (Slot slot: slots) total += slot.getCount();
    return total;
  }

  /** 金額の合計 */
  public GsPrice getTotalAmount() {
    // Starting from GsPrice.ZERO makes an empty slot list total zero.
    GsPrice total = GsPrice.ZERO;
    for (Slot slot: slots) total = total.add(slot.getAmount());
    return total;
  }

  private void load() {
    if (customer == null) {
      slots = new Slot[0];
      return;
    }
    // The window is recomputed from the current date on each load, so the same span can cover
    // different periods on different days.
    DateSpan dateSpan = span.spanEndingAt(new EDate());
    CustomerSumStore store = (CustomerSumStore)session.getRelated(CustomerSum.class);
    // Rows must match the customer id, the range's ordinal and the date window. The range is
    // compared by ordinal, so reordering its enum constants would change which stored sums match.
    CustomerSum[] sums = store.queryRecords(null,
      "scs_customer_id=? and scs_range=? and scs_date between ? and ?",
      new Object[] { customer.f_id, span.range.ordinal(), dateSpan.getStart(), dateSpan.getEnd() });
    // Sorting by scs_date here gives the oldest-first order, since the query text sets none.
    Arrays.sort(sums, Comparator.comparing((CustomerSum s) -> s.scs_date));
    slots = new Slot[sums.length];
    for (int i = 0; i < sums.length; i++) slots[i] = new Slot(sums[i]);
  }

  /** 一期間分 */
  public class Slot {
    public final CustomerSum summary;

    private Slot(CustomerSum summary) {
      this.summary = summary;
    }

    /** 期間の表示 */
    public String getName() {
      // A month shows as a YearMonth, a year as its number, and any other range as the full date.
      switch (span.range) {
      case MONTH: return new YearMonth(summary.scs_date).toString();
      case YEAR: return summary.scs_date.getYear() + "";
      default: return summary.scs_date.toString();
      }
    }

    public int getCount() {
      return summary.scs_trade_count;
    }

    public GsPrice getAmount() {
      return summary.scs_sales_price;
    }
  }
}
