/*
 * Text as Shift-JIS bytes for the label printers: encoding, decoding and splitting into lines of
 * at most a given byte count without cutting a two-byte char. The work is done by ShiftJis.
 */
package com.cm55.util.bytes;

import com.cm55.util.furigana.ShiftJis;

public class ByteStrings {

  /** Shift-JISのバイト列にする */
  public static byte[] getBytes(String string) {
    return ShiftJis.getBytes(string);
  }

  /** Shift-JISのバイト列を文字列にする */
  public static String toText(byte[] bytes) {
    return ShiftJis.decode(bytes);
  }

  /** 最大maxBytesバイトごとに、２バイト文字を分断せずに分割する */
  public static byte[][] divide(byte[] bytes, int maxBytes) {
    return ShiftJis.wrap(bytes, maxBytes);
  }
}
