// Stand-in for the TEC device's kanji font table, the characters the device draws in its own
// narrower font. The real device's table is not known here: this one holds the first-level kanji
// of JIS X 0208 (rows 16 to 47), each coded by its row and cell; only the member TextLayout calls.
package com.cm55.third.goods;

import java.nio.charset.Charset;

public class TecCharacters {

  private static final Charset EUC_JP = Charset.forName("EUC_JP");

  /**
   * TECフォントの文字ならそのコード（区点四桁）を、そうでなければnullを返す。
   */
  public static String codeOf(char ch) {
    byte[] bytes = String.valueOf(ch).getBytes(EUC_JP);
    if (bytes.length != 2) return null;
    int row = (bytes[0] & 0x7f) - 0x20;
    int cell = (bytes[1] & 0x7f) - 0x20;
    if (row < 16 || row > 47 || cell < 1 || cell > 94) return null;
    return String.format("%02d%02d", row, cell);
  }
}
