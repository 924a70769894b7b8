/*
 * The period of a sales summary as the time span panel stores it: days, months (optionally as a
 * twelve-month moving total) or years; it is SumSpan.
 */
package com.cm55.gs.bl.sum;

import com.cm55.gs.bl.summary.SumSpan;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;

/**
 * 集計期間（SumSpan）
 */
public class SumRecord extends SumSpan {

  public SumRecord(DateSpan dateSpan) {
    super(dateSpan);
  }

  public SumRecord(MonthSpan monthSpan, boolean movingTotal) {
    super(monthSpan, movingTotal);
  }

  public SumRecord(IntSpan yearSpan) {
    super(yearSpan);
  }
}
