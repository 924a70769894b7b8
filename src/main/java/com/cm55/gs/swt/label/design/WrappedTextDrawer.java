/*
 * Draws text broken into lines no wider than a pixel width, optionally aligned and capped at a
 * number of lines. The constructor runs drawLines in measuring mode to set drawWidth and
 * drawHeight, and draw runs the same loop in drawing mode. Both passes therefore break the text
 * into the same lines, provided the renderer's GC and font measure the same way at both times.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.report.Position;

import org.eclipse.swt.graphics.Point;

/**
 * テキスト描画クラス。折り返し対応。
 */
class WrappedTextDrawer extends Drawer {

  /**
   * Supplies the shared GC and truncateToWidth; its GC must still be valid when draw is called.
   */
  final GcLabelRenderer renderer;
  /** フォント */
  private final GcLabelRenderer.FontKey fontDef;

  /** 表示テキスト */
  private final String text;

  /** 幅 */
  private final Integer width;

  /** アライン */
  private final Position align;

  /** 最大行数 */
  private final Integer maxLines;

  /**
   * 折り返しテキスト用コンストラクタ
   * @param renderer 描画を行うレンダラ
   * @param fontDef フォント
   * @param text 表示テキスト
   * @param width 幅 (px)
   * @param align アライン
   * @param maxLines 最大行数
   */
  WrappedTextDrawer(GcLabelRenderer renderer, GcLabelRenderer.FontKey fontDef, String text, Integer width, Position align, Integer maxLines) {
    this.renderer = renderer;
    // 保持
    this.fontDef = fontDef;
    this.text = text;
    this.width = width;
    this.align = align;
    this.maxLines = maxLines;

    // この領域の幅と高さを計算する。drawLines()は第3引数がfalseの場合は計算しかしないが、
    // そのときも計算結果をdrawWidth, drawHeightに保存する
    drawLines(0, 0, false);
  }

  /**
   * テキストを描画する
   */
  @Override
  public void draw(int offsetX, int offsetY, int copies) {
    // 指定座標からテキストを表示
    drawLines(offsetX, offsetY, true);
  }

  /**
   * 必要であれば幅及び高さを計算し、必要であれば実際に描画を行う。
   */
  private void drawLines(int offsetX, int offsetY, boolean draw) {

    // フォントを設定
    renderer.gc.setFont(fontDef.getFont());

    // テキストが指定幅に収まるように折り返す。最大幅を計算
    int measureWidth = 0;
    int measureHeight = 0;
    // y starts at posY and advances by each line's height; only the drawing pass reads it.
    int y = posY;
    int lineCount = 0;
    String subText = text;
    // Terminates because truncateToWidth returns at least one character for any non-empty text.
    while (subText.length() > 0) {
      String line = renderer.truncateToWidth(subText, width);
      Point extent = renderer.gc.stringExtent(line);
      int alignOffset = 0;
      if (align != null) {
        switch(align) {
        case LEFT:
          alignOffset = 0;
          break;
        case CENTER:
          // With width 100 and a 60-pixel line the offset is 20; a single character wider than
          // width gives a negative offset.
          alignOffset = (width - extent.x) / 2;
          break;
        case RIGHT:
          alignOffset = (width - extent.x);
          break;
        default:
          assert(false);
        }
      }

      if (!draw) {
        // Measured width is the widest line, excluding alignment offsets; measured height is the
        // sum of the line heights.
        measureWidth = Math.max(measureWidth, extent.x);
        measureHeight += extent.y;

      } else {
        renderer.gc.drawText(line, offsetX + posX + alignOffset, offsetY + y);
      }

      y += extent.y;
      subText = subText.substring(line.length());

      // A null maxLines means no limit; otherwise the loop stops after that many lines and the
      // remaining text is neither measured nor drawn.
      if (maxLines != null) {
        lineCount ++;
        if (lineCount >= maxLines) {
          break;
        }
      }
    }

    // 描画では無い場合は計算の結果を保存
    if (!draw) {
      drawWidth = measureWidth;
      drawHeight = measureHeight;
    }
  }
}
