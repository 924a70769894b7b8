/*
 * Holds running totals per SummaryItem, each item owning a double array indexed by position; the
 * plain add and getValue calls use index 0. Arrays grow on demand, another instance can be merged
 * in, and GROSS_MARGIN is derived on read from gross profit and cost rather than taken from its
 * stored total.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.sum.SumCell;
import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

import java.util.HashMap;
import java.util.Map;

/**
 * 各要素に対する合計額保持する。
 */
public final class ElementSums implements Cloneable, SumCell {

  /** 要素のData配列を保持する。 */
  private Map<SummaryItem, double[]> values = new HashMap<>();

  /**
   * 要素に対応する配列を返す。インデックスが収まらない場合は拡張する。
   * @param element 要素
   * @param index インデックス
   * @return 該当する配列
   */
  private double[] arrayFor(SummaryItem element, int index) {
    // Creates the array, or widens it to index + 1 elements while copying the old values; new
    // slots start at 0.
    double[] array = values.get(element);
    if (array == null) {
      values.put(element, array = new double[index + 1]);
    } else {
      if (array.length <= index) {
        double[] widened = new double[index + 1];
        System.arraycopy(array, 0, widened, 0, array.length);
        array = widened;
        values.put(element, array);
      }
    }
    return array;
  }

  public void add(SummaryItem element, Object value) {
    addAt(element, 0, value);
  }

  /**
   * Accepts a GsPrice, Number or GsQuantity, converted to double; any other type throws
   * UnsupportedOperationException.
   */
  public void addAt(SummaryItem element, int index, Object value) {
    double[] array = arrayFor(element, index);
    if (value instanceof GsPrice) {
      array[index] += ((GsPrice)value).toDouble();
    }
    else if (value instanceof Number) {
      array[index] += ((Number)value).doubleValue();
    }
    else if (value instanceof GsQuantity) {
      array[index] += ((GsQuantity)value).toDouble();
    }
    else throw new UnsupportedOperationException();


  }

  // 別のElementSums値をマージする。
  protected void merge(ElementSums data) {
    for (Map.Entry<SummaryItem, double[]> ent: data.values.entrySet()) {
      SummaryItem element = ent.getKey();
      double[] dataArray = ent.getValue();
      // Widens this array to the other's length first, so every index can be added element by
      // element.
      double[] thisArray = arrayFor(element, dataArray.length - 1);
      for (int i = 0; i < dataArray.length; i++) {
        thisArray[i] += dataArray[i];
      }
    }
  }

  /**
   * 要素の現在値を整形された上で文字列で取得する。
   * @param element 要素
   * @return 要素の現在値
   */
  public String formatElement(SummaryItem element) {
    return formatElementAt(element, 0);
  }

  /**
   * 要素の現在値を、指定インデックスで、整形された上で文字列で取得する。
   * @param element 要素
   * @param index インデックス
   * @return 要素の現在値
   */
  public String formatElementAt(SummaryItem element, int index) {
    return element.format(getValueAt(element, index));
  }

  @Override
  public String getText(SumElement element) {
    return formatElement((SummaryItem)element);
  }

  public double getValue(SummaryItem element) {
    return getValueAt(element, 0);
  }

  public double getValueAt(SummaryItem element, int index) {
    // 計算値の場合
    if (element == SummaryItem.GROSS_MARGIN) {
      double arari = getValueAt(SummaryItem.GROSS_PROFIT, index);
      double shiire = getValueAt(SummaryItem.COST_EXCL_TAX, index);
      // Returns 0 whenever cost or sales (profit plus cost) is zero, even when profit is not;
      // otherwise profit 300 and cost 700 give 30.0.
      if (shiire == 0 || arari + shiire == 0) return 0;
        return Math.round(
          10000d * arari / (arari + shiire)) / 100.0;
    }

    // 通常の合計値の場合
    double[] array = values.get(element);
    // Items never added, and indexes past the end of the array, read as 0.
    if (array == null || index >= array.length) return 0;
    return array[index];
  }

  public String toString() {
    return "";
  }

  /**
   * Copies each array, so the clone's totals change independently of this instance.
   */
  public Object clone() {
    ElementSums sums = new ElementSums();
    for (Map.Entry<SummaryItem, double[]> ent: values.entrySet()) {
      SummaryItem element = ent.getKey();
      double[] array = ent.getValue();
      double[] copy = new double[array.length];
      System.arraycopy(array, 0, copy, 0, array.length);
      sums.values.put(element, copy);
    }
    return sums;
  }
}
