/*
 * Integer range built on GenericSpan, with its bounds stored as long values. Long.MIN_VALUE and
 * Long.MAX_VALUE mark an open start or end, and the stored end sits one past the last value
 * included. translate turns the stored longs back into Integer bounds. contains, describeWithUnit
 * and toSqlRange read those bounds through getStart and getEnd and treat null as unbounded.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.PriceFormat;
import com.cm55.util.Persistent;

/**
 * 整数値によるSpan
 *
 */
@Persistent
public class IntSpan extends GenericSpan<Integer, Long> {

  private static final long serialVersionUID = 1L;

  /** デフォルトコンストラクタ */
  public IntSpan() {
    super(Long.MIN_VALUE, Long.MAX_VALUE);
  }

  /** 開始、終了値を指定 */
  public IntSpan(Integer start, Integer end) {
    // The end is stored exclusively: IntSpan(5, 10) stores 5 and 11, and translate subtracts 1 to
    // give back 10.
    super(
      (start == null) ? Long.MIN_VALUE : start,
      (end == null) ? Long.MAX_VALUE : end+1);
  }

  @Override
  protected void translate() {
    // Marker values are skipped, so an open side never has startTime or endTime assigned here.
    if (startValue != Long.MIN_VALUE) startTime = startValue.intValue();
    if (endValue != Long.MAX_VALUE) endTime = endValue.intValue()-1;
  }

  /** 値を含むかチェック */
  public boolean contains(int value) {
    // Both bounds are inclusive, which matches the between form of toSqlRange.
    if (getStart() != null && value < getStart()) return false;
    if (getEnd() != null && getEnd() < value) return false;
    return true;
  }

  /**
   * 単位つきの説明書き
   * @param unit 単位
   * @return 説明書き
   */
  public String describeWithUnit(String unit) {
    Integer low = getStart();
    Integer high = getEnd();
    if (low == null && high == null) {
      return "指定無し";
    }
    if (low != null && high != null) {
      return PriceFormat.toString(low) + unit + " ～ " + PriceFormat.toString(high) + unit;
    } else if (low != null) {
      return PriceFormat.toString(low) + unit + "以上";
    } else {
      return PriceFormat.toString(high) + unit + "以下";
    }
  }

  /**
   * SQLの範囲条件部分を返す。内容は以下の形式
   * <li>両方あり: between start and end
   * <li>startのみ: >= start
   * <li>endのみ: <= end
   */
  public String toSqlRange() {
    Integer start = getStart(), end = getEnd();
    // With assertions disabled and neither bound set, no branch matches and the method returns
    // null.
    assert (start!=null || end!=null);

    if (start != null && end != null) {
      return new StringBuilder(" between ").append(start).append(" and ").append(end).toString();
    } else if (start != null) {
      return new StringBuilder(" >= ").append(start).append(" ").toString();
    } else if (end != null) {
      return new StringBuilder(" <= ").append(end).append(" ").toString();
    } else {
      assert(false);
    }
    return null;

  }
}
