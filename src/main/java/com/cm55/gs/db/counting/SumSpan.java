/*
 * Fixed choices of reporting span, each a SumRange plus a period count. toString gives the
 * Japanese label, and spanEndingAt turns a choice into a DateSpan ending at a given day.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.EDate;
import com.cm55.util.Converter;

public enum SumSpan {

  DAYS_7 (SumRange.DAY, 7),
  DAYS_14 (SumRange.DAY, 14),
  DAYS_30 (SumRange.DAY, 30),
  DAYS_60 (SumRange.DAY, 60),
  MONTHS_3(SumRange.MONTH, 3),
  MONTHS_6(SumRange.MONTH, 6),
  MONTHS_12(SumRange.MONTH, 12),
  MONTHS_24(SumRange.MONTH, 24),
  YEARS_3(SumRange.YEAR, 3),
  YEARS_5(SumRange.YEAR, 5);

  /**
   * One label per constant, each built from toString.
   */
  public static final String []labels = (new Converter<SumSpan,String>(String.class) {
    public String convert(SumSpan span) {
      return span.toString();
    }
  }).toTypedArray(values());

  public final SumRange range;
  public final int count;
  SumSpan(SumRange range, int count) {
    this.range = range;
    this.count = count;
  }

  @Override
  public String toString() {
    switch(range) {
    case DAY: return count+"日間";
    case MONTH: return count+"ヶ月間";
    case YEAR: return count+"年間";
    default: assert(false); return "";
    }
  }

  /**
   * Covers count periods ending at today's period; for MONTH and YEAR both ends are period starts,
   * matching how range rows are dated. Example: DAYS_7 on the 10th gives the 4th to the 10th, and
   * MONTHS_3 mid-month gives the 1st two months back to the 1st of this month.
   */
  public DateSpan spanEndingAt(EDate today) {
    switch(range) {
    case DAY: return new DateSpan(today.plusDays(-count+1), today);
    case MONTH: {
      EDate endMonth= today.newWithDay(1);
      EDate startMonth = endMonth.plusMonths(-count+1);
      return new DateSpan(startMonth, endMonth);
    }
    case YEAR: {
      // Day 1 and then month 1 give the first of January of today's year.
      EDate endYear= today.newWithDay(1).newWithMonth(1);
      EDate startYear = endYear.plusYears(-count + 1);
      return new DateSpan(startYear, endYear);
    }
    default: assert(false); return null;
    }
  }

}
