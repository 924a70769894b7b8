/*
 * Unit price kept to two decimals: with SCALE 100 the constructor stores round(v × 100), so
 * 3.14159 becomes 314 and reads back as 3.14. Prices convert to whole GsMoney by floor, round or
 * ceiling, and combine with GsQuantity or integer ratios. Every operation returns a new price that
 * is rounded again.
 */
package com.cm55.gs.db.value;

import com.cm55.util.Persistent;

/**
 * 小数点以下2桁までをサポートした単価。
 */
@Persistent
public class GsPrice extends GsAmount<GsPrice> {
  private static final long serialVersionUID = 1L;

  private static final int FRACTION_DIGITS = 2;

  // 有効部分は値にこの倍率を掛けたものとして保持される
  public static final int SCALE = (int) Math.round(Math.pow(10, FRACTION_DIGITS));

  public static final GsPrice ZERO = new GsPrice(0);
  public static final GsPrice ONE = new GsPrice(1);

  
  @Override
  protected int getScale() {
    return SCALE;
  }

  @Override
  protected int getFractionDigits() {
    return FRACTION_DIGITS;
  }
  
  public GsPrice(Number v) {
    super(v);
  }

  public GsPrice(String v) {
    // Trims the text and strips thousands commas before parsing, so " 1,234.5 " becomes 1234.5;
    // null or unparsable text throws.
    super(Double.parseDouble(v.trim().replace(",", "")));
  }

  @Override
  public GsPrice wrap(Number v) {
    return new GsPrice(v);
  }
  
  /**
   * NULLをどのように扱うか
   * @param n 数値
   * @param fillIfNull trueならNULLの時に0とし、falseならNULLとする
   * @return 単価
   */
  public static GsPrice fromNumber(Number n, boolean fillIfNull) {
    if (n == null) {
      if (fillIfNull) return ZERO;
      return null;
    }
    return new GsPrice(n);
  }

  /** 数値と一致しているかテスト */
  public boolean equalsInt(int value) {
    // Compares the already rounded value, so a price built from 3.004 is stored as 3.00 and
    // matches 3.
    if (this.value == value) return true;
    return false;
  }

  //////////////////////////////////////////////////////
  // 単価とそこからなる他の数との変換、計算
  /** 円金額に変換。GsMoneyの対応する値で、端数はその丸め（四捨五入）による。 */
  public GsMoney toMoney() {
    return new GsMoney(value);
  }

  /** 単価を切り捨てで円金額に変換。 */
  public GsMoney floorToMoney() {
    // GsMoney.SCALE is 1, so this is just floor(value): 12.99 gives 12 here, but 13 from toMoney
    // or roundToMoney.
    return new GsMoney(Math.floor(value * GsMoney.SCALE) / GsMoney.SCALE);
  }

  /** 単価を四捨五入で円金額に変換。 */
  public GsMoney roundToMoney() {
    // Math.round returns a long and the divisor is an int, so this is integer arithmetic; at scale
    // 1 it gives the nearest whole value, with halves rounded upward.
    return new GsMoney(Math.round(value * GsMoney.SCALE) / GsMoney.SCALE);
  }

  /** 単価を切り上げで円金額に変換。 */
  public GsMoney ceilToMoney() {
    return new GsMoney(Math.ceil(value * GsMoney.SCALE) / GsMoney.SCALE);
  }

  /** 単価に円金額を足す。 */
  public GsPrice addMoney(GsMoney v) {
    return add(v.value);
  }

  //////////////////////////////////////////////////////
  // 数量との計算
  public GsPrice multiplyBy(GsQuantity v) {
    // Goes through wrap, so 2.50 × 1.5 = 3.75 comes back as a rounded GsPrice.
    return multiply(v.value);
  }

  public GsPrice divideBy(GsQuantity v) {
    return new GsPrice(value / v.value);
  }

  /** 単価と別の単価の%を返す。 */
  public double percentOf(GsPrice that) {
    return value / that.value * 100.0;
  }

  /** mulDiv 単価に乗数を掛けて除数で割った値。 */
  public GsPrice mulDiv(GsPrice multiplier, GsPrice divisor) {
    return new GsPrice(value * multiplier.value / divisor.value);
  }

  /** mulDiv 単価に乗数の整数部を掛けて除数で割った値。 */
  public GsPrice mulDiv(Number multiplier, GsPrice divisor) {
    // intValue truncates the multiplier first: 10.00 with multiplier 2.9 and divisor 4.00 gives 10
    // × 2 / 4 = 5.00.
    return new GsPrice(value * multiplier.intValue() / divisor.value);
  }

  /** 単価に multiplier/divisor の比を掛ける */
  public GsPrice scaleRatio(int multiplier, int divisor) {
    return new GsPrice(value * (double) multiplier / (double) divisor);
  }

  /** mulDiv 単価に乗数を掛けて除数で割ったものを整数に切り捨てる。 */
  public GsPrice mulDivFloor(Number multiplier, Number divisor) {
    // The quotient is floored to a whole number before it becomes a price: 10.00 × 1 / 3 = 3.33…
    // gives 3.00.
    return new GsPrice((int) Math.floor(value * multiplier.doubleValue() / divisor.doubleValue()));
  }

  /** mulDiv 単価に乗数を掛けて除数で割ったものを整数に四捨五入する。 */
  public GsPrice mulDivRound(Number multiplier, Number divisor) {
    return new GsPrice((int) Math.round(value * multiplier.doubleValue() / divisor.doubleValue()));
  }

  /** テスト */
  public static void main(String[] args) {
    // The constructor already rounds 12.999999999999 to 13.00, so floorToMoney prints [13].
    GsPrice p = new GsPrice(12.999999999999);
    System.out.println("[" + p.floorToMoney() + "]");
  }

}
