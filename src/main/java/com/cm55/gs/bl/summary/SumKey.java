/*
 * Defines comparable, hashable keys for bucketing summary data by weekday, hour, weekday-and-hour,
 * date, month or year. Each subclass wraps one value and takes its ordering, equality and hash
 * code from that value, so the keys can order columns and serve as map keys consistently.
 * DayHourKey combines a WeekdayKey and an HourKey and orders by weekday first, then hour. The
 * self-referencing type parameter lets each subclass compare only against its own kind.
 */
package com.cm55.gs.bl.summary;

import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * The bound T extends SumKey<T> makes compareTo take the same subclass, so the compiler rejects
 * comparing, say, a DayHourKey with a YearKey.
 */
public abstract class SumKey<T extends SumKey<T>> implements Comparable<T> {
  
  /**
   * Orders lexicographically: for example (1,23) sorts before (2,0), because the weekday decides
   * before the hour is consulted.
   */
  public static class DayHourKey extends SumKey<DayHourKey> {
    
    private final WeekdayKey dayKey;
    
    private final HourKey hourKey;
    
    /**
     * Builds both parts from raw numbers; the weekday number later indexes EDate.WEEKDAY_NAMES in
     * toString, so it must lie within that array.
     */
    public DayHourKey(int day, int hour) {
      this.dayKey = new WeekdayKey(day);
      this.hourKey = new HourKey(hour);
    }
    
    public DayHourKey(WeekdayKey daily, HourKey houly) {
      this.dayKey = daily;
      this.hourKey = houly;
    }
    
    @Override
    public int compareTo(DayHourKey that) {
      int r = dayKey.compareTo(that.dayKey);
      if (r != 0) return r;
      return hourKey.compareTo(that.hourKey);
    }
    
    @Override
    public int hashCode() {
      // Adds the two part hashes, which are the raw numbers, so (1,2) and (2,1) share a hash;
      // equals still tells them apart.
      return dayKey.hashCode() + hourKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DayHourKey)) return false;
      DayHourKey that = (DayHourKey)o;
      if (dayKey.equals(that.dayKey) && hourKey.equals(that.hourKey)) return true;
      return false;
    }
      
    @Override
    public String toString() {
      return dayKey.toString() + ":" + hourKey.toString();
    }
  }
  
  public static class WeekdayKey extends SumKey<WeekdayKey> {
    
    private final int number;
    
    public WeekdayKey(int number) {
      this.number = number;
    }
    
    @Override
    public int compareTo(WeekdayKey that) {
      // Plain subtraction: a negative result means this weekday number is smaller.
      return number-that.number;
    }
    
    @Override
    public int hashCode() {
      return this.number;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof WeekdayKey)) return false;
      if (number == ((WeekdayKey)o).number) return true;
      return false;
    }
    
    @Override
    public String toString() {
      // A number outside the bounds of WEEKDAY_NAMES throws ArrayIndexOutOfBoundsException here.
      return EDate.WEEKDAY_NAMES[number];
    }
  }
  
  public static class HourKey extends SumKey<HourKey> {
    
    private final int hour;
    
    public HourKey(int hour) {
      this.hour = hour;
    }
    
    @Override
    public int compareTo(HourKey that) {
      return hour-that.hour;
    }
    
    @Override
    public int hashCode() {
      return this.hour;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof HourKey)) return false;
      if (hour == ((HourKey)o).hour) return true;
      return false;
    }
    
    @Override
    public String toString() {
      // Prints the bare number, e.g. 9 for hour 9, with no padding or suffix.
      return ""+hour;
    }
  }
  
  /**
   * DateKey and MonthKey delegate ordering, equality and hashing entirely to the wrapped EDate or
   * YearMonth, so a null value throws NullPointerException on first use.
   */
  public static class DateKey extends SumKey<DateKey> {
    
    private final EDate date;
    
    public DateKey(EDate date) {
      this.date = date;
    }
    
    @Override
    public int compareTo(DateKey that) {
      return date.compareTo(that.date);
    }
    
    @Override
    public int hashCode() {
      return this.date.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DateKey)) return false;
      return date.equals(((DateKey)o).date);
    }
    
    @Override
    public String toString() {
      return date.toString();
    }
  }
  
  public static class MonthKey extends SumKey<MonthKey> {
    
    private final YearMonth month;
    
    public MonthKey(YearMonth month) {
      this.month = month;
    }
    
    @Override
    public int compareTo(MonthKey that) {
      return month.compareTo(that.month);
    }
    
    @Override
    public int hashCode() {
      return this.month.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof MonthKey)) return false;
      return month.equals(((MonthKey)o).month);
    }
    
    @Override
    public String toString() {
      return month.toString();
    }
  }
  
  public static class YearKey extends SumKey<YearKey> {
    
    private final int year;
    
    public YearKey(int year) {
      this.year = year;
    }
    
    @Override
    public int compareTo(YearKey that) {
      // Numeric order, so 1999 sorts before 2000.
      return year-that.year;
    }
    
    @Override
    public int hashCode() {
      return this.year;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof YearKey)) return false;
      if (year == ((YearKey)o).year) return true;
      return false;
    }
    
    @Override
    public String toString() {
      return ""+year;
    }
  }
  
}
