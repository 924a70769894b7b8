/*
 * Describes the period a sales summary covers, at one of three granularities picked by the
 * constructor: days, months (optionally as a moving twelve-month total) or years. Each constructor
 * sets the SumRange tag, its own span and the column count, and leaves the other spans null, so a
 * span getter is only valid for the matching range. Callers use getStartDate and getEndDate to
 * bound the data they read, getColumnNames for headers, and columnIndicesOf to place each dated
 * sale into one or more columns.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * 集計する対象となる期間
 */
public class SumSpan {

  /**
   * Tag that selects which of the three span fields is set; every switch in this class branches on
   * it.
   */
  private final SumRange sumRange;
  
  /** 日別の場合、集計する日付範囲 */
  final private DateSpan dateSpan;
  
  /** 月別の場合、集計する年月範囲 */
  final private MonthSpan monthSpan;
  
  /** 月別の場合、移動累計 */
  final private boolean movingTotal;
  
  /** 年別の場合、集計する年範囲 */
  final private IntSpan yearSpan;
  
  /** 列数 */
  private final int columnCount; 
  

  public SumSpan() {
    // Default period is the seven days ending yesterday, from today minus 7 through today minus 1,
    // which gives seven columns.
    this(new DateSpan(new EDate().plusDays(-7), new EDate().plusDays(-1)));
  }
  
  public SumSpan(DateSpan dateSpan) {
    sumRange = SumRange.DAY;
    this.dateSpan = dateSpan;
    // Inclusive count: a span from the 1st to the 3rd gives daysSince = 2, plus one = 3 columns.
    columnCount = dateSpan.getEnd().daysSince(dateSpan.getStart()) + 1;
    this.monthSpan = null;
    this.movingTotal = false;
    yearSpan = null;
  }
  
  public SumSpan(MonthSpan monthSpan, boolean movingTotal) {
    sumRange = SumRange.MONTH;
    this.monthSpan = monthSpan;
    this.movingTotal = movingTotal;
    // Inclusive month count: January through March gives monthsSince = 2, plus one = 3 columns.
    columnCount = monthSpan.getEnd().monthsSince(monthSpan.getStart()) + 1;
    dateSpan = null;
    yearSpan = null;
  }
  
  public SumSpan(IntSpan yearSpan) {
    sumRange = SumRange.YEAR;
    this.yearSpan = yearSpan;
    columnCount = yearSpan.getEnd() - yearSpan.getStart() + 1;
    dateSpan = null;
    monthSpan = null;
    movingTotal = false;
  }
  
  /**
   * 欄数を取得する。
   */
  public int getColumnCount() {
    return columnCount;
  }
  
  public SumRange getSumRange() {
    return sumRange;
  }
  
  public DateSpan getDateSpan() {
    assert sumRange == SumRange.DAY;
    return dateSpan;
  }
  
  public MonthSpan getMonthSpan() {
    assert sumRange == SumRange.MONTH;
    return monthSpan;
  }
  
  public boolean isMovingTotal() {
    assert sumRange == SumRange.MONTH;
    return movingTotal;
  }
  
  public IntSpan getYearSpan() {
    assert sumRange == SumRange.YEAR;
    return yearSpan;
  }
  
  /**
   * 集計開始日。
   */
  public EDate getStartDate() {
    switch(sumRange) {
    case DAY: return dateSpan.getStart();
    case MONTH: 
      if (movingTotal) {
        // With a moving total each column sums the twelve months ending at that column, so data
        // must start eleven months before the first column's month.
        return monthSpan.getStart().plusMonths(-11).getFirstDay();
      }
      return monthSpan.getStart().getFirstDay();
    case YEAR: return new EDate(yearSpan.getStart(), 1, 1);
    default: assert false;
    }
    // Reached only for a range not handled above; with assertions off the caller gets null.
    return null;
  }
  
  /**
   * 集計終了日。
   */
  public EDate getEndDate() {
    switch(sumRange) {
    case DAY: return dateSpan.getEnd();
    case MONTH: return monthSpan.getEnd().getLastDay();
    // Last day of the end year, found as January 1 of the following year minus one day.
    case YEAR: return new EDate(yearSpan.getEnd(), 1, 1).plusYears(1).plusDays(-1);
    default: assert false;
    }
    return null;
    
  }

  /** カラム名たち */
  private String[] columnNames;
  
  /**
   * カラム名のリスト
   */
  public String[] getColumnNames() {
    // Labels are built on the first call and cached, so later calls return the same array.
    if (columnNames != null) return columnNames;
    columnNames = new String[columnCount];
    switch(sumRange) {
    case DAY: {
      EDate date = dateSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + date;
        date = date.plusDays(1);
      }
      break;        
    }
    case MONTH:{
      YearMonth month = monthSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + month;
        month = month.plusMonths(1);
      }
      break;
    }
    case YEAR: {
      int year = yearSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + year;
        year++;
      }
      break;
    }
    }
    return columnNames;
  }
  
  public int[] columnIndicesOf(EDate date) {
    switch(sumRange) {
    
    case DAY: {
      return new int[] { date.daysSince(dateSpan.getStart()) };
    }
    
    case MONTH: {
      // Without a moving total a date maps to exactly one column, its month offset from the first
      // month; no range check is made here.
      if (!movingTotal) return new int[] { new YearMonth(date).monthsSince(monthSpan.getStart()) };
      // With a moving total a sale in month offset m counts toward columns m through m+11, clipped
      // to the shown columns. Example: six columns from January, sale in the previous November
      // gives start -2 and end 9, clipped to 0..5, so all six columns.
      int start =  new YearMonth(date).monthsSince(monthSpan.getStart());
      int end = start + 11;
      start = Math.max(start, 0);
      end = Math.min(end, columnCount - 1);
      // Thrown when the sale's twelve-month window touches no column, such as a sale after the
      // last column.
      if (start > end) throw new IllegalStateException();
      int[] indices = new int[end - start + 1];
      for (int i = 0; i < indices.length; i++) {
        indices[i] = start++;
      }
      return indices;
    }
    
    case YEAR: {
      return new int[] {date.getYear() - yearSpan.getStart()};
    }
    
    default: {
      throw new IllegalStateException();
    }
    
    }
  }

}
