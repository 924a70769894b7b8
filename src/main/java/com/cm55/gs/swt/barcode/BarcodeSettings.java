/*
 * Barcode (label) printer settings of a terminal. Def is what Terminal.trm_barcode_printer holds:
 * the printer's name and driver as SWT lists them, and the print offset in tenths of a millimetre.
 */
package com.cm55.gs.swt.barcode;

import com.cm55.util.Persistent;

import java.io.Serializable;

public class BarcodeSettings {

  /**
   * バーコードプリンタの設定
   */
  @Persistent
  public static class Def implements Serializable {
    private static final long serialVersionUID = 1L;

    /** プリンタ名。未選択ならnull */
    public String printerName;

    /** ドライバ名。未選択ならnull */
    public String driverName;

    /** 横方向の位置調整（0.1mm単位） */
    public int adjustX;

    /** 縦方向の位置調整（0.1mm単位） */
    public int adjustY;

    @Override
    public String toString() {
      return "printer:" + printerName + ", driver:" + driverName + ", adjust:" + adjustX + "," + adjustY;
    }
  }
}
