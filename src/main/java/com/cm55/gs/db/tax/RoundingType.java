/*
 * Lists the three rounding modes, each with a display label, and applies the chosen mode to a
 * double.
 */
package com.cm55.gs.db.tax;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum RoundingType {
  FLOOR("切捨て"), ROUND("四捨五入"), CEIL("切上げ"), ;

  private static final Log log = LogFactory.getLog(RoundingType.class);

  /** 文字列 */
  public final String desc;

  private RoundingType(String desc) {
    this.desc = desc;
  }

  /** 四捨五入等で整数に変換する */
  public int roundTo(double v) {
    // For example, 2.5 gives 2, 3 and 3 for FLOOR, ROUND and CEIL. Math.round rounds halves
    // upward, so -2.5 becomes -2. Results are narrowed to int.
    int result = 0;
    switch (this) {
      case FLOOR:
        result = (int) Math.floor(v);
        break;
      case ROUND:
        result = (int) Math.round(v);
        break;
      case CEIL:
        result = (int) Math.ceil(v);
        break;
      default:
        assert false;
        break;
    }
    if (log.isTraceEnabled()) log.trace("round " + v + "," + result);
    return result;
  }

  @Override
  public String toString() {
    // The label is followed by the ordinal in parentheses, for example (2) for CEIL.
    return desc + "(" + ordinal() + ")";
  }

  static private String[] strings;

  static public String[] getDescriptions() {
    // The array is built once in ordinal order and cached, so every caller gets the same array
    // instance.
    if (strings != null) return strings;
    RoundingType[] vs = values();
    strings = new String[vs.length];
    for (int i = 0; i < vs.length; i++)
      strings[i] = vs[i].desc;
    return strings;
  }
}
