/*
 * A receipt printer or its simulator. The device prints line by line in the selected font; the
 * ReceiptWriter calls are mapped onto these: start opens the drawer, finish sends what is held
 * and cuts the paper.
 */
package com.cm55.gs.dev.rp;

public interface ReceiptDevice extends ReceiptWriter {

  void setDevicePath(String path);

  void selectFont(TextSize font);

  void flush();

  void printLeftRight(String left, String right);

  void printLeft(String s);

  void printCenter(String s);

  void printRight(String s);

  void emptyLine();

  void feedCut();

  void openDrawer();

  @Override
  default void start() {
    openDrawer();
  }

  @Override
  default void setSize(TextSize size) {
    selectFont(size);
  }

  @Override
  default void printPair(String left, String right) {
    printLeftRight(left, right);
  }

  @Override
  default void printCentered(String s) {
    printCenter(s);
  }

  @Override
  default void printTitle(String s) {
    printCenter(s);
  }

  @Override
  default void feed() {
    emptyLine();
  }

  @Override
  default void finish() {
    flush();
    feedCut();
  }
}
