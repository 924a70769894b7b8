/*
 * Lists the drawing styles a RangeChart entry can request: pie, bar or line.
 */
package com.cm55.gs.bl.chart;

/**
 * チャートの種類。
 */
public enum ChartKind {

  PIE, BAR, LINE
  
}
