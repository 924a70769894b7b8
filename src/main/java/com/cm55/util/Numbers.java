/*
 * Number text for tables: digits grouped by commas, a minus sign for negatives, "0" for zero.
 */
package com.cm55.util;

import java.text.DecimalFormat;

public class Numbers {

  /** 3桁カンマ区切り */
  public static String toString(long value) {
    return new DecimalFormat("#,##0").format(value);
  }
}
