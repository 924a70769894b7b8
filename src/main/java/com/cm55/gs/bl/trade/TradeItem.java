/*
 * Common base for goods items and groups, holding the owning editor, through which the session is
 * reached, and a dirty flag that only its own setter and getter touch here. The discount setters
 * return false by default, meaning the item takes no such discount; GoodsItem and GroupItem
 * override them.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 取引アイテムの基底となるもの
 */
public abstract class TradeItem {

  private static final Logger LOG = LoggerFactory.getLogger(TradeItem.class);

  protected OrderEditor model;
  protected boolean dirty;

  TradeItem(OrderEditor model) {
    this.model = model;
  }

  protected Session getSession() {
    return model.getSession();
  }

  public void setDirty(boolean value) {
    dirty = value;
  }

  public boolean isDirty() {
    return dirty;
  }

  public boolean setDiscountRate(int value) {
    return false;
  }

  public boolean setDiscountPrice(GsMoney price) {
    return false;
  }

  /**
   * アイテムを削除する
   *
   * @return 削除したかどうか
   */
  public abstract boolean deleteItem();

  /**
   * Subclasses call this first and then delete their own record.
   */
  protected void deleteRecord(Transaction3 transactions) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("**** deleteRecord " + getClass().getSimpleName());
    }
  }

  protected abstract void writeRecord(Transaction3 transactions, Trace trace, int groupOrder);

  protected void rejectStates(CustomerTrade.TradeState... states) {
    // 指定ステートなのでエラーとする
    throw new IllegalStateException();
  }
}
