/*
 * One date with its list of time spans, as DateTimePanel edits it. It is a DatedTimeSpans under the
 * name the editor uses.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.EDate;

/**
 * 日付と時刻範囲
 */
public class Day extends DatedTimeSpans {
  private static final long serialVersionUID = 1L;

  public Day(EDate date, TimeSpan.Array timeSpans) {
    super(date, timeSpans);
  }
}
