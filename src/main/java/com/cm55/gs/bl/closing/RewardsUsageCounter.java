/*
 * Counts the reward points of all customers month by month for the rewards count screen: points
 * issued on receivings, points paid with, points added and deleted by hand (reward operations),
 * and the month's balance. count runs one query for each over the trace dates and keeps the months
 * in date order.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 月ごとのポイント発生・使用・追加・削除の集計
 */
public class RewardsUsageCounter {

  private final Session session;

  /** 月の順の集計行 */
  private List<MonthRow> rows = new ArrayList<MonthRow>();

  public RewardsUsageCounter(Session session) {
    this.session = session;
  }

  /** 集計する */
  public void count(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo prog = progRoot.addChild(null, 3);
    TreeMap<YearMonth, MonthRow> months = new TreeMap<YearMonth, MonthRow>();

    // 入金で付加されたポイント（削除は負値）
    sum(months, 0, "select trc_date, crc_point_amount from gs_cust_receiving" +
        " join gs_trace TRC on TRC.f_id=crc_trace_id where crc_point_amount<>0");
    prog.inc();

    // ポイントでの支払
    sum(months, 1, "select trc_date, crc_amount from gs_cust_receiving" +
        " join gs_trace TRC on TRC.f_id=crc_trace_id" +
        " join gs_cust_pay_method CPM on CPM.f_id=crc_method_id where cpm_system=?",
        PaymentSystem.POINTS.ordinal());
    prog.inc();

    // 手作業の追加（正値）と削除（負値）
    sum(months, 2, "select trc_date, cro_amount from gs_cust_rewards_ope" +
        " join gs_trace TRC on TRC.f_id=cro_trace_id");
    prog.inc();

    rows = new ArrayList<MonthRow>(months.values());
    progRoot.done();
  }

  private void sum(TreeMap<YearMonth, MonthRow> months, int kind, String sql, Object... params) {
    QueryResult qr = session.queryResult(sql, params);
    try {
      while (qr.next()) {
        YearMonth month = new YearMonth(qr.getDate(0));
        MonthRow row = months.get(month);
        if (row == null) months.put(month, row = new MonthRow(month));
        int amount = qr.getInt(1);
        switch (kind) {
        case 0: row.issued += amount; break;
        case 1: row.used += amount; break;
        default:
          if (amount > 0) row.added += amount;
          else row.deleted -= amount;
        }
      }
    } finally {
      qr.close();
    }
  }

  public int size() {
    return rows.size();
  }

  public MonthRow getRow(int row) {
    return rows.get(row);
  }

  /** 一月分の集計 */
  public static class MonthRow {
    private final YearMonth yearMonth;
    private int issued, used, added, deleted;

    private MonthRow(YearMonth yearMonth) {
      this.yearMonth = yearMonth;
    }

    public YearMonth getYearMonth() { return yearMonth; }

    /** 発生数 */
    public GsMoney getIssued() { return new GsMoney(issued); }

    /** 使用数 */
    public GsMoney getUsed() { return new GsMoney(used); }

    /** 追加数 */
    public GsMoney getAdded() { return new GsMoney(added); }

    /** 削除数 */
    public GsMoney getDeleted() { return new GsMoney(deleted); }

    /** 差引：発生と追加から使用と削除を引いたもの */
    public GsMoney getBalance() { return new GsMoney(issued + added - used - deleted); }
  }
}
