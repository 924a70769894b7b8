/*
 * Turns kana into the reading form that is stored: half-width katakana become full-width (a
 * following voiced or semi-voiced mark is joined to its kana) and katakana become hiragana. The
 * long vowel mark and all other chars are kept.
 */
package com.cm55.util.furigana;

import java.text.Normalizer;

public class ReadingConverter {

  /** カタカナ（半角も）をひらがなにする */
  public static String convert(String input) {
    StringBuilder buf = new StringBuilder(input.length());
    int i = 0;
    while (i < input.length()) {
      int end = i;
      while (end < input.length() && isHalfwidthKana(input.charAt(end))) end++;
      if (end > i) {
        for (char c : Normalizer.normalize(input.substring(i, end), Normalizer.Form.NFKC).toCharArray()) append(buf, c);
        i = end;
      } else {
        append(buf, input.charAt(i++));
      }
    }
    return buf.toString();
  }

  private static boolean isHalfwidthKana(char c) {
    return 0xFF61 <= c && c <= 0xFF9F;
  }

  private static void append(StringBuilder buf, char c) {
    if (0x30A1 <= c && c <= 0x30F6) c -= 0x60;
    buf.append(c);
  }
}
