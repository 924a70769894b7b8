/*
 * Maps dates and years to Japanese era names and era-relative year numbers, and parses a mark
 * letter plus a year back. The four eras are fixed singletons linked oldest to newest through
 * next, and ERAS lists them by ascending start date, which eraOf relies on.
 */
package com.cm55.util.furigana;

import com.cm55.util.EDate;

/**
 * 年を日付の数字ではなくて元号＋年号で記述する場合に、その変換に使用する。
 *
 */
public class DateFormatter {

  public static DateFormatter heisei;
  public static DateFormatter showa;
  public static DateFormatter taisho;
  public static DateFormatter meiji;
  public static final DateFormatter[] ERAS;

  static {
    // Built newest first because each constructor stores the following era, which must already
    // exist; any other order would leave next null.
    DateFormatter.heisei = new DateFormatter("平成", 'H', new EDate(1989, 1, 8), null);
    DateFormatter.showa = new DateFormatter("昭和", 'S', new EDate(1926, 12, 25), heisei);
    DateFormatter.taisho = new DateFormatter("大正", 'T', new EDate(1912, 7, 30), showa);
    DateFormatter.meiji = new DateFormatter("明治", 'M', new EDate(1868, 9, 8), taisho);
    ERAS = new DateFormatter[] { meiji, taisho, showa, heisei };
  }

  /** 年号名称 */
  public final String name;

  /** 年数に対応する文字 */
  public final char mark;

  /** 開始日 */
  public final EDate startDate;

  /** 次の年号 */
  public final DateFormatter next;

  private DateFormatter(String name, char mark, EDate date, DateFormatter next) {
    this.name = name;
    this.mark = mark;
    this.startDate = date;
    this.next = next;
  }

  public EDate getStartDate() {
    return startDate;
  }

  public EDate getEndDate() {
    // The latest era has no successor, so it has no end date; the others end the day before the
    // next era starts.
    if (next == null) return null;
    return next.startDate.plusDays(-1);
  }

  /**
   * 年号＋年数
   *
   */
  public static class EraYear {
    public final DateFormatter era;
    public final int year;

    public EraYear(DateFormatter era, int year) {
      this.era = era;
      this.year = year;
    }

    public int getGregorianYear() {
      // Era year 1 is the start year, so S64 gives 1926 + 64 - 1 = 1989.
      return era.startDate.getYear() + year - 1;
    }

    @Override
    public String toString() {
      return "" + era.mark + year;
    }
  }

  /**
   * 年号文字＋年数の文字列を解析する
   * @param string 入力文字列
   * @return EraYear が返される
   */
  public static EraYear parse(String string) {
    try {
      // E.g. "s20" gives mark 'S' and year 20, showa 20; a null or empty string, a non-numeric
      // rest or an unknown mark all return null.
      char mark = Character.toUpperCase(string.charAt(0));
      int year = Integer.parseInt(string.substring(1));
      for (DateFormatter era : ERAS) {
        if (era.mark == mark) return new EraYear(era, year);
      }
      return null;
    } catch (Exception e) {}
    return null;
  }

  public static DateFormatter eraOf(EDate date) {
    // 年月日を求める
    int year = date.getYear();
    int month = date.getMonth();
    int day = date.getDay();

    // 何番目に該当するかをループして求める
    int i = 0;
    // Walks the eras oldest first and stops at the first one that starts after date; passing every
    // check means date is on or after that era's start.
    for (; i < ERAS.length; i++) {

      // 年が大きければ次の年号へ
      if (year > ERAS[i].startDate.getYear()) continue;

      // 年が小さければここまで
      if (year < ERAS[i].startDate.getYear()) break;

      // 月が大きければ次の年号へ
      if (month > ERAS[i].startDate.getMonth()) continue;

      // 月が小さければここまで
      if (month < ERAS[i].startDate.getMonth()) break;

      // 日も同様
      if (day < ERAS[i].startDate.getDay()) break;
    }
    // Steps back to the last era that had started: 1989-01-07 breaks at heisei on the day (i = 3),
    // giving showa; 1989-01-08 runs out at 4, giving heisei; a date before meiji leaves -1 and
    // null.
    i--;
    if (i < 0) return null;
    return ERAS[i];
  }

  public static String format(EDate date) {
    DateFormatter era = eraOf(date);
    if (era == null) return "?";
    // E.g. 1989-01-07 formats as "S64".
    return "" + era.mark + (date.getYear() - era.startDate.getYear() + 1);
  }

  public static String formatYear(int year) {
    DateFormatter era = eraOf(new EDate(year, 1, 1));
    if (era == null) return "?";
    DateFormatter next = null;
    // A year in which a new era began is reported under both, e.g. 1989 gives "S64・H1", since Jan
    // 1 still falls in showa.
    if (era.next != null && era.next.startDate.getYear() == year) next = era.next;
    String result = "" + era.mark + (year - era.startDate.getYear() + 1);
    if (next != null) {
      result += "・" + next.mark + (year - next.startDate.getYear() + 1);
    }
    return result;
  }

  public static EDate toDate(DateFormatter era, int year, int month, int day) {
    // Only reverses the year offset; month and day are not checked against the era's range.
    return new EDate(era.startDate.getYear() + year - 1, month, day);
  }
}
