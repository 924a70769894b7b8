/*
 * Adds line-oriented receipt printing on top of ConfiguredPrinter. configure builds a LineBuffer
 * sized from the base font width, and every print method delegates to that buffer. The buffer
 * calls back to move to the next line when it is full and to emit byte chunks, which are decoded
 * from Shift_JIS and printed in the current font. setFont resizes the buffer to the new font's
 * width, so configure must run before any print or setFont call.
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

  private LineBuffer lineBuffer;

  @Override
  public void configure(T config) {
    super.configure(config);

    // Each call to configure replaces the buffer, and any text still held in the old buffer is
    // dropped.
    lineBuffer = new LineBuffer(baseFont.width) {
      @Override
      protected void onBufferFull() {
        advanceToNextLine();
      }

      @Override
      protected void emit(byte [] b) {
        // currentFont is read at emit time, so each chunk prints in the font active at that
        // moment.
        sendRaw(currentFont, b);
      }
    };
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
  public void printCentered(String s) {
    lineBuffer.printCentered(s);
  }


  /**
   * 1行フィード。
   */
  public void feedLine() {
    lineBuffer.feedLine();
  }

  @Override
  public void setFont(ReceiptFont font) {
    super.setFont(font);
    // The superclass call comes first so that currentFont already holds the new font when its
    // width is read.
    lineBuffer.setWidth(currentFont.width);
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
