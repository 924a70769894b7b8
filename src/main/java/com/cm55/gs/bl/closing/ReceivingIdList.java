/*
 * Collects the ids of customer receiving records for either one day or one month, optionally
 * narrowed by payment method, bank, customer and registering terminal. Each setter stores a filter
 * and clears the cached ids. getIds runs one query, joined to the trace table for the date and
 * terminal, on first use after any change. setDate and setMonth each clear the other, so only one
 * period is active.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;

/**
 * 入金データIDを提供。
 *
 */
public class ReceivingIdList {

  private static final Logger log = LoggerFactory.getLogger(ReceivingIdList.class);

  /**
   * SQLオブジェクト
   */
  protected Session session;

  /**
   * 通常入金も含めるかどうか
   */
  protected boolean includesOnSales;

  /**
   * 対象の月、nullか日指定のどちらか
   */
  protected YearMonth month;

  /**
   * 対象の日、nullか月指定のどちらか
   */
  protected EDate date;

  /**
   * 対象の顧客
   */
  protected Customer customer;

  /**
   * 対象の入金方法
   */
  protected PaymentMethod method;

  /**
   * 入金先口座
   */
  protected Bank bank;

  /**
   * 入金登録端末
   */
  protected Terminal terminal;

  /**
   * IDs
   */
  protected Long[] ids;

  /**
   * コンストラクタ
   */
  public ReceivingIdList(Session session) {
    this.session = session;
  }

  /**
   * 対象を特定の日にする。
   *
   * @param date　日
   */
  public void setDate(EDate date) {
    this.date = date;
    this.month = null;
    reset();
  }

  /**
   * 対象の日を返す。
   */
  public EDate getDate() {
    return date;
  }


  /**
   * 対象を月にする。
   *
   * @param month 月
   */
  public void setMonth(YearMonth month) {
    this.month = month;
    date = null;
    reset();
  }

  /**
   * 対象の月を返す。
   */
  public YearMonth getMonth() {
    return month;
  }

  /**
   * method設定
   */
  public void setMethod(PaymentMethod method) {
    this.method = method;
    reset();
  }

  public PaymentMethod getMethod() {
    return method;
  }

  /**
   * customer設定
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  /**
   * bank設定
   */
  public void setBank(Bank bank) {
    this.bank = bank;
    reset();
  }

  public Bank getBank() {
    return bank;
  }

  /**
   * terminal設定
   */
  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    reset();
  }

  public Terminal getTerminal() {
    return terminal;
  }

  /**
   * 通常入出金も含めるかどうか。
   *
   * @param value true:含める
   */
  public void setIncludesOnSales(boolean value) {
    this.includesOnSales = value;
    reset();
  }
  public boolean isIncludesOnSales() {
    return includesOnSales;
  }

  /**
   * IDsを取得する
   *
   * @return IDの配列
   */
  public Long[] getIds() {
    ensureIds();
    return ids;
  }


  /**
   * リストを再実行する
   */
  public void reset() {
    ids = null;
  }

  /**
   * IDs取得
   */
  protected void ensureIds() {
    // Precondition: exactly one of date and month is set. The constructor sets neither, so setDate
    // or setMonth must come before getIds. The check runs before the cache test, so calls that hit
    // the cache are checked as well.
    assert (date != null) != (month != null);

    if (ids != null) return;

    if (log.isTraceEnabled()) log.trace("ensure");

    Session.Where where = new Session.Where();

    List<Object> params = new ArrayList<Object>();

    if (method != null) {
      where.andWhere("R.crc_method_id=" + method.f_id);
      // The bank filter applies only when a method is set, that method uses the BANK system, and a
      // bank is given; otherwise bank is ignored.
      if (method.isSystem(PaymentSystem.BANK) && (bank != null)) {
        where.andWhere("R.crc_bank_id=" + bank.f_id);
      }
    }
    if (log.isTraceEnabled()) log.trace("includesOnSales:" + includesOnSales);
    // By default only records with crc_on_sales equal to zero are returned;
    // setIncludesOnSales(true) drops this clause.
    if (!includesOnSales) where.andWhere("R.crc_on_sales=0");

    if (customer != null) {
      where.andWhere("R.crc_customer_id=" + customer.f_id);
    }
    if (terminal != null) {
      where.andWhere("T.trc_terminal_id=" + terminal.f_id);
    }
    // Placeholders and params are added in the same order, either the date or the month's first
    // and last day, because the query binds them by position.
    if (date != null) {
      where.andWhere("T.trc_date=?");
      params.add(date);

    }
    if (month != null) {
      where.andWhere("T.trc_date between ? and ?");
      params.add(month.getFirstDay());
      params.add(month.getLastDay());
    }

    // The ids come back in trace date and time order.
    ids = session.queryArray(Long.class,
        "select R.f_id from gs_cust_receiving R left outer join gs_trace T on T.f_id=R.crc_trace_id " +
        where.toString() +
        " order by T.trc_date, T.trc_time",
        params.toArray());
  }




}
