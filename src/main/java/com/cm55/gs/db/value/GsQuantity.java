/*
 * Quantity kept to two decimals (scale 100), with ZERO, ONE and MINUS_ONE constants. multiply and
 * divide combine two quantities as doubles and round the result to hundredths, so 2.25 × 1.5 =
 * 3.375 becomes 3.38.
 */
package com.cm55.gs.db.value;

import com.cm55.util.Persistent;

/** 数量 */
@Persistent
public class GsQuantity extends GsValue<GsQuantity> {
  private static final long serialVersionUID = 1L;

  public static final GsQuantity ZERO = new GsQuantity(0);

  public static final GsQuantity ONE = new GsQuantity(1);

  public static final GsQuantity MINUS_ONE = new GsQuantity(-1);

  public GsQuantity(Number number) {
    super(number);
  }
 
  @Override
  public GsQuantity wrap(Number num) {
    return new GsQuantity(num);
  }
  
  @Override
  protected int getFractionDigits() {
    return 2;
  }

  @Override
  protected int getScale() {
    return 100;
  }

  //////////////////////////////////////////////////////
  // 掛け算

  /** 数量と数量を掛け算する */
  public GsQuantity multiply(GsQuantity that) {
    return new GsQuantity(value * that.value);
  }


  //////////////////////////////////////////////////////
  /** 数量を数量で割り算する */
  public GsQuantity divide(GsQuantity that) {
    return new GsQuantity(value / that.value);
  }

  //////////////////////////////////////////////////////
  // 型変換

  /** 切り捨てで整数に変換 */
  public int toInt() {
    // Uses floor, not truncation: 1.5 gives 1 but -1.5 gives -2.
    return (int)Math.floor(value);
  }

}
