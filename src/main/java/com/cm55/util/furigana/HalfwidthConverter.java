/*
 * Turns full-width ASCII forms (U+FF01 to U+FF5E) into their ASCII chars and the ideographic space
 * into a plain space; every other char is kept. HankakuConverter then does the kana.
 */
package com.cm55.util.furigana;

public class HalfwidthConverter {

  /** 全角英数記号を半角にする */
  public static String convert(String input) {
    StringBuilder buf = new StringBuilder(input.length());
    for (char c : input.toCharArray()) {
      if (0xFF01 <= c && c <= 0xFF5E) buf.append((char) (c - 0xFEE0));
      else if (c == 0x3000) buf.append(' ');
      else buf.append(c);
    }
    return buf.toString();
  }
}
