/*
 * Lists reward point operations, optionally narrowed by customer, month, kind and staff, and
 * totals their positive and negative amounts. Each setter stores a filter and calls reset, which
 * drops the cached entries. Every reader goes through ensureLoaded, which rebuilds the list and
 * both totals with one query joined to the trace table. Entries keep only record ids and fetch the
 * RewardsOperation from the session when asked. addReward and removeReward write through the same
 * session inside a savepoint.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.db.customer.RewardsOperation;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;

/**
 * 顧客ポイントの操作記録を提供する。
 *
 */
public class RewardOpeList {

  private static final Logger log = LoggerFactory.getLogger(RewardOpeList.class);

  private Session session;

  /**
   * 顧客、null可
   */
  private Customer customer;

  /**
   * 月
   */
  private YearMonth month;

  /**
   * 種別、null可
   */
  private CustomerRewardsOpeKind opeKind;

  private Staff staff;

  private List<RewardOpeEntry> entries;

  /**
   * Sum of the amounts above zero over the loaded rows.
   */
  private int plusAmount;

  /**
   * Sum of the amounts of zero or below, so it is never positive; for amounts 5, -3 and 0 the
   * totals are 5 and -3.
   */
  private int minusAmount;

  /**
   * 顧客指定の場合は、コンストラクタで指定する。
   */
  public RewardOpeList(Customer customer) {
    this.session = customer.getSession();
    // Both constructors start with a fresh YearMonth, so the query is limited to a month until
    // setMonth(null) is called.
    this.month = new YearMonth();
    setCustomer(customer);
  }

  /**
   * 顧客未指定の場合。
   */
  public RewardOpeList(Session session) {
    this.session = session;
    this.month = new YearMonth();
  }

  /**
   * customerを設定
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }

  /**
   * 月を設定
   */
  public void setMonth(YearMonth month) {
    this.month = month;
    reset();
  }

  /**
   * 種別を設定
   */
  public void setOpeKind(CustomerRewardsOpeKind opeKind) {
    this.opeKind = opeKind;
    reset();
  }

  /**
   * スタッフを設定
   */
  public void setStaff(Staff staff) {
    this.staff = staff;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  public YearMonth getMonth() {
    return month;
  }

  public CustomerRewardsOpeKind getOpeKind() {
    return opeKind;
  }

  public Staff getStaff() {
    return staff;
  }

  /**
   * 加算ポイント計を返す。
   */
  public int getPlusAmount() {
    ensureLoaded();
    return plusAmount;
  }

  /**
   * 減算ポイント計を返す。
   */
  public int getMinusAmount() {
    ensureLoaded();
    return minusAmount;
  }

  public int size() {
    ensureLoaded();
    return entries.size();
  }

  public RewardOpeEntry getEntry(int row) {
    ensureLoaded();
    return entries.get(row);
  }

  /**
   * ロードを再実行する。
   */
  public void reset() {
    // A null list is the "not loaded" marker that ensureLoaded tests; the totals are recomputed
    // with it.
    entries = null;
  }

  protected void ensureLoaded() {
    if (entries != null) return;

    if (log.isTraceEnabled()) log.trace("ensure month:" + month + ", customer:" + customer + ", opeKind:" + opeKind);


    List<Object> params = new ArrayList<Object>();
    Session.Where where = new Session.Where();

    // Each non-null filter adds one AND clause. Ids are written into the SQL text, while the month
    // bounds are bound as parameters in the order of the two placeholders.
    if (customer != null) {
      where.andWhere("cro_customer_id=" + customer.f_id);
    }
    if (month != null) {
      where.andWhere("trc_date between ? and ?");
      params.add(month.getFirstDay());
      params.add(month.getLastDay());
    }
    if (opeKind != null) {
      where.andWhere("cro_kind_id=" + opeKind.f_id);
    }
    if (staff != null) {
      where.andWhere("trc_staff_id=" + staff.f_id);
    }
    // The totals are cleared here so that a reload does not add onto the previous sums.
    plusAmount = 0;
    minusAmount = 0;

    entries = new ArrayList<RewardOpeEntry>();
    // Rows are ordered by trace date and time, so the row indexes used by getEntry and
    // removeReward follow that order.
    QueryResult qr = session.queryResult("select CRO.f_id, cro_amount from gs_cust_rewards_ope CRO" +
        " left outer join gs_trace TRC on TRC.f_id=cro_trace_id" +
        where.toString()
        + " order by trc_date, trc_time",
        params.toArray());
    try {
      while (qr.next()) {
        Long rewardId = (Long)qr.getObject(0);
        int amount = qr.getInt(1);
        entries.add(new RewardOpeEntry(rewardId));
        if (amount > 0) plusAmount += amount; else minusAmount += amount;
      }
    } finally {
      qr.close();
    }
  }

  /**
   * Inserts a trace for the current terminal and the given staff, then an operation tied to that
   * trace, this list's customer, the kind and the points. It returns the new row index, which is
   * appended at the end whatever its date. customer must be set.
   */
  public int addReward(Staff staff, CustomerRewardsOpeKind kind, GsMoney points) {
    ensureLoaded();
    Terminal terminal = Terminal.getCurrent();

    // セーブポイントを作る
    Transaction savept = session.setSavePoint();
    try {

      // トレースレコードを作成し、登録
      Trace.TraceStore traceStore = (Trace.TraceStore)session.getRelated(Trace.class);
      Trace trace = traceStore.createTrace(terminal, staff, true);

      RewardsOperation.RewardsOperationStore opeStore = (RewardsOperation.RewardsOperationStore)session.getRelated(RewardsOperation.class);
      RewardsOperation ope = opeStore.newRecord();
      ope.cro_trace_id = trace.f_id;
      ope.cro_kind_id = kind.f_id;
      ope.cro_customer_id = customer.f_id;
      ope.cro_amount = points;
      ope.insert(null);

      // On the normal path commit runs before the rollback in finally; an exception thrown earlier
      // reaches only the rollback.
      savept.commit();
      entries.add(new RewardOpeEntry(ope.f_id));
      return entries.size() - 1;

    } finally {
      savept.rollback();
    }
  }

  /**
   * Deletes the operation first and then its trace. The cached entry stays in the list until the
   * next reset.
   */
  public void removeReward(int row) {
    RewardsOperation ope = getEntry(row).getOpe();
    Transaction savept = session.setSavePoint();
    try {
      ope.delete(null);
      ope.getTrace().delete(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public class RewardOpeEntry {
    /**
     * Only the id is kept; getOpe looks the record up again on every call.
     */
    Long rewardId;

    private RewardOpeEntry(Long rewardId) {
      this.rewardId = rewardId;
    }

    public RewardsOperation getOpe() {
      return (RewardsOperation)session.getById(rewardId);
    }

    public Trace getTrace() {
      return getOpe().getTrace();
    }
  }
}
