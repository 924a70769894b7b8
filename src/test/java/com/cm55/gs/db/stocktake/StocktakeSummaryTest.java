/*
 * The stocktake summary of counted rows: a goods counted at several locations of a depot, and
 * more than once at one location, carries the earliest time it was counted, per location, per
 * depot and over the whole stocktake.
 */
package com.cm55.gs.db.stocktake;

import static org.junit.Assert.*;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.ETimestamp;

import org.junit.Test;

public class StocktakeSummaryTest {

  private static StocktakeData row(int locNo, ETimestamp timestamp) {
    StocktakeData rec = new StocktakeData();
    rec.std_depot_no = 1;
    rec.std_loc_no = locNo;
    rec.std_goods_id = 10L;
    rec.std_quantity = new GsQuantity(1);
    rec.std_timestamp = timestamp;
    return rec;
  }

  @Test
  public void goodsCarryTheirEarliestCountTime() {
    ETimestamp earliest = new ETimestamp(2019, 12, 31, 8, 0, 0);
    StocktakeSummary summary = new StocktakeSummary(null, null, new StocktakeData[] {
        row(1, new ETimestamp(2020, 1, 2, 10, 0, 0)),
        row(2, new ETimestamp(2020, 1, 1, 9, 0, 0)),
        row(2, earliest) });

    assertEquals(earliest, summary.getLocSummary(1).getGoodsSummary(10L).getTimestamp());
    StocktakeSummary.DepotGoodsSummary goods = summary.getDepotGoods(1, 10L);
    assertEquals(earliest, goods.getTimestamp());
    assertTrue(new GsQuantity(3).hasSameSignificant(goods.getQuantity()));
    assertEquals(earliest, summary.getTimestamp());
  }
}
