/*
 * What a receipt is written through: the slips, reports and the receipt header and footer call
 * these, one writer per printout, from start to finish and close.
 */
package com.cm55.gs.dev.rp;

public interface ReceiptWriter {

  /** 印字開始。ドロワを開く */
  void start();

  /** 文字サイズを変更する */
  void setSize(TextSize size);

  /** 左寄せで出力する */
  void println(String s);

  /** 左右に分けて出力する */
  void printPair(String left, String right);

  /** 中央寄せで出力する */
  void printCentered(String s);

  /** 見出しを中央寄せで出力する */
  void printTitle(String s);

  /** 罫線を出力する */
  void printRule();

  /** 一行送る */
  void feed();

  /** バーコードを出力する */
  void printBarcode(BarcodeType barcode, String code);

  /** 画像を出力する。alignは0:左 1:中央 2:右 */
  void printImage(byte[] image, int align);

  /** 印字終了。用紙をカットする */
  void finish();

  /** 出力先を閉じる */
  void close();
}
