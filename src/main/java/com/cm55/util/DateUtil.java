/*
 * The names some callers use for DateParser: toDate is parseDate, toMonth is parseMonth.
 */
package com.cm55.util;

public class DateUtil extends DateParser {

  /** 基準日から日付を解析する。解析できなければnull */
  public static EDate toDate(EDate base, String s) {
    return parseDate(base, s);
  }

  /** 基準月から年月を解析する。解析できなければnull */
  public static YearMonth toMonth(YearMonth base, String s) {
    return parseMonth(base, s);
  }
}
