/*
 * Date rules the jobs rest on: month arithmetic, day numbers and seconds as stored by the
 * transfer code, partial date input, eras.
 */
package com.cm55.util;

import static org.junit.Assert.*;

import com.cm55.util.era.Era;
import com.cm55.util.furigana.DateFormatter;
import org.junit.Test;

public class DateRulesTest {

  @Test
  public void arithmeticKeepsTheDayInsideTheMonth() {
    // Month numbers start at 1. January 31 plus one month clamps to February 28, as 2010 is not a
    // leap year.
    assertEquals(new EDate(2010, 2, 28), new EDate(2010, 1, 31).plusMonths(1));
    assertEquals(new EDate(2011, 1, 1), new EDate(2010, 12, 31).plusDays(1));
    // 2012 is a leap year, so February's last day is the 29th.
    assertEquals(new EDate(2012, 2, 29), new YearMonth(2012, 2).getLastDay());
    assertEquals(new YearMonth(2011, 1), new YearMonth(2010, 12).plusMonths(1));
    // 2000-05-10 to 2010-05-09 is one day short of ten years, so there are nine complete years.
    assertEquals(9, new EDate(2000, 5, 10).completeYearsUntil(new EDate(2010, 5, 9)));
  }

  @Test
  public void storedNumbersGiveTheSameValuesBack() {
    EDate date = new EDate(2010, 3, 15);
    assertEquals(date, new EDate(date.toEpochDay()));
    ETime time = new ETime(1, 2, 5);
    // 1 h 2 min 5 s is 3600 + 120 + 5 = 3725 seconds, and an ETime built from 3725 is equal to it.
    assertEquals(3725, time.getSeconds());
    assertEquals(time, new ETime(3725));
    assertTrue(new ETime(23, 59, 59).compareTo(new ETime(0, 0, 1)) > 0);
  }

  @Test
  public void partialInputIsCompletedForwardFromTheBase() {
    EDate base = new EDate(2010, 5, 20);
    // Day 10 is before the base day 20, so it is taken in the next month, June. 3/1 is before May
    // 20, so it moves to 2011.
    assertEquals(new EDate(2010, 6, 10), DateParser.parseDate(base, "10"));
    assertEquals(new EDate(2011, 3, 1), DateParser.parseDate(base, "3/1"));
    // An era prefix fixes the year: H22 is 2010, so March 1, 2010 is returned even though it is
    // before the base.
    assertEquals(new EDate(2010, 3, 1), DateParser.parseDate(base, "H22/3/1"));
    // Text that cannot be parsed gives null, not an exception.
    assertNull(DateParser.parseDate(base, "abc"));
    assertEquals(new YearMonth(2011, 3), DateParser.parseMonth(new YearMonth(2010, 5), "3"));
  }

  @Test
  public void eraChangesOnItsFirstDay() {
    // 1989-01-07 is the last day of S64 and the 8th is H1; a year that spans both eras shows both,
    // joined by ・.
    assertEquals("S64", DateFormatter.format(new EDate(1989, 1, 7)));
    assertEquals("H1", Era.formatDate(new EDate(1989, 1, 8)));
    assertEquals("S64・H1", Era.formatYear(1989));
    Era showa = Era.ALL[2];
    assertEquals(new EDate(1989, 1, 7), showa.getLastEDate());
    assertEquals(1989, new Era.EraYear(showa, 64).toWesternYear());
  }
}
