/*
 * Text field for a quantity (GsQuantity) with a given number of decimal places: setQuantity shows
 * it, getQuantity reads it back (a blank reads as zero where zero shows blank, an
 * unreadable text as null). setReadOnly stops editing.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.DecimalTextField;
import com.cm55.gs.db.value.GsQuantity;

/**
 * 数量入力フィールド
 */
public class QuantityText extends DecimalTextField {

  public void setDecimalPlaces(int places) {
    decimalPlaces = places;
  }

  public void setReadOnly(boolean readOnly) {
    setEditable(!readOnly);
  }

  /** 数量を表示する。nullなら空にする */
  public void setQuantity(GsQuantity quantity) {
    if (quantity == null) {
      setText("");
      return;
    }
    setInt((int)Math.round(quantity.toDouble() * Math.pow(10, decimalPlaces)));
  }

  /** 入力された数量。空ならゼロ（emptyAsZeroでなければnull）、数値でなければnull */
  public GsQuantity getQuantity() {
    if (getText().trim().length() == 0) return emptyAsZero ? GsQuantity.ZERO : null;
    try {
      return new GsQuantity(getInt() / Math.pow(10, decimalPlaces));
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
