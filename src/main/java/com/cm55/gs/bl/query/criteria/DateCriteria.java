/*
 * A summary period of days, one column a day.
 */
package com.cm55.gs.bl.query.criteria;

import com.cm55.gs.bl.chart.Domain.DayDomain;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.EDate;

/**
 * 日単位の集計期間
 */
public class DateCriteria extends SumCriteria<EDate> {

  public DateCriteria(String title, DateSpan span) {
    super(new DayDomain(title, span));
  }
}
