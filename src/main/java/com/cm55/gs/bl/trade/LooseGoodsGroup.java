/*
 * Holds goods items that belong to no named group. GroupBase.removeItem keeps it even when empty,
 * and its empty refreshTotals means item changes fire no events from here. Writing delegates to
 * GroupBase, which writes items in list order, and deleteItem returns false because the container
 * is never deleted as an item.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * グループを持たない商品アイテムの入れ物。<br>
 * 空になっても削除されない。<br>
 */
class LooseGoodsGroup extends GroupBase {

  private static final Logger LOG = LoggerFactory.getLogger(GroupBase.class);

  /**
   * コンストラクタ
   */
  LooseGoodsGroup(OrderEditor model) {
    super(model);
  }

  /**
   * 何もしない
   */
  @Override
  protected void refreshTotals() {
  }

  @Override
  protected void deleteRecord(Transaction3 transactions) {
    super.deleteRecord(transactions);
  }

  @Override
  protected void writeRecord(Transaction3 transactions, Trace trace, int groupOrder) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("NoGroupItem.writeRecord " + groupOrder);
    }
    super.writeRecord(transactions, trace, groupOrder);
  }

  @Override
  public boolean deleteItem() {
    assert false;
    return false;
  }
}
