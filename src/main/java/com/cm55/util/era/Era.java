/*
 * A Japanese era as the date picker lists it: its name and first and last dates, in the order of
 * furigana.DateFormatter's eras, oldest first. The dates and year numbers come from DateFormatter.
 */
package com.cm55.util.era;

import com.cm55.util.EDate;
import com.cm55.util.furigana.DateFormatter;

public class Era {

  /** すべての元号。古い順 */
  public static final Era[] ALL;
  static {
    ALL = new Era[DateFormatter.ERAS.length];
    for (int i = 0; i < ALL.length; i++) ALL[i] = new Era(DateFormatter.ERAS[i]);
  }

  /** 元号名 */
  public final String name;

  private final DateFormatter formatter;

  private Era(DateFormatter formatter) {
    this.formatter = formatter;
    this.name = formatter.name;
  }

  /** 初日 */
  public EDate getFirstEDate() {
    return formatter.getStartDate();
  }

  /** 最終日。最後の元号ではnull */
  public EDate getLastEDate() {
    return formatter.getEndDate();
  }

  /** 西暦年の元号年表記。元号の替わった年は両方 */
  public static String formatYear(int year) {
    return DateFormatter.formatYear(year);
  }

  /** 日付の元号年表記 */
  public static String formatDate(EDate date) {
    return DateFormatter.format(date);
  }

  @Override
  public String toString() {
    return name;
  }

  /** 元号と元号年 */
  public static class EraYear {
    public final Era era;
    public final int year;

    public EraYear(Era era, int year) {
      this.era = era;
      this.year = year;
    }

    /** 西暦年 */
    public int toWesternYear() {
      return new DateFormatter.EraYear(era.formatter, year).getGregorianYear();
    }

    @Override
    public String toString() {
      return era.name + year + "年";
    }
  }
}
