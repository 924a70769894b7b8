/*
 * Paints a JAN (EAN-13 or EAN-8) barcode into a rectangle of a GC. The bars are filled with the
 * GC's background colour, so callers set the background to the bar colour first. The modules are
 * spread over the whole rectangle width. Returns the code for the caption under the bars; a code
 * that is not a valid 8 or 13 digit JAN code is refused with an exception.
 */
package com.cm55.gs.swt.label;

import com.cm55.util.JanCode;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * JANコードのバーコード描画
 */
public class JanCodePainter {

  /** 数字ごとのLコード（奇数パリティ） */
  private static final String[] L_CODES = {
    "0001101", "0011001", "0010011", "0111101", "0100011",
    "0110001", "0101111", "0111011", "0110111", "0001011"
  };

  /** JAN13の先頭数字ごとの左側6桁のパリティ。Gは偶数パリティ */
  private static final String[] PARITIES = {
    "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
    "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"
  };

  /**
   * バーコードを描画する
   * @param gc 描画先。背景色でバーを塗る
   * @param rect 描画領域
   * @param code 8桁または13桁のJANコード
   * @return 表示用文字列
   */
  public static String paint(GC gc, Rectangle rect, String code) {
    String modules = modules(code);
    double unit = (double)rect.width / modules.length();
    for (int i = 0; i < modules.length(); i++) {
      if (modules.charAt(i) != '1') continue;
      int x0 = rect.x + (int)Math.round(i * unit);
      int x1 = rect.x + (int)Math.round((i + 1) * unit);
      gc.fillRectangle(x0, rect.y, Math.max(1, x1 - x0), rect.height);
    }
    return code;
  }

  /** モジュール列（1がバー）を作成する */
  static String modules(String code) {
    if (code == null || !code.matches("\\d{8}|\\d{13}") || !JanCode.isValid(code))
      throw new IllegalArgumentException("Invalid JAN code " + code);
    String parity;
    String left, right;
    if (code.length() == 13) {
      parity = PARITIES[code.charAt(0) - '0'];
      left = code.substring(1, 7);
      right = code.substring(7);
    } else {
      parity = "LLLL";
      left = code.substring(0, 4);
      right = code.substring(4);
    }
    StringBuilder sb = new StringBuilder("101");
    for (int i = 0; i < left.length(); i++) {
      String l = L_CODES[left.charAt(i) - '0'];
      // Gコードは、Rコード（Lコードの反転）を逆順にしたもの
      sb.append(parity.charAt(i) == 'L' ? l : new StringBuilder(invert(l)).reverse().toString());
    }
    sb.append("01010");
    for (int i = 0; i < right.length(); i++) sb.append(invert(L_CODES[right.charAt(i) - '0']));
    sb.append("101");
    return sb.toString();
  }

  private static String invert(String bits) {
    StringBuilder sb = new StringBuilder();
    for (char c : bits.toCharArray()) sb.append(c == '1' ? '0' : '1');
    return sb.toString();
  }
}
