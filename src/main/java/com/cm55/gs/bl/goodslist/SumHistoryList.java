/*
 * The purchase sum history of one goods: the stored BuyingGoodsSum rows of the chosen span's
 * range (day, month or year) that fall in that span ending today, one slot per row in date order,
 * with their quantity and amount totals. Changing the goods or the span drops the loaded rows.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

public class SumHistoryList {

  private Session session;
  private Goods goods;
  /**
   * The span defaults to MONTHS_12 until setSumSpan is called.
   */
  private SumSpan sumSpan = SumSpan.MONTHS_12;
  /** nullなら未読込 */
  private Slot[] slots;

  public SumHistoryList(Session session) {
    this.session = session;
  }

  public Goods getGoods() {
    return goods;
  }

  public void setGoods(Goods goods) {
    this.goods = goods;
    // Clearing slots makes the next getCount or getSlot reload for the new goods. setSumSpan does
    // the same.
    slots = null;
  }

  public SumSpan getSumSpan() {
    return sumSpan;
  }

  public void setSumSpan(SumSpan sumSpan) {
    this.sumSpan = sumSpan;
    slots = null;
  }

  public int getCount() {
    load();
    return slots.length;
  }

  public Slot getSlot(int row) {
    load();
    return slots[row];
  }

  public GsQuantity getTotalQuantity() {
    GsQuantity total = GsQuantity.ZERO;
    // getCount runs load before the first index, so slots is filled by the time it is read.
    // getTotalAmount relies on the same step.
    for (int i = 0; i < getCount(); i++) total = total.add(slots[i].getQuantity());
    return total;
  }

  public GsPrice getTotalAmount() {
    GsPrice total = GsPrice.ZERO;
    for (int i = 0; i < getCount(); i++) total = total.add(slots[i].getAmount());
    return total;
  }

  private void load() {
    if (slots != null) return;
    // Without goods no query runs, and the list is empty.
    if (goods == null) {
      slots = new Slot[0];
      return;
    }
    // The span ends today. The query bounds are inclusive at both ends, and bgs_range is matched
    // by the range's ordinal, so only rows of the span's granularity are returned.
    DateSpan span = sumSpan.spanEndingAt(new EDate());
    BuyingGoodsSum.BuyingGoodsSumStore store = session.getRelated(BuyingGoodsSum.class);
    // Rows come back ordered by bgs_date and then f_id, so slot order is date order.
    BuyingGoodsSum[] recs = store.getRecordsByQuery(null,
        "select f_id from gs_buying_goods_sum where bgs_goods_id=? and bgs_range=? and bgs_date>=? and bgs_date<=? order by bgs_date, f_id",
        new Object[] { goods.f_id, sumSpan.range.ordinal(), span.getStart(), span.getEnd() });
    slots = new Slot[recs.length];
    for (int i = 0; i < recs.length; i++) slots[i] = new Slot(recs[i]);
  }

  public class Slot {
    public final BuyingGoodsSum record;

    private Slot(BuyingGoodsSum record) {
      this.record = record;
    }

    /** 期間名。日なら日付、月なら年月、年なら年 */
    public String getName() {
      EDate d = record.bgs_date;
      // A month becomes a four-digit year, a slash and a two-digit month, and a year becomes four
      // digits. Every other range falls to the default and uses the date's toString.
      switch (sumSpan.range) {
        case MONTH: return String.format("%04d/%02d", d.getYear(), d.getMonth());
        case YEAR: return String.format("%04d", d.getYear());
        default: return d.toString();
      }
    }

    public GsQuantity getQuantity() {
      return record.bgs_quantity;
    }

    public GsPrice getAmount() {
      return record.bgs_price;
    }
  }
}
