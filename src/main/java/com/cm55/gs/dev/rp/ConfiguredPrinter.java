/*
 * Base of receipt printers reached through the OS printer driver with device fonts. setConfig
 * creates the PrinterDevice for the configured printer name and takes its NORMAL font as the base
 * font. Text is drawn line by line down the page at currentLineY; after bufferSize lines the page
 * is ended, so the driver sends what is printed so far, and the next line starts a new page. The
 * first line of a job resets the printer first.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public abstract class ConfiguredPrinter<T extends DeviceConfig.PrinterName> implements RpRealizer<T> {

  protected T config;

  protected PrinterDevice device;

  /** 基本フォント（NORMAL） */
  protected DeviceFont baseFont;

  /** 現在のフォント */
  protected DeviceFont currentFont;

  /** 一ページに印字する行数。これを越えるとページを終了してドライバに送る */
  protected int bufferSize = 1;

  /** 現在行の上端Y座標 */
  private int lineY;

  /** 現在ページに印字した行数 */
  private int pageLines;

  @Override
  public void setConfig(T config) {
    this.config = config;
    device = createDevice(config.printerName);
    baseFont = device.getFont(TextSize.NORMAL);
    currentFont = baseFont;
  }

  /** 機種のプリンタデバイスを作成する */
  protected abstract PrinterDevice createDevice(String printerName);

  /** ジョブの最初にプリンタをリセットする */
  protected abstract void resetPrinter();

  public void setFont(TextSize font) {
    currentFont = device.getFont(font);
  }

  @Override
  public void selectFont(TextSize font) {
    setFont(font);
  }

  @Override
  public void setDevicePath(String path) {
  }

  /** 行を印字する前に、ページ（とジョブ）を開始しておく */
  protected void prepareLine() {
    boolean newJob = !device.isJobStarted();
    if (device.startPage()) {
      lineY = 0;
      pageLines = 0;
      if (newJob) resetPrinter();
    }
  }

  protected int currentLineY() {
    return lineY;
  }

  /** 現在のフォントの高さだけ次の行に進む */
  protected void advanceToNextLine() {
    advance(currentFont.height);
  }

  private void advance(int height) {
    lineY += height;
    if (++pageLines >= bufferSize) device.endPage();
  }

  /** 現在行にテキストを描く */
  protected void printText(DeviceFont font, String text) {
    prepareLine();
    device.drawText(text, 0, currentLineY(), font);
  }

  /** バーコードフォントでコードを描き、次の行に進む */
  protected void printBarcodeWithFont(DeviceFont font, String code) {
    prepareLine();
    device.drawText(code, 0, currentLineY(), font);
    advance(font.height);
  }

  @Override
  public void printImage(byte[] bytes, int align) {
    prepareLine();
    Image image = new Image(null, new ImageData(new ByteArrayInputStream(bytes)));
    try {
      int width = image.getBounds().width;
      int x = 0;
      if (align == 1) x = (device.getPageSize().x - width) / 2;
      if (align == 2) x = device.getPageSize().x - width;
      device.drawImage(Math.max(0, x), currentLineY(), image);
      advance(image.getBounds().height);
    } finally {
      image.dispose();
    }
  }

  @Override
  public void close() {
    device.close();
  }
}
