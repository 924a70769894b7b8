/*
 * A ValueInputDialog for GsPrice values that only passes the GsPrice class along with parent and
 * title.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.db.value.GsPrice;

import org.eclipse.swt.widgets.Control;

/**
 * 
 * 値段を入力する。
 *
 */
public class PriceInputDialog2 extends ValueInputDialog<GsPrice> {

  /**
   * コンストラクタ
   */
  public PriceInputDialog2(Control parentControl, String title) {
    super(parentControl, title, GsPrice.class);
  }

}
