/*
 * Static factory returning new EDate and ETime objects built with their no-argument constructors.
 */
package com.cm55.util;

/**
 * 日付オブジェクトを生成するファクトリ。
 */
public class DateFactory {

  /**
   * 今日の日付オブジェクトを取得する。
   */
  public static EDate today() {
    return new EDate();
  }

  public static ETime now() {
    return new ETime();
  }


}
