/*
 * Gender values, each with a Japanese display label; descriptions collects those labels from
 * values(), which lists the constants in declaration order.
 */
package com.cm55.gs.db.br;

import com.cm55.util.Converter;

/**
 * 性別
 *
 */
public enum Sex {
  NONE("未設定"), MALE("男性"), FEMALE("女性");
  
  public final String desc;
  
  Sex(String desc) { this.desc = desc; }
  
  public static final String [] descriptions;
  static {
    descriptions = new Converter<Sex,String>(String.class) {
      @Override public String convert(Sex type) { return type.desc; }
    }.toTypedArray(values());
  }
}
