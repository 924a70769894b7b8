/*
 * A transition chart placed inside a window, beside its figures rather than in a popup;
 * getChartControl gives the item to lay out.
 */
package com.cm55.gs.swt.chart;

import com.cm55.grid.Item;

public class SumChart extends TransitionChart {

  public Item getChartControl() {
    return getPanelItem();
  }
}
