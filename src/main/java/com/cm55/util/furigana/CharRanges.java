/*
 * Integer code point constants declared in an interface: start and end pairs for hiragana,
 * katakana, fullwidth and halfwidth ranges, plus two single marks.
 */
package com.cm55.util.furigana;

public interface CharRanges {
  public final static int HIRAGANA_START = 0x3041;
  public final static int HIRAGANA_END = 0x3093;
  public final static int KATAKANA_START = 0x30A1;
  public final static int KATAKANA_END = 0x30F6;

  public final static int FULLWIDTH_START = 0xFF01;
  public final static int FULLWIDTH_END =   0xFF5D;
  public final static int HALFWIDTH_START = 0xFF61;

  public final static int HALFWIDTH_END = 0xFF9D;

  public final static int VOICED_MARK = 0xFF9E;
  public final static int SEMI_VOICED_MARK = 0xFF9F;
}
