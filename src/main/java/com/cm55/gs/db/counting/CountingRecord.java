/*
 * Static helpers that lay out the periods of a DateSpan for a SumRange. countPeriods gives a
 * date's zero-based period index from the span start, and periodTitles uses the end's index to
 * size and fill one title per period.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Record;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * ＤＢ上の集計値情報を取得する。
 */
public abstract class CountingRecord extends Record {

  /**
   * DAY counts days, MONTH counts calendar months and YEAR subtracts year numbers. For example, a
   * DAY span starting on the 1st gives index 2 for the 3rd.
   */
  public static int countPeriods(SumRange range, DateSpan span, EDate targetDate) {
    switch(range) {
    case DAY: return targetDate.daysSince(span.getStart());
    case MONTH: return new YearMonth(targetDate).monthsSince(new YearMonth(span.getStart()));
    case YEAR: return targetDate.getYear() - span.getStart().getYear();
    default: throw new IllegalStateException();
    }
  }

  public static String[]periodTitles(SumRange range, DateSpan span) {
    // The end's index plus one is the period count, so a span whose start and end fall in the same
    // period still gets one title.
    int columns = countPeriods(range, span, span.getEnd());
    String[]cols = new String[columns + 1];

    EDate target = span.getStart();
    for (int col = 0; col <= columns; col++) {
      switch(range) {
      case DAY: {
        cols[col] = target.toString();
        target = target.plusDays(1);
        break;
      }
      case MONTH: {
        cols[col] = (new YearMonth(target)).toString();
        // Snapping to the first before adding a month keeps every step on a month start, whatever
        // day the span starts on.
        target = target.newWithDay(1);
        target = target.plusMonths(1);
        break;
      }
      case YEAR: {
        cols[col] = ""+target.getYear();
        // Moving to the first of January before adding a year keeps each step on a year start.
        target = target.newWithMonth(1);
        target = target.newWithDay(1);
        target = target.plusYears(1);
        break;
      }
      default: assert(false);
      }
    }
    return cols;
  }

}
