/*
 * Loads the buying groups charged in one month or one calendar year, optionally for one supplier,
 * and builds their BuyingTotal. Every setter nulls the cached groups. groupCount and getGroup call
 * load, which queries and totals only when the cache is empty.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;

/**
 * 仕入れ一覧。
 *
 */
public class BuyingData {

  private static final Logger log = LoggerFactory.getLogger(BuyingData.class);
  
  /** セッション */
  protected Session session;
      
  /**
   * 業者、まだセットされていなければnull
   */
  protected Supplier supplier;

  /** 年 */
  protected int year;
  
  /** 月 */
  protected int month;
  
  /** true:単月 false:年単位 */
  protected boolean monthly;
  
  /** このクラスが保持するそのリスト */
  protected BuyingGroup[] groups;

  /** データ合計 */
  protected BuyingTotal totals;
 
  public BuyingData(Session session) {
    this.session = session;
  }
  
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }
  
  public void setMonthly(boolean value) { this.monthly = value; reset(); }

  public void setYear(int year) { this.year = year; reset(); }
  
  public void setMonth(int month) { this.month = month; reset(); }

  protected void reset() {
    this.groups = null;
  }
  
  public int groupCount() { load(null); return groups.length; }
  
  public BuyingGroup getGroup(int index) { load(null); return groups[index]; }
  
  /**
   * Does not call load, so it is null before the first load. After a reset it still holds the
   * previous totals until load runs again.
   */
  public BuyingTotal getTotals() { return totals; }
  
  /**
   * 条件に応じたリストを作成する。
   * 単月の場合は指定月、そうでなければ指定年の1月から12月までの全期間で抽出する。
   */
  public void load(ProgressInfo progRoot) {    
    if (progRoot == null) progRoot = new ProgressInfo();
    // Cached groups: the progress is reported as finished without querying.
    if (groups != null) {
      progRoot.done();
      return;
    }
        
    StringBuilder sql = new StringBuilder();
    // Half-open range: the start date is included and the end date excluded.
    sql.append("select f_id from gs_supp_buying_group "
        + "where ?<=sbp_charged_date and sbp_charged_date<?");
        

    if (supplier != null) sql.append(" and sbp_supplier_id=" + supplier.f_id);
    sql.append(" order by f_id");
    if (log.isTraceEnabled()) {
      log.trace("ensure sql:" + sql.toString());
    }

    // 開始日、終了日の決定
    EDate startDate, endDate;
    // Monthly runs from the first of the month up to the first of the next month; yearly runs from
    // the first of January up to that of the next year.
    if (monthly) {
      startDate = new EDate(year, month, 1);
      endDate = (EDate)startDate.clone();
      endDate = endDate.plusMonths(1);
    } else {
      startDate = new EDate(year, 1, 1);
      endDate = new EDate(year + 1, 1, 1);
    }
    if (log.isTraceEnabled()) {
      log.trace("start:" + startDate + ", end:" + endDate);
    }    
    
    // Two units: one for fetching and one for totalling.
    ProgressInfo progArray = progRoot.addChild(null, 2);
    
    BuyingGroup.BuyingGroupStore store = (BuyingGroup.BuyingGroupStore)session.getRelated(BuyingGroup.class);
    groups = store.getRecordsByQuery(progArray.addChild("データ取得", 1), 
        sql.toString(), new Object[] {startDate, endDate});
    
    // The query orders by id; this re-sorts the groups by charged date before totalling.
    Arrays.sort(groups, BuyingGroup.getComparator(BuyingGroup.SortType.CHARGED_DATE));
    totals = new BuyingTotal(progArray.addChild("データ集計", 1), session, groups);
    
    if (log.isTraceEnabled()) {
      log.trace("records " + groups.length);
    }
    progRoot.done();
  }
}
