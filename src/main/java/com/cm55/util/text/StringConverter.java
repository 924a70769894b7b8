/*
 * Converts text to its half-width form: kana become half-width katakana, full-width ASCII becomes
 * ASCII (HankakuConverter).
 */
package com.cm55.util.text;

import com.cm55.util.furigana.HankakuConverter;

public class StringConverter {

  public static String convert(String s) {
    return HankakuConverter.convert(s);
  }
}
