/*
 * Maps between calendar dates and counting dates when a counting day may begin or end at a time
 * other than midnight. `time` is the boundary. `start` says whether the counting day begins at
 * `time` on its own date (true) or ends there (false). `toCalendarDates`, `toCountingDates` and
 * `resolveDate` all apply this rule, and `buildSqlCondition` turns `toCalendarDates` into a WHERE
 * fragment.
 */
package com.cm55.gs.db.counting;

import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import java.io.Serializable;
import java.util.List;

/**
 * 集計一日を規定します。
 */
@Persistent
public class CountingDay implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  private static final ETime ZERO_TIME = new ETime(0, 0, 0);

  /**
   * 時刻
   */
  public ETime time = ZERO_TIME;

  /**
   * trueの場合、time以後がその日。その日の開始を示す
   */
  public boolean start = true;

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CountingDay)) return false;
    CountingDay it = (CountingDay)o;
    if (!time.equals(it.time)) return false;
    if (start != it.start) return false;
    return true;
  }

  /**
   * 与えられた集計日付から、カレンダーの日付を得る。
   * 時刻が0時でない場合は、かならずカレンダーの日付は２つとなる。
   * @param countingDate 集計日
   */
  public EDate[] toCalendarDates(EDate countingDate) {

    if (time.equals(ZERO_TIME)) {
      if (start) {
        return new EDate[]{countingDate};
      }
      // At midnight with start false, the whole counting day is the previous calendar day.
      return new EDate[] {countingDate.plusDays(-1)};
    }
    // Example: with time 05:00 and start true, counting date the 10th covers the 10th from 05:00
    // and the 11th before 05:00.
    if (start) {
      return new EDate[]{countingDate, countingDate.plusDays(1)};
    }
    return new EDate[]{countingDate.plusDays(-1), countingDate};

  }

  public EDate[] toCountingDates(EDate calendarDate) {

    if (time.equals(ZERO_TIME)) {
      if (start) {
        return new EDate[]{calendarDate};
      }
      return new EDate[] {calendarDate.plusDays(1)};
    }

    if (start) {
      return new EDate[]{calendarDate.plusDays(-1), calendarDate};
    }
    return new EDate[]{calendarDate, calendarDate.plusDays(1)};
  }


  /**
   * 与えられた日時に、どの集計日付に当たるかを返す。
   * @param testDate
   * @param testTime
   */
  public EDate resolveDate(EDate testDate, ETime testTime) {

    if (this.time.equals(ZERO_TIME)) {
      if (start) return testDate;
      return testDate.plusDays(-1);
    } else {
      if (start) {
        // A time equal to the boundary belongs to the later day: with a 05:00 boundary and start
        // true, 04:59 on the 11th resolves to the 10th and 05:00 resolves to the 11th.
        if (this.time.compareTo(testTime) <= 0) return testDate;
        return testDate.plusDays(-1);
      }
      if (this.time.compareTo(testTime) <= 0) return testDate.plusDays(1);
      return testDate;
    }
  }

  /**
   * 現在日時の、集計日付を得る
   */
  public EDate currentCountingDate() {
    return resolveDate(new EDate(), new ETime());
  }

  /**
   * Appends bind values to params in placeholder order. With two dates, the first date matches
   * times at or after time and the second matches times strictly before it.
   */
  public String buildSqlCondition(EDate countingDate, String dateField, String timeField, List<Object> params) {
    EDate[] calendarDates = toCalendarDates(countingDate);
    if (calendarDates.length == 1) {
      params.add(calendarDates[0]);
      return dateField+"=?";
    }
    params.add(calendarDates[0]);
    params.add(time);
    params.add(calendarDates[1]);
    params.add(time);
    return "("+dateField+"=? and ?<="+timeField+") or ("+dateField+"=? and "+timeField+"<?)";
  }
}
