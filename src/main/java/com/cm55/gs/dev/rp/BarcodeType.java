/*
 * Receipt barcodes: a symbology (JAN13, JAN8, UPC-A) at one of four sizes, scale 0 (small) to
 * 3 (huge).
 */
package com.cm55.gs.dev.rp;

/**
 * レシートに印字するバーコードの種類と大きさ
 */
public enum BarcodeType {
  SMALL_JAN13(Kind.JAN13, 0),
  MEDIUM_JAN13(Kind.JAN13, 1),
  BIG_JAN13(Kind.JAN13, 2),
  HUGE_JAN13(Kind.JAN13, 3),
  SMALL_JAN8(Kind.JAN8, 0),
  MEDIUM_JAN8(Kind.JAN8, 1),
  BIG_JAN8(Kind.JAN8, 2),
  HUGE_JAN8(Kind.JAN8, 3),
  SMALL_UPC_A(Kind.UPC_A, 0),
  MEDIUM_UPC_A(Kind.UPC_A, 1),
  BIG_UPC_A(Kind.UPC_A, 2),
  HUGE_UPC_A(Kind.UPC_A, 3);

  /** バーコード体系 */
  public enum Kind {
    JAN13, JAN8, UPC_A
  }

  public final Kind kind;

  /** 大きさ。0:小 1:中 2:大 3:特大 */
  public final int scale;

  BarcodeType(Kind kind, int scale) {
    this.kind = kind;
    this.scale = scale;
  }
}
