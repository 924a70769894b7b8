/*
 * The trades of one counting day (optionally of one terminal) for the register's trade history:
 * the list is TradeTraceList's; getCalendar gives the counting day rule as the panel asks it,
 * the current counting date and the counting date of a given date and time.
 */
package com.cm55.gs.bl.history;

import com.cm55.gs.bl.trace.TradeTraceList;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

/**
 * 取引履歴（TradeTraceList）
 */
public class TradeList extends TradeTraceList {

  public TradeList(Session session) {
    super(session);
  }

  public Calendar getCalendar() {
    return new Calendar(getCountingDay());
  }

  /** 集計日の区切り */
  public static class Calendar {
    private final CountingDay countingDay;

    private Calendar(CountingDay countingDay) {
      this.countingDay = countingDay;
    }

    /** 現在の集計日付 */
    public EDate getCurrentDate() {
      return countingDay.currentCountingDate();
    }

    /** 日時の集計日付 */
    public EDate getCountingDate(EDate date, ETime time) {
      return countingDay.resolveDate(date, time);
    }
  }
}
