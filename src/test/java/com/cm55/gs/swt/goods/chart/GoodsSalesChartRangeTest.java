/*
 * The sums the class-node sales charts read follow the period the summary window hands them:
 * days, months or years.
 */
package com.cm55.gs.swt.goods.chart;

import static org.junit.Assert.*;

import com.cm55.gs.bl.query.criteria.DateCriteria;
import com.cm55.gs.bl.query.criteria.MonthCriteria;
import com.cm55.gs.bl.query.criteria.YearCriteria;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

import org.junit.Test;

/**
 * Each criteria type maps to the SumRange the chart sums read.
 */
public class GoodsSalesChartRangeTest {

  @Test
  public void rangeFollowsTheSummaryPeriod() {
    // Day criteria give DAY sums; the span covers two days.
    assertEquals(SumRange.DAY, GoodsSalesChartBase.rangeOf(
      new DateCriteria("", new DateSpan(new EDate(2026, 12, 19), new EDate(2026, 12, 20)))));
    // Month criteria over two months give MONTH sums.
    assertEquals(SumRange.MONTH, GoodsSalesChartBase.rangeOf(
      new MonthCriteria("", new MonthSpan(new YearMonth(2026, 11), new YearMonth(2026, 12)))));
    // Year criteria, a span of whole years given as an IntSpan, give YEAR sums.
    assertEquals(SumRange.YEAR, GoodsSalesChartBase.rangeOf(new YearCriteria("", new IntSpan(2025, 2026))));
  }
}
