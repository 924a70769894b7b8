/*
 * The two steps that make words comparable for the name index. PRE unifies widths (NFKC: full-width
 * ASCII to ASCII, half-width katakana to full-width with voiced marks joined); POST turns hiragana
 * into katakana and drops white space.
 */
package com.cm55.util;

import java.text.Normalizer;

public class CharConverters {

  /** 文字列の変換 */
  public interface CharConverter {
    String convert(String s);
  }

  /** 幅の統一 */
  public static final CharConverter PRE = new CharConverter() {
    public String convert(String s) {
      return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }
  };

  /** ひらがなをカタカナに、空白を除去 */
  public static final CharConverter POST = new CharConverter() {
    public String convert(String s) {
      StringBuilder buf = new StringBuilder(s.length());
      for (char c : s.toCharArray()) {
        if (Character.isWhitespace(c)) continue;
        if (0x3041 <= c && c <= 0x3096) c += 0x60;
        buf.append(c);
      }
      return buf.toString();
    }
  };
}
