/*
 * Holds a time of day as hour, minute and second fields, which alone define equality, ordering
 * and hashing. The int form counts seconds from midnight, as TrxTransfer and DateTimeSpan store it.
 */
package com.cm55.util;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 時刻。「時分秒」を表す値クラス。
 */
@Persistent
public class ETime implements Serializable, Cloneable, Comparable<ETime> {

  private static final long serialVersionUID = 1L;

  /** 時 0..23 */
  protected int hour;

  /** 分 0..59 */
  protected int minute;

  /** 秒 0..59 */
  protected int second;

  /** 現在時刻 */
  public ETime() {
    this(new Date());
  }

  /** JavaDateの時刻部分 */
  public ETime(Date date) {
    // Uses the same zone as toJavaDate, so a Date converted back and forth keeps its hour.
    Calendar cal = Calendar.getInstance(EDate.DEFAULT_ZONE);
    cal.setTime(date);
    hour = cal.get(Calendar.HOUR_OF_DAY);
    minute = cal.get(Calendar.MINUTE);
    second = cal.get(Calendar.SECOND);
  }

  /** 時分秒 */
  public ETime(int hour, int minute, int second) {
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }

  /** 0時からの秒数 */
  public ETime(int seconds) {
    // For 3725 seconds: 3725/3600 = 1 hour, 3725/60 = 62 and 62 % 60 = 2 minutes, 3725 % 60 = 5
    // seconds.
    this(seconds / 3600, (seconds / 60) % 60, seconds % 60);
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getSecond() {
    return second;
  }

  /** 0時からの秒数 */
  public int getSeconds() {
    return hour * 3600 + minute * 60 + second;
  }

  @Override
  public int compareTo(ETime that) {
    // With fields in their ranges the difference lies within plus or minus 86399, so the
    // subtraction cannot overflow.
    return getSeconds() - that.getSeconds();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ETime)) return false;
    // Compares the second count, so ETime(1, 2, 5) equals ETime(3725); an instance of a subclass
    // can be equal too.
    return getSeconds() == ((ETime) o).getSeconds();
  }

  @Override
  public int hashCode() {
    // Matches equals, since equal times have equal second counts.
    return getSeconds();
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen, as the class implements Cloneable.
      throw new InternalError();
    }
  }

  @Override
  public String toString() {
    return format(new SimpleDateFormat("HH:mm:ss"));
  }

  /** フォーマッタを使ってフォーマットする */
  public String format(Format format) {
    return format.format(toJavaDate());
  }

  /** 1970/01/01のこの時刻 */
  public Date toJavaDate() {
    Calendar cal = Calendar.getInstance(EDate.DEFAULT_ZONE);
    // Clearing first zeroes the milliseconds, so equal times give equal Dates.
    cal.clear();
    cal.set(1970, 0, 1, hour, minute, second);
    return cal.getTime();
  }
}
