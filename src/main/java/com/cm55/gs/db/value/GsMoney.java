/*
 * Whole-yen amount: SCALE is 10^0 = 1, so the GsValue constructor rounds every input to an
 * integer, e.g. 12.5 becomes 13. scaleToPrice and toPrice move into GsPrice with two decimals, and
 * scaleCeil stays in GsMoney.
 */
package com.cm55.gs.db.value;

import com.cm55.util.Persistent;

/**
 * 小数点以下を持たない金額。
 */
@Persistent
public class GsMoney extends GsAmount<GsMoney> {
  private static final long serialVersionUID = 1L;

  
  static final int FRACTION_DIGITS = 0;
  
  static final int SCALE = (int)Math.round(Math.pow(10, FRACTION_DIGITS));

  public static final GsMoney ZERO = new GsMoney(0);
  
  public GsMoney(Number v) {
    super(v);
  }
  
  @Override
  public GsMoney wrap(Number v) {
    return new GsMoney(v);
  }
  
  public static GsMoney fromNumber(Number n) {
    if (n == null) return null;
    return new GsMoney(n);
  }

  @Override
  protected int getFractionDigits() {
    return FRACTION_DIGITS;
  }

  @Override
  protected int getScale() {
    return SCALE;
  }
  
  /** 乗数を掛けて除数で割った値を単価として返す */
  public GsPrice scaleToPrice(int multiply, int divide) {
    return new GsPrice(value * (double)multiply / (double)divide);
  }

  /** 乗数を掛けて除数で割り、端数を切り上げる */
  public GsMoney scaleCeil(int multiply, int divide) {
    // Ceiling is applied before wrapping: 100 × 3 / 7 = 42.857…, so the result is 43, not 42.
    return new GsMoney((int)Math.ceil(value * (double)multiply / (double)divide));
  }
  
  /** 単価に変換。対応付けできるから同じ値の変換でいい。 */
  public GsPrice toPrice() {
    return new GsPrice(value);
  }
 
}
