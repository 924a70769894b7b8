/*
 * Receives each price slot row queried by PriceStateStore.createFor and records it in the
 * SlotCollector for its goods, creating the collector on that goods's first row.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.util.EDate;

import java.util.Map;

/**
 * 価格スロットの行ハンドラ.
 *
 */
class SlotRowHandler implements QueryResult.RowCallback {

  SlotRowHandler(PriceState.PriceStateStore store, Map<Long, PriceState.PriceStateStore.SlotCollector> m,
      EDate today, PriceClass.AList classList) {
    this.store = store;
    this.slotMap = m;
    this.today = today;
    this.classList = classList;
  }

  final PriceState.PriceStateStore store;
  private final Map<Long, PriceState.PriceStateStore.SlotCollector> slotMap;
  private final EDate today;
  private final PriceClass.AList classList;

  @Override
  public void onRow(QueryResult r) {
    // Column positions follow the select list in createFor: goods, class, valid date, price, slot
    // ID.
    Long goodsId = (Long)r.getObject(0);
    int classId = r.getInt(1);
    EDate validDate = r.getDate(2);
    GsPrice price = new GsPrice(r.getDouble(3));
    Long slotId = (Long)r.getObject(4);

    PriceState.PriceStateStore.SlotCollector slot = slotMap.get(goodsId);
    if (slot == null) {
      slot = store.new SlotCollector(goodsId);
      slotMap.put(goodsId, slot);
    }

    // 将来有効になるスロットは、その前日を有効期限とする
    if (today.compareTo(validDate) < 0) {
      // A slot that takes effect later only shortens the state's life and its price is not used.
      // For example, with today the 10th and a slot valid from the 15th, the expiry becomes the
      // 14th.
      slot.mergeValidDate(validDate.plusDays(-1));
      return;
    }

    PriceClass priceClass = classList.findById(classId);
    // Later rows overwrite earlier ones, so the date ordering of the query decides which slot
    // wins.
    switch(priceClass.getPredef()) {
      case Selling:
        slot.sellingSlotId = slotId;
        break;
      case StdPurchase:
        slot.purchasePrice = price;
        break;
      case Carfare:
        slot.carfare = price;
        break;
      default:
        assert(false);
    }
  }
}
