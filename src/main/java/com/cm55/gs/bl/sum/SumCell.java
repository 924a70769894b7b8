/*
 * One cell of a sales summary, the sums of its elements for one column, as the summary screens
 * read it; ElementSums is the cell.
 */
package com.cm55.gs.bl.sum;

/**
 * 集計セル
 */
public interface SumCell {

  /** 要素の値を表示用に整形する */
  String getText(SumElement element);
}
