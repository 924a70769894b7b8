/*
 * A summary period of months, one column a month.
 */
package com.cm55.gs.bl.query.criteria;

import com.cm55.gs.bl.chart.Domain.MonthDomain;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.YearMonth;

/**
 * 月単位の集計期間
 */
public class MonthCriteria extends SumCriteria<YearMonth> {

  public MonthCriteria(String title, MonthSpan span) {
    super(new MonthDomain(title, span));
  }
}
