/*
 * Base for item containers: keeps an ordered list of goods items and the back-link from each item
 * to its group. Insertion requires the item to be ungrouped and sets the link, while removeAll
 * clears the links and hands back the old items. Changes end in refreshTotals, which fires a
 * change event for each item and for the group, then has the editor recompute its total.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

/**
 * グループアイテム<br>
 * アイテムの集まりに対する処理を行う
 *
 */
abstract class GroupBase extends TradeItem {

  private static final Logger LOG = LoggerFactory.getLogger(GroupBase.class);
  protected ArrayList<GoodsItem> items;

  protected GroupBase(OrderEditor model) {
    super(model);
    items = new ArrayList<GoodsItem>();
  }

  protected int size() {
    return items.size();
  }

  protected void addItem(GoodsItem goodsItem) {
    insertItem(items.size(), goodsItem);
  }

  protected void insertItem(int index, GoodsItem goodsItem) {
    // An item belongs to at most one group, so it must be taken out with removeAll before joining
    // another.
    assert goodsItem.group == null;
    goodsItem.group = this;
    items.add(index, goodsItem);
  }

  protected void addItems(GoodsItem[] goodsItems) {

    for (GoodsItem item : goodsItems) {
      assert item.group == null;
      item.group = this;
      items.add(item);
    }
  }

  protected GoodsItem[] removeAll() {
    // The returned array is in list order, and the group is empty afterwards.
    GoodsItem[] result = items.toArray(new GoodsItem[0]);

    for (GoodsItem item : result) {
      assert item.group == this;
      item.group = null;
    }
    items = new ArrayList<GoodsItem>();
    return result;
  }

  protected void refreshTotals() {
    for (GoodsItem item : items) {
      model.fireItemChanged(item);
    }
    model.fireItemChanged(this);
    model.recalculateTotal();
  }

  protected final void onItemChanged(GoodsItem item) {
    refreshTotals();
  }

  protected void removeItem(GoodsItem item) {
    boolean removed = items.remove(item);
    assert removed;

    model.removeItem(item);

    // グループ・アイテムについては、個数が０の場合は自分を削除する
    if (!(this instanceof LooseGoodsGroup) && items.size() == 0) {
      model.removeItem(this);
    } else {
      refreshTotals();
    }
  }

  @Override
  protected void writeRecord(Transaction3 transactions, Trace trace, int groupOrder) {
    // Items are numbered from 0 in list order; the groupOrder argument is not passed on.
    int sortOrder = 0;
    for (GoodsItem item : items) {
      item.writeRecord(transactions, trace, sortOrder++);
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(getClass().getSimpleName() + ", #goods:" + items.size() + "\n");
    for (GoodsItem item : items) {
      buf.append(item.toString() + "\n");
    }
    return buf.toString();
  }
}
