/*
 * Month-day range that may wrap past year end: a start later than the end, such as 12-01 to 01-31,
 * runs through December 31 into January. getDayCount and containsDate both branch on that
 * ordering.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;
import com.cm55.util.MonthDay;

public class MonthDaySpan {
  protected MonthDay start;
  protected MonthDay end;

  public MonthDaySpan(MonthDay start, MonthDay end) {
    assert(start!=null && end!=null);
    this.start = start;
    this.end = end;
  }

  public MonthDay getStart() {
    return start;
  }

  public MonthDay getEnd() {
    return end;
  }

  public int getDayCount() {
    if (start.compareTo(end) <= 0) {
      // Dates are built in 2000, a leap year, so a span covering Feb 29 counts that day.
      EDate dStart = new EDate(2000, start.getMonth(), start.getDay());
      EDate dEnd = new EDate(2000, end.getMonth(), end.getDay());
      return dEnd.daysSince(dStart) + 1;
    } else {
      int c = 0;
      EDate dStart = new EDate(2000, start.getMonth(), start.getDay());
      // A wrapped span adds the days from start to Dec 31 and from Jan 1 to end, so 12-30 to 01-02
      // gives 2 + 2 = 4.
      c += new EDate(2000, 12, 31).daysSince(dStart)+1;
      EDate dEnd = new EDate(2000, end.getMonth(), end.getDay());
      c += new EDate(2000, 1, 1).daysUntil(dEnd)+1;
      return c;
    }

  }

  public boolean containsDate(EDate date) {
    MonthDay target = new MonthDay(date);
    if (start.compareTo(end) <= 0) {
      if (target.compareTo(start) < 0) return false;
    } else {
      // For a wrapped 11-01 to 02-28, 12-15 returns true here, 01-15 falls through to the end
      // check and passes, and 06-01 fails that check.
      if (start.compareTo(target) <= 0) return true;
    }

    if (target.compareTo(end) <= 0) return true;

    return false;
  }

  @Override
  public String toString() {
    return start.toString() + " ～ " + end.toString() + " (" + getDayCount() + "日間" + ")";
  }
}
