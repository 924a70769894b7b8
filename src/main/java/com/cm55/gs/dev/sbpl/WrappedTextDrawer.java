/*
 * Draws a text element's pre-wrapped Shift-JIS lines through SbplCommands, one drawText call per
 * line. Drawing stops at the element's maxLines. Each line is shifted horizontally for CENTER or
 * RIGHT alignment within the element width and moved down by one font height per line.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.dev.sbpl.SbplCommands.FontType;
import com.cm55.gs.dev.sbpl.SbplElement.TextElement;
import com.cm55.util.furigana.ShiftJis;

/**
 * ワードラップやalignの処理を行った後の描画クラス
 */
class WrappedTextDrawer extends Drawer {

  final TextElement textElement;

  private final byte[][] dividedBytes;
  /**
   * Dots per Shift-JIS byte, which is half the font cell width.
   */
  private final int halfDots;

  private final RawPrinterLabel realizer;
  private final FontType font;

  WrappedTextDrawer(TextElement textElement, int x, int y, byte[][] dividedBytes, int halfDots,
      RawPrinterLabel realizer, FontType font) {
    super(x, y);
    this.textElement = textElement;
    this.dividedBytes = dividedBytes;
    this.halfDots = halfDots;
    this.realizer = realizer;
    this.font = font;
  }

  @Override
  public void draw(int offX, int offY, int copies) {

    for (int i = 0; i < dividedBytes.length; i++) {
      if (textElement.maxLines != null) {
        if (i >= textElement.maxLines)
          break;
      }
      // alignに従い、描画位置のオフセットを変更する。textElement.widthは設定されている。
      int shiftOffset = 0;
      switch (textElement.align) {
      case CENTER:
        // For a width of 100 and a 10-byte line with halfDots 8, CENTER gives (100 - 80) / 2 = 10
        // dots and RIGHT gives 20; a line wider than the width gives a negative shift.
        shiftOffset = (textElement.width - dividedBytes[i].length * halfDots) / 2;
        break;
      case RIGHT:
        shiftOffset = textElement.width - dividedBytes[i].length * halfDots;
        break;
      default:
        break;
      }
      if (SbplElement.log.isTraceEnabled())
        SbplElement.log.trace("width:" + textElement.width + ", bytes:" + dividedBytes[i].length + ", halfDots:" + halfDots
            + ", shiftOffset:" + shiftOffset);

      // ここのoffsetはcomposite内での配置用
      realizer.sbplCommands.drawText(font, posX + offX + shiftOffset, posY + offY + i * font.height, ShiftJis.decode(dividedBytes[i]), 1, 1);
    }
  }

}
