/*
 * Receipt device used once the simulator window is closed: what is printed to it is dropped.
 */
package com.cm55.gs.dev.rp;

/**
 * Every method returns at once and ignores its arguments; ReceiptDevice maps start, setSize,
 * printPair, printCentered, printTitle, feed and finish onto these, so a whole ReceiptWriter job
 * ends with no output and no error.
 */
public class NullReceiptDevice implements ReceiptDevice {
  @Override public void setDevicePath(String path) {}
  @Override public void selectFont(TextSize font) {}
  @Override public void flush() {}
  @Override public void println(String s) {}
  @Override public void printLeftRight(String left, String right) {}
  @Override public void printLeft(String s) {}
  @Override public void printCenter(String s) {}
  @Override public void printRight(String s) {}
  @Override public void emptyLine() {}
  @Override public void printRule() {}
  @Override public void feedCut() {}
  @Override public void openDrawer() {}
  @Override public void printBarcode(BarcodeType barcode, String code) {}
  /**
   * The bytes are never decoded, so null or unreadable image data raises no error here.
   */
  @Override public void printImage(byte[] image, int align) {}
  @Override public void close() {}
}
