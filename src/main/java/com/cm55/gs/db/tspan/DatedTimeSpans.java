/*
 * Pairs one date with a list of time spans and orders pairs by date, then by the span list's own
 * comparison. withDefaultTimeSpans turns the pair into dated spans and substitutes a
 * caller-supplied list when this one is empty.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日付、時刻帯配列
 *
 */
public class DatedTimeSpans implements Serializable, Cloneable, Comparable<DatedTimeSpans> {
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(DatedTimeSpans.class);

  /** 日付 */
  protected final EDate date;

  /** スパン配列 */
  protected final TimeSpan.Array timeSpans;

  public DatedTimeSpans(EDate date, TimeSpan.Array timeSpans) {
    this.date = date;
    this.timeSpans = timeSpans;
  }

  public EDate getDate() {
    return date;
  }

  public TimeSpan.Array getTimeSpans() {
    return timeSpans;
  }

  @Override
  public Object clone() {
    try {
      // Object.clone is shallow, so the copy shares the same date and TimeSpan.Array instances.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public int compareTo(DatedTimeSpans that) {
    int r = date.compareTo(that.date);
    if (r != 0) return r;
    return timeSpans.compareTo(that.timeSpans);
  }

  @Override
  public String toString() {
    return new StringBuilder().append(date.toString()).append(" ").append(timeSpans.toString()).toString();
  }

  /**
   * デフォルト時刻を指定して、時刻変換する。
   */
  public DateTimeSpan.DateTimeSpanArray withDefaultTimeSpans(TimeSpan.Array defaultTimeSpans) {
    TimeSpan.Array t = timeSpans;
    // Only an empty list is replaced, and the default list is passed on as given.
    if (timeSpans.size() == 0) t = defaultTimeSpans;
    return new DateTimeSpan.DateTimeSpanArray(date, t);
  }

}
