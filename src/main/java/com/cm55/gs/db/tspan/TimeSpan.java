/*
 * Time-of-day range stored as seconds since midnight, with -1 and 86401 marking an unset start or
 * end. Unlike the integer and month spans, the end is stored inclusively. translate rebuilds ETime
 * bounds from the seconds, and containsTime compares the raw seconds. The nested Array expands a
 * list of spans over several dates into a DateTimeSpan array.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Persistent;

import java.util.ArrayList;

/**
 * 時刻範囲
 *
 */
@Persistent
public class TimeSpan extends GenericSpan<ETime, Integer> {

  private static final long serialVersionUID = 6835732037152137555L;

  static private final int MAX = 60 * 60 * 24;
  static private final int UNSET_START = -1;
  /**
   * Both markers lie outside 0..86399, so containsTime treats an unset side as unbounded without a
   * separate check.
   */
  static private final int UNSET_END = MAX + 1;

  /**
   * 未設定値を設定
   */
  public TimeSpan() {
    super(UNSET_START, UNSET_END);
  }

  public TimeSpan(ETime start, ETime end) {
    super(
        (start == null) ? UNSET_START : toSeconds(start),
        (end == null) ? UNSET_END : toSeconds(end));
  }

  @Override
  protected void translate() {
    if (startValue >= 0) {
      startTime = fromSeconds(startValue);
    }
    if (endValue != UNSET_END) {
      endTime = fromSeconds(endValue);
    }
  }

  public DateTimeSpan toDateTimeSpan(EDate date) {
    return new DateTimeSpan(new ETimestamp(date, getStart()), new ETimestamp(date, getEnd()));
  }

  public boolean containsTime(ETime time) {
    int seconds = toSeconds(time);
    // Both ends are inclusive: a span of 09:00 to 17:00 contains 17:00:00, which is 61200 seconds.
    if (startValue <= seconds && seconds <= endValue) {
      return true;
    }
    return false;
  }

  @Override
  public TimeSpan clone() {
    return (TimeSpan)super.clone();
  }

  private static int toSeconds(ETime time) {
    return time.getHour() * 60 * 60 + time.getMinute() * 60 + time.getSecond();
  }

  private static ETime fromSeconds(int value) {
    // For example, 3725 seconds gives hour 1, minute 2, second 5.
    return new ETime(value / 3600, (value / 60) % 60, value % 60);
  }

  /**
   * TimeSpanの配列
   */
  @Persistent
  public static class Array extends GenericSpan.Array<TimeSpan> {

    private static final long serialVersionUID = 1L;

    @Override
    protected Class<TimeSpan> elementClass() {
      return TimeSpan.class;
    }

    public Array() {
    }

    public Array(TimeSpan span) {
      super(span);
    }

    public Array(TimeSpan[] spans) {
      super(spans);
    }

    public DateTimeSpan.DateTimeSpanArray toDateTimeSpanArray(EDate[] dates) {
      ArrayList<DateTimeSpan> list = new ArrayList<DateTimeSpan>();
      // The output is ordered by date first: two dates and three spans give six entries, and the
      // first three all fall on the first date.
      for (EDate date: dates) {
        for (TimeSpan span: spans) {
          list.add(span.toDateTimeSpan(date));
        }
      }
      return new DateTimeSpan.DateTimeSpanArray(list.toArray(new DateTimeSpan[0]));
    }
  }
}
