/*
 * Holds a calendar date as year, month (1..12) and day fields, which alone define equality,
 * ordering and hashing. A transient Calendar in the default time zone does the arithmetic: each
 * change is applied to the calendar, then syncFromCalendar copies the normalized fields back. The
 * public with and plus methods never alter this object. They clone it, which drops the calendar,
 * and the private Raw methods rebuild a calendar from the fields with ensureCalendar before
 * changing it. Day counts use the zone's raw offset to map dates to whole days since 1970-01-01.
 */
package com.cm55.util;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日付。「日付」を表す値クラス。
 * 
 * 日付演算を行う。
 * 
 *
 */
@Persistent
public class EDate implements Serializable, Cloneable, Comparable<EDate> {

  /** シリアル化可能 */
  private static final long serialVersionUID = -7938882786294747038L;

  /**
   * The epoch-day conversions take a day to be exactly this many milliseconds.
   */
  public static final long MILLIS_PER_DAY = 1000L * 60 * 60 * 24;

  /** 年 e.g. 2010 */
  protected int year;

  /** 月  1..12 */
  protected int month;

  /** 日  1..31 */
  protected int day;

  /** カレンダー。clone後はnullとなり、必要時に再生成する */
  protected transient Calendar calendar = newCalendar();

  /** 現在日付 */
  public EDate() {
    calendar.setTime(new Date());
    syncFromCalendar();
    calendar.set(year, month - 1, day);
  }

  /** JavaDateを使う */
  public EDate(Date date) {
    calendar.setTime(date);
    syncFromCalendar();
    calendar.set(year, month - 1, day);
  }

  /** 年月と日を使う */
  public EDate(YearMonth month, int day) {
    this(month.getYear(), month.getMonth(), day);
  }

  /** 年月日。month は 1 origin */
  public EDate(int year, int month, int day) {
    // A Calendar from getInstance is lenient, so out-of-range values roll over: (2010, 2, 30)
    // becomes 2010/03/02 once the fields are synced back.
    calendar.set(year, month - 1, day);
    syncFromCalendar();
  }

  /** エポック(msec) */
  public EDate(long time) {
    calendar.setTimeInMillis(time);
    syncFromCalendar();
    calendar.set(year, month - 1, day);
  }

  /** エポック加算日 */
  public EDate(int daysFromEpoch) {
    // Subtracting the zone's raw offset lands on local midnight of that day. At UTC+9, day 1 gives
    // 86400000 - 32400000 ms, which is 00:00 on 1970-01-02 local time.
    this(MILLIS_PER_DAY * daysFromEpoch - ZONE_OFFSET_MILLIS);
  }

  /** @return 2005 西暦型 */
  public int getYear() {
    return year;
  }

  /** 1..12 */
  public int getMonth() {
    return month;
  }

  /** 1..31 */
  public int getDay() {
    return day;
  }

  // year ========================================================================

  private void setYearRaw(int year) {
    ensureCalendar();
    calendar.set(Calendar.YEAR, year);
    syncFromCalendar();
  }

  public EDate withYear(int year) {
    // The clone has no calendar, so setYearRaw builds one from the copied fields and this object
    // stays unchanged.
    EDate newEDate = (EDate) clone();
    newEDate.setYearRaw(year);
    return newEDate;
  }

  // month ========================================================================

  private void setMonthRaw(int month) {
    ensureCalendar();
    calendar.set(Calendar.MONTH, month - 1);
    syncFromCalendar();
  }

  // 月を設定
  public EDate withMonth(int month) {
    EDate newEDate = (EDate) clone();
    newEDate.setMonthRaw(month);
    return newEDate;
  }

