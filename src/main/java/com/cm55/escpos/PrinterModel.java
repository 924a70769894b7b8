/*
 * ESC/POS printer models with their paper widths in dots (index 0 for 80 mm paper, 1 for 58 mm,
 * as EscPosConfig.PaperSize) and the character cell of each font in dots.
 */
package com.cm55.escpos;

/**
 * プリンタモデル
 */
public enum PrinterModel {

  /** TM-T88シリーズ。フォントAは12×24、フォントBは9×17 */
  TMT88(new int[] { 576, 408 }, 12, 24, 9, 17);

  private final int[] paperWidths;
  private final int fontAWidth, fontAHeight;
  private final int fontBWidth, fontBHeight;

  private PrinterModel(int[] paperWidths, int fontAWidth, int fontAHeight, int fontBWidth, int fontBHeight) {
    this.paperWidths = paperWidths;
    this.fontAWidth = fontAWidth;
    this.fontAHeight = fontAHeight;
    this.fontBWidth = fontBWidth;
    this.fontBHeight = fontBHeight;
  }

  /** 用紙の印字幅ドット数。indexは0が80mm、1が58mm */
  public int getPaperWidth(int index) {
    return paperWidths[index];
  }

  /** フォントの文字幅ドット数 */
  public int getCharWidth(FontSelect font) {
    return isFontA(font) ? fontAWidth : fontBWidth;
  }

  /** フォントの文字高さドット数 */
  public int getCharHeight(FontSelect font) {
    return isFontA(font) ? fontAHeight : fontBHeight;
  }

  private static boolean isFontA(FontSelect font) {
    return font == FontSelect.FONT_A_0 || font == FontSelect.FONT_A_48;
  }
}
