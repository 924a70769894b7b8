/*
 * Reads partial dates and year-months typed as digits. Day, month and year are taken from the end
 * of the string, and whatever is missing is filled in from a base value. Omitted parts are
 * resolved forward: a day or month earlier than the base moves into the next month or year. A year
 * part is first tried as an era year through DateFormatter.parse; otherwise a short number is
 * raised past the base year. Any failure, including missing digits, ends as null.
 */
package com.cm55.util;

import com.cm55.util.furigana.DateFormatter;

/**
 * 各種年月日値をパーズする機能。
 * 
 *
 */
public class DateParser {

  private static final Logger LOG = LoggerFactory.getLogger(DateParser.class);

  /**
   * 日付を解析する。末尾から数字を取り出すものであり、区切り文字は無視する。
   * 日付は(日、月、年)の順であることを前提にする。
   * @param date 基準年月日
   * @param s 文字列
   * @return 解析された日付値。解析できなければnull
   */
  public static EDate parseDate(EDate date, String s) {

    if (LOG.isTraceEnabled())
      LOG.trace("getLastPriorFutureDate " + date + ", " + s);
    if (s == null || s.length() == 0)
      return null;

    try {
      // 2桁以内の数値が取り出される
      // 11/1 など。これは必ず日数から始まり、その後に月、年がくる
      // そして不足している部分は基準日付から推測する
      TrailingDigitsReader ext = new TrailingDigitsReader(s);

      // 日の読み込み
      Integer day = ext.readTrailingNumber(2);

      // 月の読み込み
      Integer month = ext.readTrailingNumber(2);

      // 月がnullなら、入力された日をもとに日付を構築
      EDate result;
      // With only a day given, the result is the next date on or after the base with that day.
      // From base 2010/05/20, 10 gives 2010/06/10 and 25 gives 2010/05/25.
      if (month == null) {
        // 開始はこの月の当該日か翌月の同日
        if (day < date.getDay()) {
          date = date.plusMonths(1);
        }
        result = new EDate(date.getYear(), date.getMonth(), day);
      } else {
        // 月が設定されているなら、年の部分を取得
        String yearString = ext.getRest();
        if (yearString == null) {
          // The same rule one level up: from base 2010/05/20, "3/1" (day 1, month 3) gives
          // 2011/03/01.
          if (month < date.getMonth()) {
            date = date.plusYears(1);
          }
          result = new EDate(date.getYear(), month, day);
        } else {
          // 年の部分を解釈して日付生成
          result = new EDate(resolveYear(date.getYear(), yearString), month, day);
        }
      }

      if (LOG.isTraceEnabled())
        LOG.trace(" ... " + result);
      return result;

    } catch (Exception e) {
      // Any exception, such as unboxing a null day or a number that cannot be parsed, becomes
      // null.
      return null;
    }
  }

  /**
   * 年月を解析する。末尾から数字を取り出すものであり、区切り文字は無視する。
   *
   * @param month 基準月
   * @param s 文字列
   * @return 解析結果。数値部分しかない場合には基準月から算出する。年が4桁未満なら基準年から算出、4桁以上なら直接利用。元号として解釈できるなら元号を処理
   */
  public static YearMonth parseMonth(YearMonth month, String s) {

    if (LOG.isTraceEnabled())
      LOG.trace("getLastPriorFutureMonth " + month + ", " + s);
    if (s == null || s.length() == 0)
      return null;

    try {
      // 末尾の数値を読み取る
      TrailingDigitsReader ext = new TrailingDigitsReader(s);

      // 月の読み込み: 2桁以内の数値が取り出される
      Integer monthValue = ext.readTrailingNumber(2);

      // 末尾から数値列を除いたものを年の部分として読み込み
      String yearString = ext.getRest();
      YearMonth result;
      // From base 2010/05, 3 gives 2011/03, while 5 or later stays in 2010.
      if (yearString == null) {
        // 年部分がないなら基準月から補完
        if (monthValue < month.getMonth()) {
          month = month.plusYears(1);
        }
        result = new YearMonth(month.getYear(), monthValue);
      } else {
        // 年の部分を解釈
        result = new YearMonth(resolveYear(month.getYear(), yearString), monthValue);
      }

      if (LOG.isTraceEnabled())
        LOG.trace(" ... " + result);
      return result;

    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 年の文字列を年に変換する。
   *
   * @param base 基準年
   * @param yearString 年の文字列。
   * @return yearStringを解釈し得られた年
   */
  private static int resolveYear(int base, String yearString) {

    DateFormatter.EraYear eraYear = DateFormatter.parse(yearString);
    if (eraYear != null) {
      return eraYear.getGregorianYear();
    }

    // multiply becomes 10 to the power of the string's length, the step by which a short year is
    // raised.
    int multiply = 1;
    for (int i = 0; i < yearString.length(); i++) {
      multiply *= 10;
    }
    int year = Integer.parseInt(yearString);
    if (yearString.length() < 4) {
      // Short years are raised until they reach the base. With base 2010, 12 gives 2012, 5 gives
      // 2015, and 09 passes 2009 and becomes 2109.
      while (year < base) {
        year += multiply;
      }
      return year;
    }
    // Four or more characters are taken as the year itself.
    return year;
  }

}
