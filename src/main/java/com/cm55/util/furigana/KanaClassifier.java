/*
 * Sorts characters into Japanese script classes using the bit-flag constants below and the fixed
 * code-point ranges in charWidth. It also has a main method that prints sample character codes in
 * hex for inspection. The methods are static, keep no state and do not call each other.
 */
package com.cm55.util.furigana;

/**
 * 日本語の文字を分類する
 */
public class KanaClassifier implements CharRanges {

  /**
   * Each class constant is a distinct power of two, so several can be ORed into one mask and
   * tested with a bitwise AND.
   */
  public static final int LATIN = 1;
  public static final int DIGIT = 2;
  public static final int SYMBOL = 4;
  public static final int KATAKANA = 8;
  public static final int HIRAGANA = 16;
  public static final int KANJI = 32;
  public static final int OTHER = 64;

  
  /**
   * Ranges are tested in order and the first match wins, so 0x3042 returns 18 and 0xff21 returns
   * 66. Any character below 0x100 returns 65, and anything matching no range, such as 0x4e00,
   * returns 0.
   */
  public static int charWidth(final char charCode) {
    // ひらがな
    if (0x3041 <= charCode && charCode <= 0x3093) return 18;
    // 全角カタカナ
    if (0x30a1 <= charCode && charCode <= 0x30f6) return 10;
    // 全角英数記号
    if (0xff01 <= charCode && charCode <= 0xff5d) return 66;
    // 半角カタカナ
    if (0xff61 <= charCode && charCode <= 0xff9f) return 9;
    // ISO Latin
    if (charCode < 0x100) return 65;
    return 0;
  }
  
  public static void main(String[] args) {
    char[] c = {
        0x00d7,
        '*',
        0x2019,
        '\'',
        0x201d,
        '"',
        0x2033,
        '~',
        0xff0d,
          '-',
          0x3000,
          ' ',
          0x3001,
          0xff64,
          0x3002,
          0xff61,
          0x300c,
          0xff62,
          0x300d,
          0xff63,
          0x309b,
          0xff9e,
          0x309c,
          0xff9f,
          0x30fb,
          0xff65,
          0x30fc,
          0xff70,
          0xffe5,
          '\\',
    };
    int i = 0;
    // Each pass consumes two elements, so the array must have an even length or the second read
    // throws ArrayIndexOutOfBoundsException.
    while (i < c.length) {
      System.out.println(Integer.toHexString(c[i++]));
      System.out.println("  "+Integer.toHexString(c[i++]));
    }
    // Prints the five characters 0xff61 through 0xff65 inclusive, each wrapped in a comment-style
    // string.
    for (int xx = 0xff61; xx <= 0xff65; xx++) {
      System.out.println("/* '" + (char)xx +"' */");
    }
    char wwa = '?';
    System.out.println(Integer.toHexString(wwa));
    char wwb = '\uff61';
    System.out.println(wwb+"]");
  }

}
