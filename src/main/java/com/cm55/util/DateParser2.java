/*
 * Turns text of one to three digit groups, written year, month, day, into an EDate, filling
 * omitted parts from today. splitNumbers splits and reverses the groups so the day comes first.
 * parse then places a lone day or a month-day on or after today. resolveYear widens a short year
 * to the nearest matching year not before today.
 */
package com.cm55.util;

import java.util.ArrayList;

/**
 * 柔軟な日付解析を行う。
 *
 */
public class DateParser2 {

  public static EDate parse(String date) {
    String[] pieces = splitNumbers(date);
    if (pieces == null || pieces.length == 0 || pieces.length > 3)
      throw new IllegalArgumentException("日付と解釈できません");
    EDate today = DateFactory.today();

    int nDay;
    nDay = Integer.parseInt(pieces[0]);
    if (nDay <= 0)
      throw new IllegalArgumentException("日の指定が間違いです");

    int nMonth = 0;
    if (pieces.length >= 2) {
      nMonth = Integer.parseInt(pieces[1]);

      if (nMonth <= 0 || nMonth > 12)
        throw new IllegalArgumentException("月の指定が間違いです");
    }

    int nYear = 0;
    if (pieces.length >= 3)
      nYear = resolveYear(today, pieces[2], nMonth, nDay);

    // 1 = 日のみ指定
    if (pieces.length == 1)
      // 今日以降の日の場合は、今月
      if (today.getDay() <= nDay)
        today = new EDate(today.getYear(), today.getMonth() + 1, 0);
        // 小さい日の場合は、来月
      else
        today = new EDate(today.getYear(), today.getMonth() + 2, 0);

      // 2 = 月日指定なら
    else if (pieces.length == 2) {
      // 過去ならば、来年
      if (today.getMonth() > nMonth || (today.getMonth() == nMonth && today.getDay() > nDay))
        today = new EDate(today.getYear() + 1, nMonth + 1, 0);
      else
        today = new EDate(today.getYear(), nMonth + 1, 0);
    } else
      today = new EDate(nYear, nMonth + 1, 0);

    // 日が足りてなければエラー
    if (today.getDay() < nDay)
      throw new IllegalArgumentException("日の指定が間違いです");

    return today.withDay(nDay);
  }

  /**
   * Years with as many digits as this year's are taken as written. Shorter ones get this year's
   * leading digits when the result is not before today, as with "25" in 2024 giving 2025.
   * Otherwise the next block is used: "23" in 2024 gives 2123. Equal digits, like "24" in 2024,
   * compare month and day.
   */
  private static int resolveYear(EDate today, String year, int nMonth, int nDay) {
    String todayStr = ""+today.getYear();

    int lenDiff = todayStr.length() - year.length();
    if (lenDiff <= 0)
      return Integer.parseInt(year);

    // 今年の下位桁と指定された年を比較する
    int result = todayStr.substring(lenDiff).compareTo(year);
    StringBuffer yearBuffer = new StringBuffer();
    yearBuffer.append(todayStr.substring(0, lenDiff));
    boolean yearIsEqualOrFuture;
    if (result == 0) { // 下位桁が等しい場合は、さらにmdを比べる
      if (today.getMonth() < nMonth)
        yearIsEqualOrFuture = true;
      else if (today.getMonth() == nMonth)
        yearIsEqualOrFuture = (today.getDay() <= nDay);
      else
        yearIsEqualOrFuture = false;
    } else { // 指定された下位桁の方が大きければ今年以降
      yearIsEqualOrFuture = result < 0;
    }

    if (yearIsEqualOrFuture) {
      return Integer.parseInt(yearBuffer.toString() + year); // 今年の上位桁を補う
    }

    // そうでなければ、上位桁を一つ繰り上げた値にする
    int power = 1;
    for (int i = lenDiff; i < todayStr.length(); i++) {
      yearBuffer.append('0');
      power *= 10;
    }
    // For "23" in 2024: buffer "20" padded to "2000", power 100, so 2000 + 100 + 23 = 2123.
    return Integer.parseInt(yearBuffer.toString()) + power + Integer.parseInt(year);
  }

  /**
   * Any single non-digit separates groups. Text starting with a separator or having two in a row
   * returns null, so "2024//3" is rejected, while a trailing separator is accepted. "2024/3/15"
   * gives ["15","3","2024"] after reversing.
   */
  private static String[] splitNumbers(String text) {
    ArrayList<String> result = new ArrayList<String>();
    char[] chars = text.toCharArray();
    StringBuffer buffer = null;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (Character.isDigit(c)) {
        if (buffer == null)
          buffer = new StringBuffer();
        buffer.append(c);
      } else { // 非数字を発見
        if (buffer == null)
          return null;
        // ひとつの数を完結した
        try {
          result.add(buffer.toString());
        } catch (Exception ex) {
          throw new InternalError();
        }
        buffer = null;
      }
    }
    if (buffer != null) {
      try {
        result.add(buffer.toString());
      } catch (Exception ex) {
        throw new InternalError();
      }
    }
    String[] strings = new String[result.size()];
    for (int i = 0; i < strings.length; i++)
      strings[i] = result.get(i);
    ArrayUtil.reverse(strings, 0, strings.length);
    return strings;
  }

  public static void main(String[] args) {

  }

}
