/*
 * Year-month range kept as YearMonth serial numbers, with 0 and Integer.MAX_VALUE marking an open
 * start or end and the stored end one past the last month. translate rebuilds the YearMonth
 * bounds, and containsMonth checks them inclusively.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.Persistent;
import com.cm55.util.YearMonth;

/**
 * 年/月のスパン
 *
 */
@Persistent
public class MonthSpan extends GenericSpan<YearMonth, Integer> {

  private static final long serialVersionUID = 1L;

  /** デフォルトで無限大スパン */
  public MonthSpan() {
    super(0, Integer.MAX_VALUE);
  }

  /** 単一年月 */
  public MonthSpan(YearMonth month) {
    this(month, month);
  }

  /** 年月の範囲 */
  public MonthSpan(YearMonth start, YearMonth end) {
    // A single month m is stored as serial(m) and serial(m)+1, and translate maps both back to m.
    super(
      (start == null) ? 0 : start.getSerial(),
      (end == null) ? Integer.MAX_VALUE : end.getSerial()+1
    );
  }

  @Override
  protected void translate() {
    if (startValue != 0) startTime = new YearMonth(startValue);
    if (endValue != Integer.MAX_VALUE) endTime = new YearMonth(endValue-1);
  }

  public boolean containsMonth(YearMonth month) {
    YearMonth start = getStart();
    YearMonth end = getEnd();
    if (start != null && start.compareTo(month) > 0) return false;
    if (end != null && end.compareTo(month) < 0) return false;
    return true;
  }

}
