/*
 * Lists the aggregation levels in the order DAY, MONTH, YEAR, each with a display label;
 * DESCRIPTIONS holds the labels in that same order, and stored ordinals depend on it.
 */
package com.cm55.gs.db.counting;

import com.cm55.util.Persistent;
import com.cm55.util.Converter;

import java.io.Serializable;

@Persistent
public enum SumRange implements Serializable {

  DAY("日"),
  MONTH("月"),
  YEAR("年");

  public final String desc;

  SumRange(String desc) {
    this.desc = desc;
  }

  public static final String[] DESCRIPTIONS = new Converter<SumRange, String>(String.class) {
    @Override
    public String convert(SumRange range) {
      return range.desc;
    }
  }.toTypedArray(values());
}
