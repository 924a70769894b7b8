/*
 * A day's snapshot of the stock of every goods, stored in gs_goods_inv_log as one row per day:
 * gil_date and gil_data, the serialized DayData that maps goods ids to their quantity and summed
 * prices. InventoryHistoryBuilder reads the days in order and turns them into GoodsInvRecord spans.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 日ごとの商品在庫記録
 */
@Table2(tableName = "gs_goods_inv_log", entityType = GoodsInvLog.GoodsInvLogStore.class, sequence = "gil")
public class GoodsInvLog extends Record {

  @Column(comment = "日付", indexed = true)
  public EDate gil_date;

  @Column(comment = "その日の在庫データ(DayData)", lob = true)
  public byte[] gil_data;

  /** 一商品の在庫 */
  public static class GoodsInv implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long goodsId;
    public GsQuantity quantity = GsQuantity.ZERO;
    public GsPrice bodyPrice = GsPrice.ZERO;
    public GsPrice taxPrice = GsPrice.ZERO;
    public GsPrice carfare = GsPrice.ZERO;

    public GoodsInv(Long goodsId) {
      this.goodsId = goodsId;
    }
  }

  /** 一日分の在庫。商品ID→在庫 */
  public static class DayData implements Serializable {
    private static final long serialVersionUID = 1L;
    public Map<Long, GoodsInv> goodsMap = new HashMap<>();
  }

  public static class GoodsInvLogStore extends Store<GoodsInvLog> {
    public GoodsInvLogStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
