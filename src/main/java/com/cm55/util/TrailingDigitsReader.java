/*
 * Splits a string from its end. Each readTrailingNumber call consumes up to a given count of
 * trailing digits plus one separator, and getRest returns whatever is left before the cursor.
 */
package com.cm55.util;

/**
 * 文字列の後方から前方に向かって数字を読み取り、数字を含めない残りの文字列を読み取る。
 */
public class TrailingDigitsReader {

  private String text;

  private int index;
  
  public TrailingDigitsReader(String text) {
    this.text = text;
    index = text.length() - 1;
  }

  /**
   * For "abc-12-345", readTrailingNumber(3) gives 345 and skips the '-'. A second call with 2
   * gives 12, and getRest then returns "abc". For "12345", a call with 3 gives 345 without
   * skipping anything, because the next character is a digit.
   */
  public Integer readTrailingNumber(int size) {
    StringBuilder buf = new StringBuilder();
    while ((size--) > 0 && index >= 0) {
      char c = text.charAt(index);
      if (!Character.isDigit(c)) {
        break;
      }
      buf.append(c);
      index--;
    }

    // 次の文字が数字でなければ区切りとして一文字読み飛ばす
    if (index >= 0 && !Character.isDigit(text.charAt(index)))
      index--;

    if (buf.length() == 0)
      return null;

    // 逆順に集めた数字を元の順に戻して数値にする
    return Integer.parseInt(buf.reverse().toString());
  }

  public String getRest() {
    if (index < 0)
      return null;
    String result = text.substring(0, index + 1);
    // Moving the cursor to -1 makes any later getRest or readTrailingNumber call find nothing.
    index = -1;
    return result;
  }
}