  private void setDayRaw(int day) {
    ensureCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, day);
    syncFromCalendar();
  }

  public EDate withDay(int day) {
    EDate newEDate = (EDate) clone();
    newEDate.setDayRaw(day);
    return newEDate;
  }

  public EDate newWithDay(int day) {
    // Builds through the (year, month, day) constructor instead of cloning, with the same rollover
    // of out-of-range values.
    return new EDate(getYear(), getMonth(), day);
  }
  
  public EDate newWithMonth(int month) {
    return new EDate(getYear(), month, getDay());
  }

  // =============================================================================

  // 年を加算
  private void addYearsRaw(int add) {
    ensureCalendar();
    calendar.add(Calendar.YEAR, add);
    syncFromCalendar();
  }

  // 年を加算
  public EDate plusYears(int add) {
    EDate newEDate = (EDate) clone();
    newEDate.addYearsRaw(add);
    return newEDate;
  }

  // 月を加算
  private void addMonthsRaw(int add) {
    ensureCalendar();
    // Calendar.add keeps the day inside the new month, so 2010/01/31 plus one month is 2010/02/28.
    calendar.add(Calendar.MONTH, add);
    syncFromCalendar();
  }

  // 月を加算
  public EDate plusMonths(int add) {
    EDate newEDate = (EDate) clone();
    newEDate.addMonthsRaw(add);
    return newEDate;
  }

  // 日を加算
  private EDate addDaysRaw(int add) {
    ensureCalendar();
    calendar.add(Calendar.DATE, add);
    syncFromCalendar();
    return this;
  }

  // 日を加算
  public EDate plusDays(int add) {
    EDate newEDate = (EDate) clone();
    newEDate.addDaysRaw(add);
    return newEDate;
  }

  /** 週を減算 */
  public EDate minusWeeks(int weeks) {
    return plusDays(-7 * weeks);
  }

  /** thatの方が前なら、この日付をthatにする */
  public void keepEarlier(EDate that) {
    if (that == null || compareTo(that) <= 0) return;
    year = that.year;
    month = that.month;
    day = that.day;
    calendar = null;
  }

  // 曜日 0:日 1：月 2：火 3：水 4：木 5：金 6：土
  public int getDayOfWeek() {
    ensureCalendar();
    // Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday, which matches the index
    // into WEEKDAY_NAMES.
    return calendar.get(Calendar.DAY_OF_WEEK) - 1;
  }

  public final static String WEEKDAY_NAMES[] = { "日", "月", "火", "水", "木", "金", "土" };

  // 曜日 日 月 火 水 木 金 土
  public String getDayOfWeekName() {
    return WEEKDAY_NAMES[getDayOfWeek()];
  }

  /** JavaDate取得 */
  public java.util.Date toJavaDate() {
    ensureCalendar();
    return calendar.getTime();
  }

  // 使用するタイムゾーン
  final static TimeZone DEFAULT_ZONE = TimeZone.getDefault();

  // タイムゾーンオフセット
  final static int ZONE_OFFSET_MILLIS = DEFAULT_ZONE.getRawOffset();

  // Calendar構築の共通部
  private static Calendar newCalendar() {
    return Calendar.getInstance(DEFAULT_ZONE);
  }

  /** フォーマッタを使ってフォーマットする */
  public String format(Format format) {
    return format.format(toJavaDate());
  }

  @Override
  public String toString() {
    return format(new SimpleDateFormat("yyyy/MM/dd"));
  }

  public String toStringWithWeekday() {
    return toString() + "(" + getDayOfWeekName() + ")";
  }

  @Override
  public int compareTo(EDate that) {
    int r;
    // Fields are compared in the order year, month, day, and the sign of the first nonzero
    // difference decides.
    r = year - that.year;
    if (r != 0) {
      return r;
    }
    r = month - that.month;
    if (r != 0) {
      return r;
    }
    return day - that.day;
  }

  /**
   * 完成年数。つまり、このEDateから完成何年経過後にthatになるかを返す。
   * @param that 比較対象の日付
   */
  public int completeYearsUntil(EDate that) {
    // Example from 2000/05/10: for 2010/05/09 the count starts at 10 and drops to 9; the months
    // match and day 9 < 10, so the result is 9. For 2010/05/10 it is 10. When that is in the same
    // or an earlier year, the plain year difference (zero or negative) is returned.
    int years = that.getYear() - getYear();
    if (years <= 0) {
      return years;
    }
    years--;

    if (that.getMonth() < getMonth()) {
      return years;
    }
    if (that.getMonth() > getMonth()) {
      return years + 1;
    }
    if (that.getDay() < getDay()) {
      return years;
    }
    return years + 1;
  }

  @Override
  public Object clone() {
    try {
      EDate cloned = (EDate) super.clone();
      // The copy gets no calendar, so it never shares the mutable Calendar with the original;
      // ensureCalendar builds a fresh one on first use.
      cloned.calendar = null;
      return cloned;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EDate)) {
      return false;
    }
    EDate that = (EDate) o;
    if (year == that.year && month == that.month && day == that.day) {
      return true;
    }
    return false;
  }

  public boolean equalsYearMonth(Object o) {
    if (!(o instanceof EDate)) {
      return false;
    }
    EDate that = (EDate) o;
    if (year == that.year && month == that.month) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Equal dates have equal sums, so this agrees with equals.
    return year + month + day;
  }

  /** 必要に応じてcalendarをセットする。年月日からセットするので注意 */
  protected void ensureCalendar() {
    if (calendar != null) {
      return;
    }
    calendar = newCalendar();
    // Only year, month and day are set; the other calendar fields keep the time at which
    // newCalendar created it.
    calendar.set(year, month - 1, day);
  }

  /** 年月日フィールドをcalendarから複写 */
  protected void syncFromCalendar() {
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DATE);
  }

  /** 日付の差。 this->date へ行くのに必要な日数。this > date ならマイナスとなる */
  public int daysUntil(EDate date) {
    // Both dates go through toEpochDay, so the result counts whole days: 2010/01/01 to 2010/01/03
    // gives 2.
    return date.toEpochDay() - toEpochDay();
  }

  /**
   * このEDateがどの「日数」にあたるかを返す。<br>
   * 日数とはデフォルトのタイムゾーンで1970年1月1日を0としたときの加算日数。<br>
   * それ以前のEDateの場合はマイナスの値を持つ。
   */
  public int toEpochDay() {
    long millis = toJavaDate().getTime();
    // Adding the raw offset turns UTC milliseconds into local milliseconds before dividing into
    // days.
    millis += ZONE_OFFSET_MILLIS;
    int result;
    if (millis >= 0) {
      result = (int) (millis / MILLIS_PER_DAY);
    } else {
      // Negative values round down instead of toward zero. millis -1 becomes 0 after the flip and
      // gives -0 - 1 = -1. Exactly -86400000 becomes 86399999 and also gives -1.
      millis = -millis - 1;
      result = -(int) (millis / MILLIS_PER_DAY) - 1;
    }
    return result;
  }

  /** date->this へ行くのに必要な日数。this < date ならマイナスとなる */
  public int daysSince(EDate date) {
    return date.daysUntil(this);
  }

  /** カレンダー */
  public Calendar getCalendar() {
    ensureCalendar();
    // A copy is returned so callers cannot change this date's calendar.
    return (Calendar) calendar.clone();
  }

  // 小さい方を取得する
  public EDate min(EDate that) {
    // On a tie this object is returned.
    if (this.compareTo(that) <= 0) {
      return this;
    }
    return that;
  }
  
  // 大きい方を取得する
  public EDate max(EDate that) {
    if (this.compareTo(that) >= 0) {
      return this;
    }
    return that;
  }
  
  /** 「年/月/日」の形で入力されたテキストを解析してEDateを返す。解析できなければnull */
  public static EDate parse(String value) {

    // 数字以外で区切る
    String[] fields = value.split("[^\\d]");

    // ３つでない場合はnull
    if (fields.length != 3) {
      // split drops trailing empty strings, so 2010/1/5/ still gives three fields, while 2010//5
      // gives four and is refused here.
      return null;
    }
    try {
      // Out-of-range parts roll over, so 2010/13/1 is accepted as 2011/01/01. A leading separator
      // leaves an empty first field, whose parseInt throws and is caught below.
      EDate date = new EDate(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
      // The year range is checked after rollover.
      if (date.getYear() < 1 || date.getYear() > 9999) {
        return null;
      }
      return date;
    } catch (Exception e) {
      // 整数などの解釈に失敗
      return null;
    }
  }
}
