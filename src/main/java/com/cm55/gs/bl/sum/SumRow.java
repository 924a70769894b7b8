/*
 * One row of a sales summary as the summary screens read it: a name, a cell per column and the
 * row total; SalesRow is the row.
 */
package com.cm55.gs.bl.sum;

/**
 * 集計行
 */
public interface SumRow {

  String getName();

  SumCell getCell(int index);

  SumCell getTotal();
}
