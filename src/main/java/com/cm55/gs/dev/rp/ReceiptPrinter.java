/*
 * Adds line-oriented receipt printing on top of ConfiguredPrinter. setConfig builds a TextPrinter
 * sized from the base font width and the page width, and every print method delegates to it. Each
 * finished line is decoded from Shift_JIS, printed in the current font, and the printer moves to
 * the next line. setFont resizes the line to the new font's width, so setConfig must run before
 * any print or setFont call.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.furigana.ShiftJis;

/**
 * レシートプリンタ制御クラス。
 */
public abstract class ReceiptPrinter<T extends DeviceConfig.PrinterName> extends ConfiguredPrinter<T> {

  private static final Logger logger = LoggerFactory.getLogger(ReceiptPrinter.class);

  private TextPrinter lineBuffer;

  @Override
  public void setConfig(T config) {
    super.setConfig(config);

    // Each call to configure replaces the buffer, and any text still held in the old buffer is
    // dropped.
    lineBuffer = new TextPrinter() {
      @Override
      protected void prepare() {
      }

      @Override
      protected void outputLine(byte [] b) {
        // currentFont is read at output time, so each line prints in the font active at that
        // moment.
        sendRaw(currentFont, b);
        advanceToNextLine();
      }
    };
    lineBuffer.setCharWidth(baseFont.width);
    lineBuffer.setLineWidth(device.getPageSize().x);
  }

  /**
   * 文字の横ドット数を返す。
   */
  private int getCharWidth() {
    return device.getCharWidth();
  }

  // ==================================================================================
  //
  // 以下はレシート印字メソッド
  //
  // ==================================================================================

  /**
   * バッファをフラッシュする。
   */
  public void flush() {
    lineBuffer.flush();
  }

  /**
   * 文字列を出力する。
   */
  public void println(String s) {
    lineBuffer.println(s);
  }

  /**
   * 文字列を左右に分けて出力する。
   */
  public void printLeftRight(String l, String r) {
    lineBuffer.printLeftRight(l, r);
  }

  /**
   * 中央寄せで文字列を出力する
   */
  public void printCenter(String s) {
    lineBuffer.printCenter(s);
  }


  /**
   * 1行フィード。
   */
  public void emptyLine() {
    lineBuffer.emptyLine();
  }

  @Override
  public void setFont(TextSize font) {
    super.setFont(font);
    // The superclass call comes first so that currentFont already holds the new font when its
    // width is read.
    lineBuffer.setCharWidth(currentFont.width);
  }

  @Override
  public void printLeft(String s) {
    lineBuffer.printLeft(s);
  }

  @Override
  public void printRight(String s) {
    lineBuffer.printRight(s);
  }

  @Override
  public void printRule() {
    lineBuffer.printRule();
  }

  // =========================================================================================
  // 機種別実装
  // =========================================================================================

  protected void printLine(String text) {
    // Draws with the control font at the current line's Y position, not with the current receipt
    // font.
    prepareLine();

    DeviceFont font = device.getControlFont();
    device.drawText(text, 0, currentLineY(), font);
  }

  private void sendRaw(DeviceFont font, byte [] data) {
    // The emitted bytes are decoded from Shift_JIS back to a String before being passed to the
    // superclass printText.
    super.printText(font, ShiftJis.decode(data));
  }

}
