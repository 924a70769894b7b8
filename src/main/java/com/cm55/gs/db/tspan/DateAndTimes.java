/*
 * Pairs a date span with a list of time-of-day spans, meaning those time windows on each day of
 * the date span. Ordering is by date-span start, then by the time spans. toDateTimeSpan expands
 * the pair into one DateTimeSpanArray per day, and hasOverlap combines those expansions for
 * several pairs to detect collisions.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日付軸、時刻軸の交差がとれる2軸を構成する。
 * 
 */
@Persistent
public class DateAndTimes implements Serializable, Comparable<DateAndTimes> {

  private static final long serialVersionUID = 1L;
  
  private static final Log log = LogFactory.getLog(DateAndTimes.class);
  
  protected DateSpan dateSpan;
  
  protected TimeSpan.Array timeSpans;

  public DateAndTimes(DateSpan dateSpan, TimeSpan.Array timeSpans) {
    this.dateSpan = dateSpan;
    this.timeSpans = timeSpans;
  }
  
  public DateSpan getDateSpan() {
    return dateSpan;
  }
  
  public TimeSpan.Array getTimeSpans() {
    return timeSpans;
  }
  
  public String toString() {
    return dateSpan.toString()+" "+timeSpans.toString();
  }

  @Override
  public int compareTo(DateAndTimes that) {
    int r =  dateSpan.compareStart(that.dateSpan);
    if (r != 0) return r;
    // 日付スパンの開始が一致したとき、時刻スパンで比較する。
    return timeSpans.compareTo(that.timeSpans);
  }
  
  public DateTimeSpan.DateTimeSpanArray toDateTimeSpan() {
    ArrayList<DateTimeSpan.DateTimeSpanArray> list = new ArrayList<>();
    // dates() walks the span day by day and asserts the span is closed, so the date span needs
    // both a start and an end.
    for (EDate date: dateSpan.dates()) {
      list.add(new DateTimeSpan.DateTimeSpanArray(date, timeSpans));
    }
    return new DateTimeSpan.DateTimeSpanArray(list.toArray(new DateTimeSpan.DateTimeSpanArray[0]));
  }

  /** DateAndTimesがタイムスタンプを含む場合はtrue */
  public boolean containsTimestamp(ETimestamp timestamp) {
    
    // 所定の日付に該当していなければfalse
    EDate date = timestamp.getDate();
    // A one-day span is built from the timestamp's date so that span containment can be reused for
    // the date test.
    if (!dateSpan.contains(new DateSpan(date, date))) return false;
    // 指定の日には時間帯指定がなければtrue
    if (timeSpans.size() == 0) return true;
    // 所定のETimeを含む時間帯があればtrue
    ETime time = timestamp.getTime();
    for (TimeSpan timeSpan: timeSpans.iterable()) {
      if (timeSpan.containsTime(time)) return true;
    }
    // 見つからなければfalse
    return false;
  }
  
  public static boolean hasOverlap(DateAndTimes[] input) {
    DateTimeSpan.DateTimeSpanArray[] spans = new DateTimeSpan.DateTimeSpanArray[input.length];
    for (int i=0; i<input.length; i++) spans[i] = input[i].toDateTimeSpan();
    try {
      // The combined array is built only as a test: an IllegalArgumentException from its
      // constructor is read as overlap, and a normal return as none.
      new DateTimeSpan.DateTimeSpanArray(spans);
      return false;
    } catch (IllegalArgumentException ie) {
      return true;
    }
  }
  
}
