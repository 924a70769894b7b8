/*
 * Object helpers: equals that takes null on either side.
 */
package com.cm55.util;

public class ObjectUtil {

  /** 両方nullか、equalsで等しければtrue */
  public static boolean equals(Object a, Object b) {
    if (a == null) return b == null;
    return a.equals(b);
  }
}
