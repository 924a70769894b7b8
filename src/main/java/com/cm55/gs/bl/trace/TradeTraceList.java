/*
 * Lists customer trades for one date, optionally for one terminal only, ordered by trace date and
 * time. Setting the date or terminal drops the loaded rows. The next size or get call then runs
 * one query that selects the matching customer-trade ids. Each id becomes a TradeTrace row, which
 * fetches its trade, customer, trace, terminal and staff records from the shared session only when
 * first asked, and then keeps them.
 */
package com.cm55.gs.bl.trace;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 取引一覧。<p>
 * 「2001-01-01 01:00」などの計数日時の並び順。
 * 
 *
 */
public class TradeTraceList {

  private static final Logger log = LoggerFactory.getLogger(TradeTraceList.class);

  /** セッション */
  private Session session;
  
  /** 計数日 */
  private CountingDay countingDay;
  
  /** 取得対象日 */
  private EDate date;
  
  /** 取得対象ターミナル、相当する値がnullの場合はすべて */
  private Terminal terminal;
  
  /** 対象となった取引追跡項目 */
  private TradeTrace[] rows;
  
  public TradeTraceList(Session session) {
    this.session = session;
    // The counting-day record is fetched once for each list and later builds the SQL date/time
    // condition in load.
    this.countingDay = DbUtil.getInstance(session, CountingDay.class, true);
  }
  
  /**
   * 計数日を取得する。
   * @return 計数日
   */
  public CountingDay getCountingDay() {
    return countingDay;
  }
  
  public EDate getDate() {
    return date;
  }
  
  public void setDate(EDate date) {
    this.date = date;
    reset();
  }
  
  public Terminal getTerminal() {
    return terminal;
  }
  
  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    reset();
  }
    
  /**
   * Clearing rows is the only invalidation, so any change to the query inputs must call this to
   * make the next size or get reload.
   */
  public void reset() {  
    rows = null;
  }
  
  public int size() {
    // The first call after construction or a reset runs the query here.
    load();
    return rows.length;
  }
  
  /**
   * 取引追跡項目を取得する
   */
  public TradeTrace get(int row) {
    load();    
    return rows[row]; 
  }
  
  /** １行分の内容 */
  public class TradeTrace implements Serializable {

    private CustomerTrade custTradeRecord;
    private Trace trace;
    private Terminal terminal;
    private Staff staff;
    private Customer customer;
    /**
     * Holds the CTD.f_id value selected by load, so getTradeRecord looks it up as a CustomerTrade
     * record.
     */
    public Long traceId;

    /** 顧客取引ID（traceIdと同じ） */
    public final Long tradeId;
    
    private TradeTrace(Long traceId) {
      this.traceId = traceId;
      this.tradeId = traceId;
    }

    /** 顧客取引項目を取得する */
    public CustomerTrade getTrade() {
      return getTradeRecord();
    }
    
    /** 顧客取引項目を取得する */
    public CustomerTrade getTradeRecord() {
      if (custTradeRecord == null) {
        // Each getter keeps its record after the first lookup. Customer and trace are found
        // through this trade record, so a first getTerminal call can cost three lookups.
        custTradeRecord = (CustomerTrade) session.getById(traceId);
      }
      return custTradeRecord;
    }
    
    /** 顧客項目を取得する */
    public Customer getCustomer() {
      if (customer == null) {
        customer = (Customer) session.getById(getTradeRecord().ctd_customer_id);
      }
      return customer;
    }
    
    /** 追跡項目を取得する */
    public Trace getTrace() {
      if (trace == null) {
        trace = (Trace) session.getById(getTradeRecord().ctd_trace_id);
      }
      return trace;
    }

    /** 端末設定項目を取得する */
    public Terminal getTerminal() {
      if (terminal == null) {
        // Terminal and staff are found through the trace's ids, so the trace and the trade are
        // loaded first if needed.
        terminal = (Terminal) session.getById(getTrace().trc_terminal_id);
      }
      return terminal;
    }
    
    /** スタッフ項目を取得する */
    public Staff getStaff() {
      if (staff == null) {
        staff = (Staff) session.getById(getTrace().trc_staff_id);
      }
      return staff;
    }
    
    
  }
  
  /**
   * 取引一覧をロードする(内部用）
   */
  private void load() {
    
    if (rows != null) return;
    
    
    long time = System.currentTimeMillis();
    List<Object> params = new ArrayList<Object>();
    Session.Where where = new Session.Where();
    
    // With no terminal set, no terminal condition is added and every terminal is included.
    if (terminal != null) where.andWhere("trc_terminal_id=" + terminal.f_id);
    
    // 有効な顧客取引データのみ取得する。
    where.andWhere("ctd_valid=1");
    where.andWhere(
      countingDay.buildSqlCondition(date,   "trc_date", "trc_time", params)
    );

    // The left outer join alone would keep traces without a customer trade, but those have a null
    // ctd_valid and fail the ctd_valid=1 condition. So every selected id refers to an existing
    // valid trade.
    String sql = ""
        + "select CTD.f_id "
        + " from gs_trace TRC "
        + " left outer join gs_cust_trade CTD on CTD.ctd_trace_id=TRC.f_id"
        + where 
        + " order by TRC.trc_date,TRC.trc_time";
    
    if (log.isTraceEnabled()) {
      log.trace("sql:" + sql);
      for (Object p: params) log.trace("  " + p);
    }
    
    // buildSqlCondition filled params in the order of its placeholders, so the list is passed
    // straight through.
    Long[] tradeIds = session.queryArray(Long.class, sql, params.toArray(new Object[0]));
    // Each id is only wrapped here; no record is read until a row getter asks for it.
    rows = new Converter<Long, TradeTrace>(TradeTrace.class) {
      @Override
      public TradeTrace convert(Long value) {
        return new TradeTrace(value);
      }
    }.toTypedArray(tradeIds);
    
    if (log.isTraceEnabled()) {
      log.trace("time " + (System.currentTimeMillis() -time));
    }
  }

}
