/*
 * The stocktake history of one goods item: its valid stocktake data, oldest first, for the
 * stocktake history panel. The ids are read once; each row fetches its record from the session.
 */
package com.cm55.gs.bl.history;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.orm.Session;

/**
 * 商品の棚卸履歴
 */
public class StocktakeHistoryList {

  private final Session session;
  private final Long[] ids;

  public StocktakeHistoryList(Goods goods) {
    session = goods.getSession();
    ids = session.queryArray(Long.class,
      "select f_id from gs_stocktake_data where std_goods_id=? and std_valid=1 order by std_timestamp, f_id",
      goods.f_id);
  }

  public int size() {
    return ids.length;
  }

  public Row get(int row) {
    return new Row((StocktakeData)session.getById(ids[row]));
  }

  /** 棚卸データ一件 */
  public static class Row {
    public final StocktakeData data;

    private Row(StocktakeData data) {
      this.data = data;
    }
  }
}
