/*
 * Splits one line into fields at commas that are outside double quotes. Each quote character only
 * flips the in-quote flag and is never copied into a field, so a,"b,c,d" gives a and b,c,d.
 */
package com.cm55.util;

import java.util.ArrayList;

/**
 * CSV文字列をカンマで分離する。
 * これは非常に単純でありCSVとしての短所はあると思う。
 */
public class CsvParser {
  
  /**
   * 一行の文字列をカンマ区切りでトークンに分離する。
   * @param line  ex) "a,\"b,c,d\""
   * @return [a, b,c,d]
   */
  public static String[] splitCsvLine(String line) {
    
    char[] chars = line.toCharArray();
    ArrayList<String> strings = new ArrayList<String>();
    StringBuffer out = new StringBuffer();
    
    // 引用符の中か否か
    boolean quote = false;
    
    for (int i = 0; i < chars.length; i++) {
      
      char c = chars[i];
      
      switch (c) {
      case '"':
        // 引用符の開始・終了なら引用符内外設定
        if (quote) quote = false; else quote = true;
        break;
      case ',':
        // カンマの時は
        // 引用符内なら通常の文字
        if (quote) {
          out.append(c);
        // 引用符外なら区切り文字
        } else {
          // Only a comma outside quotes ends a field, and the buffer is replaced so the next field
          // starts empty.
          strings.add(out.toString());
          out = new StringBuffer();
        }
        break;
      // その他通常の文字
      default:
        out.append(c);
        break;
      }
    }
    // 最後の文字列を追加する
    strings.add(out.toString());
    // The text after the last comma is always added just before this, so an empty line returns one
    // empty string and "a," returns a and an empty string.
    return strings.toArray(new String[strings.size()]);
  }
}
