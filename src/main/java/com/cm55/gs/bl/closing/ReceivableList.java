/*
 * Lists fixed customer trades that still have a positive receivable, optionally limited to one
 * recovery method, and totals them. Loading is lazy: size and getSlot call ensureLoaded, which
 * queries once, wraps each trade in a slot, sums the receivable total and its overdue part, then
 * sorts by the current order. setCustomer drops the loaded slots so the next access reloads with
 * the new filter, while setSortOrder re-sorts slots that are already loaded. The totals are set
 * only by loading, so describeTotals needs a prior load.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 売掛一覧
 */
public class ReceivableList {

  private static final Logger LOG = LoggerFactory.getLogger(ReceivableList.class);

  protected Session session;

  protected ReceivableSlot[] slots;

  protected EDate today;

  protected RecoveryMethod customer;

  protected SortOrder sortOrder = SortOrder.TRADE_DATE;

  /**
   * Both totals stay null until ensureLoaded runs, and describeTotals dereferences them.
   */
  protected GsPrice overdueTotal;

  protected GsPrice receivableTotal;

  /**
   * コンストラクタ
   *
   * @param session
   *          セッション
   */
  public ReceivableList(Session session) {
    this.session = session;
    // Fixed at construction, so every later load tests overdue trades against this same value
    // rather than a fresh one.
    this.today = new EDate();
  }

  /**
   * 売掛総額と、そのうち回収予定日超過分の合計について描写
   *
   * @return 描写された文字列
   */
  public String describeTotals() {
    StringBuilder buf = new StringBuilder();
    buf.append("売掛分総額：" + receivableTotal.toString());
    // The overdue part is appended only when it is positive, so a list with nothing overdue shows
    // just the total phrase.
    if (overdueTotal.compareTo(GsPrice.ZERO) > 0) {
      buf.append("（うち回収予定日超過分：" + overdueTotal.toString() + "）");
    }
    return buf.toString();
  }

  public int size() {
    ensureLoaded();
    return slots.length;
  }

  public ReceivableSlot getSlot(int index) {
    ensureLoaded();
    return slots[index];
  }

  public RecoveryMethod getCustomer() {
    return customer;
  }

  public void setCustomer(RecoveryMethod customer) {
    this.customer = customer;
    // Clearing the slots makes the next size or getSlot reload with the new filter; the totals
    // keep their old values until then.
    slots = null;
  }

  /**
   * 取り出し順を指定する
   *
   * @param sort
   *          取り出し順
   */
  public void setSortOrder(SortOrder sort) {
    // An unchanged order needs no work; otherwise sort runs at once, and it returns early when
    // nothing is loaded because loading sorts by the stored order anyway.
    if (sortOrder == sort)
      return;
    sortOrder = sort;
    sort();
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public void ensureLoaded() {
    // Null means never loaded or reset by setCustomer; a loaded empty array counts as loaded, so
    // an empty result is not queried again.
    if (slots != null)
      return;
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    Session.Where where = new Session.Where();
    where.andWhere("ctd_trade_state=" + CustomerTrade.TradeState.FIXED.ordinal());
    where.andWhere("ctd_receivable_money > 0");
    // With no customer set, trades of every recovery method are included.
    if (customer != null) {
      where.andWhere("ctd_recovery_method_id=" + customer.f_id);
    }

    CustomerTrade[] trades = tradeStore.getRecordsBySql((ProgressInfo) null, "select f_id from gs_cust_trade" + where);
    slots = new ReceivableSlot[trades.length];
    // Totals restart from zero so a reload after setCustomer does not add onto the previous list.
    receivableTotal = GsPrice.ZERO;
    overdueTotal = GsPrice.ZERO;

    for (int i = 0; i < trades.length; i++) {
      CustomerTrade trade = trades[i];
      ReceivableSlot slot = new ReceivableSlot(trade);
      slots[i] = slot;

      // 売掛合計額を計算する
      receivableTotal = receivableTotal.addMoney(trade.getReceivableMoney());

      // 売掛のうち回収予定日超過分についても合計集計する
      if (slot.isOverdue()) {
        // An overdue trade adds its receivable to both totals, and the query admits only positive
        // amounts, so overdueTotal never exceeds receivableTotal.
        overdueTotal = overdueTotal.addMoney(trade.getReceivableMoney());
      }
    }

    // 並べ替え
    sort();
  }

  protected void sort() {
    // 未読込の場合は読込時に並べ替えられる
    if (slots == null)
      return;
    // Each order is expressed on trades and adapted to slots below; all three sort ascending.
    Comparator<CustomerTrade> comparator = null;
    switch (sortOrder) {
    case TRADE_DATE:
      comparator = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          // 日付、時刻の順に比較
          Trace aTrace = a.getTrace();
          Trace bTrace = b.getTrace();
          // Trades on the same date fall back to comparing their times.
          int r = aTrace.trc_date.compareTo(bTrace.trc_date);
          if (r != 0)
            return r;
          return aTrace.trc_time.compareTo(bTrace.trc_time);
        }
      };
      break;
    case RECOVERY_DATE:
      comparator = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          // 回収予定日
          if (a.ctd_recovery_date == null)
            return b.ctd_recovery_date == null ? 0 : -1;
          // A trade without a recovery date sorts before every dated trade, and two undated trades
          // compare equal.
          if (b.ctd_recovery_date == null)
            return 1;
          return a.ctd_recovery_date.compareTo(b.ctd_recovery_date);
        }
      };
      break;
    case RECEIVABLE_AMOUNT:
      comparator = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          // 売掛分
          return a.getReceivableMoney().compareTo(b.getReceivableMoney());

        }
      };
      break;
    }
    final Comparator<CustomerTrade> c = comparator;
    // Arrays.sort on objects is stable, so trades that tie keep their order from the query or from
    // the previous sort.
    Arrays.sort(slots, new Comparator<ReceivableSlot>() {
      @Override
      public int compare(ReceivableSlot a, ReceivableSlot b) {
        return c.compare(a.trade, b.trade);
      }
    });
  }

  public enum SortOrder {
    TRADE_DATE("取引日時順"), RECOVERY_DATE("回収予定日順"), RECEIVABLE_AMOUNT("売掛金額順");

    public final String desc;

    SortOrder(String desc) {
      this.desc = desc;
    }

    /**
     * Holds the desc of each constant, taken from values() in declaration order.
     */
    public final static String[] descriptions = new Converter<SortOrder, String>(String.class) {
      @Override
      protected String convert(SortOrder s) {
        return s.desc;
      }
    }.toTypedArray(SortOrder.values());

  }

  /**
   * 売掛スロット
   */
  public class ReceivableSlot {

    public final CustomerTrade trade;

    /**
     * Private, so slots are created only by ensureLoaded; the inner class reads the list's today
     * field.
     */
    private ReceivableSlot(CustomerTrade trade) {
      this.trade = trade;
    }

    /**
     * 回収期限を過ぎているかどうか
     *
     * @return 回収期限を過ぎているかどうか
     */
    public boolean isOverdue() {
      EDate date = trade.ctd_recovery_date;
      if (date == null)
        return false;
      // Only a date strictly before today counts, so a recovery date equal to today is not
      // overdue.
      if (date.compareTo(today) < 0)
        return true;
      return false;
    }
  }
}
