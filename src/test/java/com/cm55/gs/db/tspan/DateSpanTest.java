/*
 * Date spans as the lists and sums take them: both ends inclusive, open ends, the common part of
 * two spans and the days a span walks through.
 */
package com.cm55.gs.db.tspan;

import static org.junit.Assert.*;

import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DateSpanTest {

  @Test
  public void closedSpanIncludesBothEnds() {
    // 2024 is a leap year and both ends count, so Feb 27, 28, 29 and Mar 1 give 4 days.
    DateSpan span = new DateSpan(new EDate(2024, 2, 27), new EDate(2024, 3, 1));
    assertEquals(4, span.getDays());   // leap day included
    assertEquals(new EDate(2024, 3, 1), span.getEnd());
    // A one-day span on the end date lies inside the span; the day after does not.
    assertTrue(span.contains(new DateSpan(new EDate(2024, 3, 1))));
    assertFalse(span.contains(new DateSpan(new EDate(2024, 3, 2))));
    List<EDate> days = new ArrayList<>();
    // dates() walks each day from start to end, so index 2 is Feb 29.
    for (EDate d : span.dates()) days.add(d);
    assertEquals(4, days.size());
    assertEquals(new EDate(2024, 2, 29), days.get(2));
  }

  @Test
  public void openEnds() {
    // A null end leaves the span open: getEnd is null, getDays is -1, and any date on or after the
    // start is contained.
    DateSpan from = new DateSpan(new EDate(2024, 1, 1), null);
    assertNull(from.getEnd());
    assertEquals(-1, from.getDays());
    assertTrue(from.contains(new DateSpan(new EDate(2199, 12, 31))));
    assertFalse(from.contains(new DateSpan(new EDate(2023, 12, 31))));
    assertTrue(new DateSpan().isOpen());
  }

  @Test
  public void intersection() {
    DateSpan a = new DateSpan(new EDate(2024, 1, 1), new EDate(2024, 1, 31));
    DateSpan b = new DateSpan(new EDate(2024, 1, 20), new EDate(2024, 2, 10));
    // Jan 1–31 and Jan 20–Feb 10 overlap on Jan 20–31, while Feb 1–5 shares no day with a.
    DateSpan common = a.intersection(b);
    assertEquals(new EDate(2024, 1, 20), common.getStart());
    assertEquals(new EDate(2024, 1, 31), common.getEnd());
    assertFalse(a.intersects(new DateSpan(new EDate(2024, 2, 1), new EDate(2024, 2, 5))));
  }
}
