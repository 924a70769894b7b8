/*
 * Defines left, centre and right alignment with Japanese display labels, plus an array of those
 * labels built from values().
 */
package com.cm55.gs.db.misc;

import com.cm55.util.Converter;

public enum Alignment {

  LEFT("左詰"),

  CENTER("中央"),

  RIGHT("右詰");

  public final String desc;

  Alignment(String desc) { this.desc = desc; }

  public static final String[] descriptions = new Converter<Alignment, String>(String.class) {
    @Override
    public String convert(Alignment type) { return type.desc; }
  }.toTypedArray(Alignment.values());

}
