/*
 * Combines an EDate and an ETime into an immutable point in time. Both parts are cloned when
 * stored and when handed out, so callers never share them with this object. Ordering compares the
 * dates first and the times only on a tie. Conversion to java.util.Date assembles both parts in a
 * new Calendar in the zone EDate uses.
 */
package com.cm55.util;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付と時刻による時をあらわす。不変オブジェクト。
 * 
 *
 */
@Persistent
public class ETimestamp implements Serializable, Cloneable, Comparable<ETimestamp> {

  private static final long serialVersionUID = 2615541712261929020L;
  protected EDate date;
  protected ETime time;

  /** 現在時刻 */
  public ETimestamp() {
    java.util.Date jd = new java.util.Date();
    // One Date feeds both parts, so the date and the time come from the same instant.
    date = new EDate(jd);
    time = new ETime(jd);
  }

  /** JavaDateによる */
  public ETimestamp(java.util.Date jd) {
    date = new EDate(jd);
    time = new ETime(jd);
  }

  public ETimestamp(EDate date, ETime time) {
    // Copies are stored so later changes to the caller's objects cannot reach this timestamp.
    this.date = (EDate) date.clone();
    this.time = (ETime) time.clone();
  }

  /** 00:00:00 */
  public ETimestamp(EDate date) {
    this.date = (EDate) date.clone();
    time = new ETime(0, 0, 0);
  }

  public ETimestamp(int year, int month, int day, int hour, int minute, int second) {
    date = new EDate(year, month, day);
    time = new ETime(hour, minute, second);
  }

  public EDate getDate() {
    return (EDate) date.clone();
  }

  public ETime getTime() {
    return (ETime) time.clone();
  }

  @Override
  public Object clone() {
    // Goes through the two-part constructor, which clones both parts.
    return new ETimestamp(date, time);
  }

  @Override
  public int compareTo(ETimestamp that) {
    int r;
    // Time is compared only when the dates are equal.
    r = date.compareTo(that.date);
    if (r != 0) {
      return r;
    }
    return time.compareTo(that.time);
  }

  public ETimestamp min(ETimestamp that) {
    if (this.compareTo(that) <= 0) {
      return this;
    }
    return that;
  }

  public ETimestamp max(ETimestamp that) {
    if (this.compareTo(that) >= 0) {
      return this;
    }
    return that;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ETimestamp)) {
      return false;
    }
    ETimestamp that = (ETimestamp) o;
    if (date.equals(that.date) && time.equals(that.time)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Equal timestamps have equal parts and so equal sums, which keeps this consistent with
    // equals.
    return date.hashCode() + time.hashCode();
  }

  @Override
  public String toString() {
    return format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));
  }

  /** フォーマッタを使ってフォーマットする */
  public String format(Format format) {
    return format.format(toJavaDate());
  }
  
  public java.util.Date toJavaDate() {
    Calendar cal = newCalendar();
    // The month is stored 1-based but Calendar expects it 0-based, hence the -1.
    cal.set(date.getYear(), date.getMonth() - 1, date.getDay());
    cal.set(Calendar.HOUR_OF_DAY, time.getHour());
    cal.set(Calendar.MINUTE, time.getMinute());
    cal.set(Calendar.SECOND, time.getSecond());
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  private static Calendar newCalendar() {
    return Calendar.getInstance(EDate.DEFAULT_ZONE);
  }
}
