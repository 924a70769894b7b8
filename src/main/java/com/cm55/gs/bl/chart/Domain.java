/*
 * Describes the categories along a chart axis as an ordered array of objects plus a title, with
 * each object's text used as its display name. The SpanDomain variants fill that array from a time
 * range, one entry per day, month or year. They also map a date back to its position so a value
 * can be placed in the right column. ValueModel sizes its per-row column arrays from count().
 */
package com.cm55.gs.bl.chart;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Domain<D> {

  private static final Logger LOG = LoggerFactory.getLogger(Domain.class);
  
  protected String title; 
  protected D[] objects;

  protected Domain() {}
  
  public Domain(String title, D[] objects) {
    this.title = title;
    this.objects = objects;
  }
  
  public String getTitle() { return title; }
  
  public int count() {
    return objects.length;
  }
  
  /**
   * Subclasses may override this to change the display names; getName and getNames both go through
   * here.
   */
  protected String toText(D obj) {
    return obj.toString();
  }
  
  public String getName(int index) {
    return toText(objects[index]);
  }
  
  public String[] getNames() {
    return new Converter<D, String>(String.class) {
      @Override public String convert(D d) {
        return toText(d);
      }
    }.toTypedArray(objects);
  }
  
  /**
   * The total label is inserted at position 0, so every domain name shifts one place right; a
   * three-entry domain yields four names.
   */
  public String[] getNamesWithTotal() {
    List<String> names = new ArrayList<>(Arrays.asList(getNames()));
    names.add(0, "合計");
    return names.toArray(new String[0]);
  }
  
  /**
   * The start date, end date and indexOf describe the same calendar range as the objects array,
   * which lets callers turn a date into a column number.
   */
  public static abstract class SpanDomain<T> extends Domain<T> {
    public abstract EDate getStart();
    public abstract EDate getEnd();
    public abstract int indexOf(EDate date);
  }  
  
  public static class DayDomain extends SpanDomain<EDate> {
    
    private EDate start, end;
    
    public DayDomain(String title, DateSpan span) {
      this(title, span.getStart(), span.getEnd());
    }
    
    /**
     * The end is inclusive (startDate plus days-1), so days of 1 gives a single-entry domain whose
     * start equals its end.
     */
    public DayDomain(String title, EDate startDate, int days) {
      assert days > 0;
      this.title = title;
      this.start = startDate;
      this.end = startDate.plusDays(days-1);
      fillObjects(days);
    }
    
    public DayDomain(String title, EDate startDate, EDate endDate) {
      assert startDate.compareTo(endDate) <= 0;
      this.title = title;
      this.start = startDate;
      this.end = endDate;
      // Adds one because daysUntil counts the gap while both endpoints are included; equal start
      // and end dates give one entry.
      fillObjects(startDate.daysUntil(endDate) + 1);
    }
    
    /**
     * Relies on start already being assigned, which is why each constructor sets it before calling
     * here.
     */
    private void fillObjects(int days) {
      objects = new EDate[days];
      EDate date = start;
      for (int index = 0; index < days; index++) {
        objects[index] = date;
        date = date.plusDays(1);
      }
    }

    @Override public EDate getStart() {
      return start;
    }
    
    @Override public EDate getEnd() {
      return end;
    }
    
    /**
     * Counts days from the start, so the start date maps to 0 and the next day to 1. Dates outside
     * the range give indexes outside 0..count()-1 and are not rejected here.
     */
    @Override public int indexOf(EDate date) {
      return start.daysUntil(date);
    }
    
    @Override public String toString() {
      return new StringBuilder("Date ").append(start).append(",").append(end).toString();
    }
  }
  
  public static class MonthDomain extends SpanDomain<YearMonth> {
    
    private YearMonth startMonth; // 開始年月
    
    private YearMonth endMonth; // 終了年月
    
    public MonthDomain(String title, MonthSpan yearMonthSpan) {
      this(title, yearMonthSpan.getStart(), yearMonthSpan.getEnd());
    }
    
    public MonthDomain(String title, YearMonth startMonth, int months) {
      assert months > 0;
      this.title = title;
      this.startMonth = startMonth;
      this.endMonth = startMonth.plusMonths(months-1);
      fillObjects(months);
    }
    
    public MonthDomain(String title, YearMonth startMonth, YearMonth endMonth) {
      assert startMonth.compareTo(endMonth) <= 0;
      this.title = title;
      this.startMonth = startMonth;
      this.endMonth = endMonth;
      // As with days, the +1 makes both the start and end months inclusive.
      fillObjects(startMonth.monthsUntil(endMonth) + 1);
    }
    
    private void fillObjects(int months) {
      objects = new YearMonth[months];
      YearMonth yearMonth = startMonth;
      for (int index = 0; index < months; index++) {
        objects[index] = yearMonth;
        yearMonth = yearMonth.plusMonths(1);
      }
    }
    
    /**
     * Expands the month range to day boundaries: the first day of the first month through the last
     * day of the last month.
     */
    @Override public EDate getStart() {
      return startMonth.getFirstDay();
    }
    
    @Override public EDate getEnd() {
      return endMonth.getLastDay();
    }
    
    /**
     * The date is reduced to its month first, so any day within the start month maps to 0.
     */
    @Override public int indexOf(EDate date) {
      YearMonth ym = new YearMonth(date);
      return startMonth.monthsUntil(ym);
    }
    
    @Override public String toString() {
      return new StringBuilder("Month ").append(startMonth).append(",").append(endMonth).toString();
    }
    
  }
  
  public static class YearDomain extends SpanDomain<Integer> {
    
    private Integer startYear;
    private Integer endYear;
    
    public YearDomain(String title, IntSpan yearSpan) {
      this.title = title;
      this.startYear = yearSpan.getStart();
      this.endYear = yearSpan.getEnd();
      // Both years are inclusive, so a span whose start and end are the same year gives one entry.
      this.objects = new Integer[endYear - startYear + 1];
      int index = 0;
      for (Integer i = startYear; i <= endYear; i++) objects[index++] = i;
    }
    
    @Override public EDate getStart() {
      return new EDate(startYear, 1, 1);
    }
    @Override public EDate getEnd() {
      // The last day of endYear, found as the day before January 1 of the following year.
      return new EDate(endYear+1, 1, 1).plusDays(-1);
    }
    @Override public int indexOf(EDate date) {
      // A plain year difference; as in the other domains, out-of-range dates are not rejected.
      return date.getYear() - startYear;
    }
  }
  
}
