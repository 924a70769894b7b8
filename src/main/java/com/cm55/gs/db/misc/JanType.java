/*
 * Lists the two JAN code kinds with their digit count and display label.
 */
package com.cm55.gs.db.misc;

import com.cm55.util.Converter;

/**
 * JANタイプ。
 *
 */
public enum JanType {

  JAN_8(8, "JAN8"),

  JAN_13(13, "JAN13");

  public final int size;

  public final String desc;

  JanType(int size, String desc) { this.size = size; this.desc = desc; }

  /**
   * One label per constant, made by passing values() through convert.
   */
  public static final String[] descriptions = new Converter<JanType, String>(String.class) {
    @Override
    public String convert(JanType janType) { return janType.desc; }
  }.toTypedArray(JanType.values());
}
