/*
 * Holds a month and a day without a year, ordered by month and then by day.
 */
package com.cm55.util;

import java.io.Serializable;

/**
 * 月と日だけなオブジェクト。年がない日付けです。
 */
public class MonthDay implements Serializable, Comparable<MonthDay> {
  private static final long serialVersionUID = 1L;

  protected int month;
  protected int day;

  public MonthDay(int month, int day) {
    // Checked only when assertions are on; February allows 29 because no year is known.
    assert (1 <= month && month <= 12
        && 1 <= day && day <= DAYS_IN_MONTH[month-1]);
    this.month = month;
    this.day = day;
  }

  public MonthDay(EDate ld) {
    month = ld.getMonth();
    day = ld.getDay();
  }

  public int getMonth() { return month; }
  public int getDay() { return day; }

  public String toString() {
    return month+" 月 "+day+" 日 ";
  }

  public int compareTo(MonthDay that) {
    if (month < that.month) return -1;
    if (month > that.month) return 1;
    // The difference is negative, zero or positive; for example, 3/5 against 3/20 gives -15.
    return day - that.day;
  }


  private static final int[] DAYS_IN_MONTH = new int[] {
    31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };

  public static int daysInMonth(int month) {
    // Throws ArrayIndexOutOfBoundsException for any month outside 1 to 12.
    return DAYS_IN_MONTH[month-1];
  }
}
