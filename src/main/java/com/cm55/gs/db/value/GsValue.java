/*
 * Base for fixed-point values backed by a double: the constructor rounds input to steps of
 * 1/getScale() and keeps both the scaled long and the rounded Double. Sign tests, compareTo and
 * equals use the scaled long; arithmetic runs on the double and goes through the subclass's wrap,
 * so each result is rounded again. Formatting uses getFractionDigits with DecimalFormat and shows
 * the decimal point as a fullwidth dot.
 */
package com.cm55.gs.db.value;

import com.cm55.gs.orm.NumberWrapper;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * GSにおける値のベースとなる抽象クラス。
 *
 */
@Persistent
abstract public class GsValue<T extends GsValue<T>> implements NumberWrapper,  Serializable, Comparable<T> {
  
  private static final long serialVersionUID = 1L;

  private final static Logger log = LoggerFactory.getLogger(GsValue.class);
  
  /**
   * Always significant divided by getScale(), so it carries only the kept decimals.
   */
  protected final Double value;
  
  /**
   * Input times getScale(), rounded: with scale 100, 7.125 becomes 713 and value becomes 7.13.
   */
  protected final long significant;

  private static final char FULLWIDTH_DOT = '．';
  
  protected GsValue(Number v) {
    // getScale is called while the object is still being built, so it must return a constant and
    // not read subclass fields; a null v throws here.
    significant = Math.round(v.doubleValue() * getScale());
    value = significant / (double)getScale();
  }
  
  /** 小数点以下の桁数。0の場合は小数点以下なし。 */
  abstract protected int getFractionDigits();
  
  /** 有効部分を求めるための倍率。 */
  abstract protected int getScale();
  
  abstract public T wrap(Number v);
  
  //////////////////////////////////////////////////////
  //
  @Override
  public int hashCode() {
    // equals compares significant within one class, and equal significant gives the same value, so
    // equal objects hash alike.
    return value.hashCode();
  }
  
  //////////////////////////////////////////////////////
  // 比較系

  /** 有効数字が小数点以下を持つ */
  public boolean hasFraction() {
    // With scale 100, 2.50 has significant 250, and 250 % 100 = 50, so this returns true.
    if (significant % getScale() != 0) return true;
    return false;
  }

  /** 比較 */
  @Override
  public int compareTo(T that) {
    // signum of the long difference gives only -1, 0 or 1.
    return (int) Math.signum(this.significant - that.significant);
  }

  /** >0 */
  public boolean isPositive() {
    if (significant > 0) return true;
    return false;
  }

  /** <0 */
  public boolean isNegative() {
    if (significant < 0) return true;
    return false;
  }

  /** ==0 */
  public boolean isZero() {
    if (significant == 0) return true;
    return false;
  }

  /** !=0 */
  public boolean isNonZero() {
    if (significant != 0) return true;
    return false;
  }

  /** <=0 */
  public boolean isNotPositive() {
    if (significant <= 0) return true;
    return false;
  }

  /** >=0 */
  public boolean isNotNegative() {
    if (significant >= 0) return true;
    return false;
  }

  /** == */
  @Override
  public boolean equals(Object that) {
    // Only the same concrete class can be equal: a GsPrice and a GsQuantity that both hold 1
    // differ.
    if (that != null && getClass() == that.getClass()) {
      GsValue<?> v = (GsValue<?>)that;
      if (log.isTraceEnabled()) log.trace("equals " + significant + ", " + v.significant);
      if (this.significant == v.significant) return true;
    }
    return false;
  }

  /** 有効部分が等しい。 */
  public boolean hasSameSignificant(T that) {
    if (this.significant == that.significant) return true;
    return false;
  }
  //////////////////////////////////////////////////////
  // Min, Max

  public T min(T that) {
    // On a tie, min and max return the argument, not this.
    if (this.value < that.value) return (T) this;
    return that;
  }

  public T max(T that) {
    if (this.value > that.value) return (T) this;
    return that;
  }
  
  public T clamp(T min, T max) {
    // First raises the value to at least min, then caps it at max; if min exceeds max, the result
    // is max.
    return max(min).min(max);
  }
  
  //////////////////////////////////////////////////////
  // 加減乗除

  /** 足し算。 */
  public T add(T that) {
    // Results go through wrap so they are rounded to the subclass scale, e.g. 0.10 + 0.20 in
    // GsPrice gives exactly 0.30.
    return wrap(value.doubleValue() + that.value.doubleValue());
  }

  /** 足し算。 */
  public T add(Number value) {
    return wrap(this.value.doubleValue() + value.doubleValue());
  }

  /** 引き算。 */
  public T subtract(T that) {
    T r =  wrap(value.doubleValue() - that.value.doubleValue());
    if (log.isTraceEnabled()) log.trace(value + " - " + that.value + " = " + r);
    return r;
  }

  /** 引き算。 */
  public T subtract(Number that) {
    return wrap(value.doubleValue() - that.doubleValue());
  }

