/*
 * A summary period of years, one column a year.
 */
package com.cm55.gs.bl.query.criteria;

import com.cm55.gs.bl.chart.Domain.YearDomain;
import com.cm55.gs.db.tspan.IntSpan;

/**
 * 年単位の集計期間
 */
public class YearCriteria extends SumCriteria<Integer> {

  public YearCriteria(String title, IntSpan span) {
    super(new YearDomain(title, span));
  }
}
