/*
 * Keeps one row per supplier in reading order, each with a close date and pay date derived from
 * the supplier's close/pay day settings relative to a base date. Each row also holds a debt
 * summary obtained by building a DebtModel. setToday recomputes every row's dates
 * without checking. SupplierSlot.reload, the date setters, checkAll and reload(Supplier) run the check.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 仕入先別負債モデル。仕入先ごとに締日・支払日を求め、負債をチェックする。
 */
public class SupplierDebtList {
  private static final Logger LOG = LoggerFactory.getLogger(SupplierDebtList.class);

  
  /**
   * セッションを指定してのコンストラクタ
   */
  public SupplierDebtList(Session session) {
    if (LOG.isTraceEnabled()) LOG.trace("SuppDebtSelectModel");
    this.session = session;
    // 全部取得
    Supplier.SupplierStore supStore = (Supplier.SupplierStore) session.getRelated(Supplier.class);
    Supplier[] suppliers = supStore.findAllSortedByYomi();
    // 行クラスに変換
    rows = new Converter<Supplier, SupplierSlot>(SupplierSlot.class) {
      public SupplierSlot convert(Supplier s) {
        return new SupplierSlot(s);
      }
    }.toTypedArray(suppliers);

    // Must follow building rows, since setToday iterates over them.
    setToday(new EDate());
  }

  /** today基準で絞り込み期間を再計算し、すべての行の日付を再計算する */
  public void setToday(EDate today) {
    this.today = today;
    // The first of today's month minus one day is the last day of the previous month. endDate goes
    // from that month's first day plus two months minus one day, giving the last day of today's
    // month.
    this.startDate = today.newWithDay(1).plusDays(-1);
    this.endDate = startDate.newWithDay(1).plusMonths(2).plusDays(-1);
    if (LOG.isTraceEnabled())
      LOG.trace("setToday " + this.today + ", " + startDate + ", " + endDate);
    for (SupplierSlot row : rows) {
      row.recalculateDates(false);
    }
  }

  /** 基準日を得る */
  public EDate getToday() {
    return today;
  }
  
  public int size() {
    return rows.length;
  }

  public SupplierSlot getSlot(int row) {
    return rows[row];
  }

  /**
   * 仕入先ごとの行
   */
  public class SupplierSlot {
    private SupplierSlot(Supplier supplier) {
      this.supplier = supplier;
    }
    
    /** 日付を再計算し、チェックする */
    public void reload() {
      recalculateDates(true);
    }
    
    /** 関連する日付を再計算する */
    private void recalculateDates(boolean reCheck) {
      // Cleared so a stale summary is not reported. When reCheck is false it stays null until
      // check runs.
      this.checkResult = null;
      Supplier.ClosePayDate[] closePayDates = supplier.getClosePayDates();
      if (closePayDates.length == 0) {
        closeDate = startDate;
        payDate = endDate;
      } else {
        int bestIndex = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < closePayDates.length; i++) {
          Supplier.ClosePayDate closePayDate = closePayDates[i];
          EDate closeDateC;
          // A close day of 0 means the last day of the previous month.
          if (closePayDate.closeDate == 0) {
            closeDateC = today.newWithDay(1).plusDays(-1);
          } else {
            // A close day earlier than today's day falls in this month, otherwise in the previous
            // month. With today the 20th, day 15 gives the 15th of this month and day 25 gives the
            // 25th of last month; a close day equal to today's also goes to last month.
            if (closePayDate.closeDate < today.getDay()) {
              closeDateC = today.newWithDay(closePayDate.closeDate);
            } else {
              closeDateC = today.plusMonths(-1).newWithDay(closePayDate.closeDate);
            }
          }
          // Keeps the candidate with the smallest distance to today, that is the most recent close
          // date. On a tie the earlier entry wins.
          if (closeDateC.daysUntil(today) < bestDistance) {
            bestIndex = i;
            bestDistance = closeDateC.daysUntil(today);
            closeDate = closeDateC;
          }
        }
        // A pay day of 0 gives the last day of today's month, based on today rather than on
        // closeDate.
        if (closePayDates[bestIndex].payDate == 0) {
          payDate = today.newWithDay(1).plusMonths(1).plusDays(-1);
        } else {
          // A pay day after the close day lands in the close date's month, otherwise in the
          // following month. For example, close 20 and pay 10 gives the 10th of the month after
          // the close date. A close day of 0 (month end) has no day after it.
          if (closePayDates[bestIndex].closeDate != 0 && closePayDates[bestIndex].closeDate < closePayDates[bestIndex].payDate) {
            payDate = closeDate.newWithDay(closePayDates[bestIndex].payDate);
          } else {
            payDate = closeDate.newWithDay(closePayDates[bestIndex].payDate).plusMonths(1);
          }
        }
      }
      if (reCheck)
        check(null);
      if (LOG.isTraceEnabled()) {
        LOG.trace("resetDates " + reCheck + ", " + closeDate + ", " + payDate);
      }
    }

    /** 締日を得る */
    public EDate getClosingDate() {
      return closeDate;
    }

    /** 支払い日を得る */
    public EDate getPayDate() {
      return payDate;
    }

    /** 日付を設定する */
    public void setClosingDate(EDate aCloseDate) {
      closeDate = aCloseDate;
      check(null);
    }

    /** 日付を設定する */
    public void setPayDate(EDate aPayDate) {
      payDate = aPayDate;
      check(null);
    }

    /**
     * 締日・支払日で負債をチェックし、結果を保持する。
     */
    public void check(ProgressInfo info) {
      // A null progress is replaced by a fresh one so callers may omit it.
      if (info == null) info = new ProgressInfo();
      if (LOG.isTraceEnabled()) LOG.trace("check enter " +supplier.getName());
      this.checkResult = null;

      DebtModel m = new DebtModel(info.addChild(supplier.getName(), 1), supplier, closeDate, payDate, true);
      // The summary reflects closeDate and payDate as they are at this moment; later date changes
      // need another check.
      this.checkResult = m.getSummary();
      info.done();
      if (LOG.isTraceEnabled()) LOG.trace("check exit");
    }

    public DebtModel.Summary getSummary() {
      return checkResult;
    }

    /** null marks the row as not yet checked. */
    public void setSummary(DebtModel.Summary value) {
      checkResult = value;
    }

    public final Supplier supplier;
    private EDate closeDate;
    private EDate payDate;

    /** チェック結果であれば非null */
    private DebtModel.Summary checkResult;
  }

  public void checkAll(ProgressInfo info) {
    if (info == null) info = new ProgressInfo();
    // One child unit per row, so progress advances once per supplier checked.
    ProgressInfo progArray = info.addChild(null, rows.length);
    for (SupplierSlot row: rows) row.check(progArray.addChild(null, 1));
    info.done();
  }
  
  private Session session;

  /** 基準日。デフォルトはnew EDate()のときの日 */
  private EDate today;

  /** 締日指定の無い仕入先の締日。基準日の前月の末日 */
  private EDate startDate;

  /** 締日指定の無い仕入先の支払日。基準日の月の末日 */
  private EDate endDate;

  /** 仕入先別の行 */
  private SupplierSlot[] rows;

  public int reload(Supplier supplier) {
    for (int i = 0; i < rows.length; i++) {
      // Identity comparison: a Supplier instance not taken from this model's rows returns -1.
      if (rows[i].supplier != supplier) continue;
      rows[i].check(null);
      return i;
    }
    return -1;
  }

}