  /** 掛け算。 */
  public T multiply(Number v) {
    return wrap(value.doubleValue() * v.doubleValue());
  }

  /** 割り算。 */
  public T divide(Number v) {
    return wrap(value.doubleValue() / v.doubleValue());
  }

  /** 符号の反転 */
  public T negate() {
    return wrap(-value.doubleValue());
  }

  /** negateがtrueの場合のみ符号を反転 */
  public T negateIf(boolean negate) {
    // The cast to T assumes each subclass declares itself as its own T, as GsMoney, GsPrice and
    // GsQuantity do.
    if (!negate) return (T) this;
    return negate();
  }

  /** 絶対値 */
  public T abs() {
    return wrap(Math.abs(value));
  }

  /** 端数処理切り上げ */
  public T roundUp() {
    // Scales value to whole units, takes the ceiling and scales back; it works on the already
    // rounded value, not on the original input.
    return wrap(Math.ceil(value * getScale()) / getScale());
  }

  /** 端数処理切り下げ */
  public T roundDown() {
    return wrap(Math.floor(value * getScale()) / getScale());
  }

  /** 端数処理四捨五入 */
  public T roundHalfUp() {
    // Math.round rounds halves toward positive infinity, so -0.5 units become 0 rather than -1.
    return wrap(Math.round(value * getScale()) / (double)getScale());
  }
  

  //////////////////////////////////////////////////////
  // 型変換
  
  /** Floatに変換 */
  public Float toFloat() {
    return value.floatValue();
  }

  /** longに変換 */
  public Long toLong() {
    // Nearest whole number, with halves upward: 2.5 gives 3 and -2.5 gives -2.
    return Math.round(value);
  }

  /** intに変換 */
  public Integer toInteger() {
    return (int)Math.round(value);
  }
  
  /** doubleに変換 */
  public Double toDouble() {
    return value;
  }  

  //////////////////////////////////////////////////////
  // String変換
  
  /** 小数点以下の桁数情報を使用して値を文字列フォーマット。 */
  private String formatValue(boolean all) {
    return format(value, getFractionDigits(), all);
  }
  
  /** 小数点以下の桁数の情報を使用して値を文字列フォーマット。allがtrueなら小数部を0埋めする */
  static public String format(double value, int fractionDigits, boolean all) {

    String fracTag = "";
    if (fractionDigits > 0) {
      if (all)
        fracTag = ".00000000000000000000".substring(0, fractionDigits + 1);
      else
        fracTag = ".####################".substring(0, fractionDigits + 1);
    }
    // The pattern has no required integer digit, so a zero integer part is left out: 0.5 with two
    // digits gives ".5".
    DecimalFormat f = new DecimalFormat("###,###" + fracTag);
    String res = f.format(value);
    if (res.charAt(0) == '.') {
      // 「.」で始まっている。先頭に0をつける
      res = "0" + res;      
    }
    return res;
  }

  /** 有効桁数と小数点位置を考慮し、適切なフォーマットを返す */
  @Override
  public String toString() {
    return toString(false);
  }
  
  /** 有効桁数と小数点位置を考慮したフォーマット。maximumがtrueなら小数部を0埋めする */
  public String toString(boolean maximum) {
    String res = formatValue(maximum);
    // Each '.' becomes a fullwidth dot: a GsPrice of 1234.5 prints as 1,234．5.
    return res.replace('.', FULLWIDTH_DOT);
  } 

  /** 先頭のマイナス符号を指定された文字に置換する */
  public String toString(char minusSign) {
    String str = toString();
    if (str.length() > 0 && str.charAt(0) == '-') {
      // With '△' as the sign, -1,200 prints as △1,200.
      str = minusSign + str.substring(1);
    }
    return str;
  }

  /** 非ゼロの場合のみ値を表示 */
  public String formatNonZero() {
    return formatNonZero(false);
  }
  
  /** 非ゼロの場合のみ値を表示。max=trueの場合は小数部を0埋めする */
  public String formatNonZero(boolean max) {
    String frm = toString(max);
    // Output made only of '0' and fullwidth dots counts as zero and gives ""; with max true, zero
    // would print 0．00 and is hidden too.
    for (char ch : frm.toCharArray()) {
      if (ch != '0' && ch != FULLWIDTH_DOT)
        return frm;
    }
    return "";
  }

  /** 桁区切りのカンマを除いた文字列 */
  public String toUnformattedString() {
    // Keeps the ASCII dot, unlike toString, and removes the grouping commas: 1234.5 gives
    // "1234.5".
    String v = formatValue(false);
    return v.replaceAll(",", "");
  }
  
  /** 値をNumberとして返す */
  public Number getNumber() {
    return new Double(value);
  }

  public static void main(String args[]) {
    // main only shows that intValue truncates, printing 1 for both 1.234 and 1.632.
    Double x = 1.234;
    Double y = 1.632;
    System.out.println(x.intValue() + "");
    System.out.println(y.intValue() + "");
  }


}
