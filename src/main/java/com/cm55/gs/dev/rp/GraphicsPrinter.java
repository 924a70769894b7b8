/*
 * Base of receipt printers that draw text and images on an OS printer's page. setConfig creates
 * the PrinterDevice and takes its whole page as the print area, which a subclass may shrink.
 * Output moves down the page from currentY; each drawn line adds its height and lineGap, and a
 * line that would pass the bottom of the print area goes on a new page.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public abstract class GraphicsPrinter<T extends DeviceConfig.PrinterName> implements RpRealizer<T> {

  protected PrinterDevice printerDevice;

  /** 印字領域 */
  protected Rectangle printArea;

  /** 行間ドット数 */
  protected int lineGap;

  /** 次に描く行の上端Y座標 */
  protected int currentY;

  /** 現在のフォント */
  protected TextSize currentFont = TextSize.NORMAL;

  @Override
  public void setConfig(T config) {
    printerDevice = createDevice(config.printerName);
    Point size = printerDevice.getPageSize();
    printArea = new Rectangle(0, 0, size.x, size.y);
  }

  /** プリンタデバイスを作成する */
  protected abstract PrinterDevice createDevice(String printerName);

  /** 画像を印字する */
  protected abstract void renderImage(Image image);

  @Override
  public void setDevicePath(String path) {
  }

  @Override
  public void selectFont(TextSize font) {
    currentFont = font;
  }

  /** ページが開始されていなければ開始し、先頭から描く */
  protected void prepareOutput() {
    if (printerDevice.startPage()) currentY = printArea.y;
  }

  /** 高さheightが現在ページに収まらなければ改ページする */
  protected void ensureSpace(int height) {
    if (currentY + height <= printArea.y + printArea.height) return;
    printerDevice.endPage();
    prepareOutput();
  }

  protected Point textExtent(TextSize font, String s) {
    return printerDevice.measureText(s, printerDevice.getFont(font));
  }

  /**
   * 現在行に文字列を描く。heightが0でなければ、その高さと行間だけ次の行に進む
   */
  protected void drawText(TextSize font, String s, int x, int height) {
    ensureSpace(height);
    printerDevice.drawText(s, x, currentY, printerDevice.getFont(font));
    if (height != 0) currentY += height + lineGap;
  }

  @Override
  public void flush() {
  }

  @Override
  public void printLeft(String s) {
    println(s);
  }

  @Override
  public void printRight(String s) {
    printLeftRight("", s);
  }

  @Override
  public void printBarcode(BarcodeType barcode, String code) {
    prepareOutput();
    DeviceFont font = printerDevice.getBarcodeFont(barcode);
    Point size = printerDevice.measureText(code, font);
    ensureSpace(size.y);
    printerDevice.drawText(code, printArea.x, currentY, font);
    currentY += size.y + lineGap;
  }

  @Override
  public void printImage(byte[] bytes, int align) {
    prepareOutput();
    Image image = new Image(null, new ImageData(new ByteArrayInputStream(bytes)));
    try {
      renderImage(image);
    } finally {
      image.dispose();
    }
  }

  @Override
  public void close() {
    printerDevice.close();
  }
}
