/*
 * Events sent by the goods sales charts: GoodsSelectEvent when the user picks one goods item
 * listed beside a chart.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.db.goods.Goods;

public class ChartEvents {

  /** チャート上の商品が選択された */
  public static class GoodsSelectEvent {
    public final Goods goods;
    public GoodsSelectEvent(Goods goods) {
      this.goods = goods;
    }
  }
}
