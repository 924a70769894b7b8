/*
 * Turns text into full-width form: half-width katakana become full-width katakana (a following
 * voiced or semi-voiced mark is joined to its kana), ASCII becomes full-width ASCII and a space
 * the ideographic space. Other chars are kept as NFKC gives them.
 */
package com.cm55.util.furigana;

import java.text.Normalizer;

public class TextConverter {

  /** 全角化する */
  public static String convert(String input) {
    String s = Normalizer.normalize(input, Normalizer.Form.NFKC);
    StringBuilder buf = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (0x21 <= c && c <= 0x7E) buf.append((char) (c + 0xFEE0));
      else if (c == ' ') buf.append((char) 0x3000);
      else buf.append(c);
    }
    return buf.toString();
  }
}
