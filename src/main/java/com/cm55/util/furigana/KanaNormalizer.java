/*
 * Unifies the marks typed for a long vowel in a reading ('-', '－', '‐', '―', 'ｰ') into 'ー', and
 * any white space into one plain space.
 */
package com.cm55.util.furigana;

public class KanaNormalizer {

  private static final String LONG_VOWELS = "-\uFF0D\u2010\u2015\uFF70";

  /** 長音記号と空白を統一する */
  public static String convert(String input) {
    StringBuilder buf = new StringBuilder(input.length());
    for (char c : input.toCharArray()) {
      if (LONG_VOWELS.indexOf(c) >= 0) buf.append('ー');
      else if (Character.isWhitespace(c)) buf.append(' ');
      else buf.append(c);
    }
    return buf.toString();
  }
}
