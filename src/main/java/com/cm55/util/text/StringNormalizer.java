/*
 * Normalizes text before it is written out: null becomes "", full-width ASCII and the ideographic
 * space become ASCII, and runs of white space become one space with none at either end.
 */
package com.cm55.util.text;

import com.cm55.util.furigana.HalfwidthConverter;

public class StringNormalizer {

  public static String convert(String s) {
    if (s == null) return "";
    return HalfwidthConverter.convert(s).trim().replaceAll("\\s+", " ");
  }
}
