/*
 * Lists customer trades filtered by staff, customer, sales category and trade state, ordered by
 * the date and time of their trace record. Each setter clears the cached array. size and getTrade
 * then load it again on first access, so the query runs once per filter change. TradeSlot keeps
 * only the trade id and fetches the record from the session when asked.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 指定したスタッフ、顧客、取引種別、取引状態の伝票リストを得る。
 *
 */
public class EstimateTradeList {

  private static final Logger logger = LoggerFactory.getLogger(EstimateTradeList.class);

  public EstimateTradeList(Session session) {
    this.session = session;
  }

  public Staff getStaff() {
    return staff;
  }

  public void setStaff(Staff staff) {
    this.staff = staff;
    // Every setter calls reset, so the next size or getTrade call runs the query again with the
    // new filter.
    reset();
  }

  public SalesCategory getCategory() {
    return category;
  }

  public void setCategory(SalesCategory value) {
    this.category = value;
    reset();
  }


  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer value) {
    this.customer = value;
    reset();
  }

  public TradeState getState() {
    return state;
  }

  public void setState(TradeState state) {
    this.state = state;
    reset();
  }

  protected Session session;
  protected Staff staff;
  protected SalesCategory category;
  protected Customer customer;
  protected TradeState state;

  protected TradeSlot[] trades;

  public int size() {
    load(null);
    return trades.length;
  }

  public TradeSlot getTrade(int index) {
    load(null);
    return trades[index];
  }

  public void reset() {
    trades = null;
  }

  /**
   * 条件に合う伝票をロードする。
   * @param progRoot 進捗情報。nullの場合は新規作成
   */
  private void load(ProgressInfo progRoot) {

    if (progRoot == null) progRoot = new ProgressInfo();
    // A cached array is returned without a query; the progress info is still marked done.
    if (trades != null) {
      progRoot.done();
      return;
    }

    // SQLのwhere句条件を作成。
    Where where = new Where();

    // A null filter adds no condition, so with all four null every trade is listed.
    if (staff != null) where.andWhere("TR.trc_staff_id="+staff.f_id);

    if (customer != null) where.andWhere("CT.ctd_customer_id="+customer.f_id);

    if (category != null) where.andWhere("CT.ctd_category_id="+category.f_id);

    // The trade state is matched by its enum ordinal.
    if (state != null) where.andWhere("CT.ctd_trade_state="+state.ordinal());

    // The left outer join keeps trades that have no trace row. Results are ordered by trc_date and
    // then trc_time.
    Long tradeIds[] = session.queryArray(Long.class,
        "select CT.f_id from gs_cust_trade CT left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
        + where
        + " order by TR.trc_date,TR.trc_time"
        );

    trades = new Converter<Long,TradeSlot>(TradeSlot.class) {
      @Override
      public TradeSlot convert(Long src) {
        return new TradeSlot(src);
      }
    }.toTypedArray(tradeIds);

    progRoot.done();
  }

  /**
   * 伝票スロット
   *
   */
  public class TradeSlot {
    public final Long tradeId;

    private TradeSlot(Long tradeId) {
      this.tradeId = tradeId;
    }

    /**
     * The record is looked up in the session on every call; the slot caches nothing.
     */
    public CustomerTrade getTradeRecord() {
      return (CustomerTrade) session.getById(tradeId);
    }

    public Trace getInfo() {
      return getTradeRecord().getTrace();
    }

  }


}
