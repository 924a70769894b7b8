/*
 * Reads numbers from the end of a string, as TrailingDigitsReader does; nextInt is its
 * readTrailingNumber.
 */
package com.cm55.util;

public class NumberExtractor extends TrailingDigitsReader {

  public NumberExtractor(String text) {
    super(text);
  }

  /** 後方から最大size桁の数字を読む。数字が無ければnull */
  public Integer nextInt(int size) {
    return readTrailingNumber(size);
  }
}
