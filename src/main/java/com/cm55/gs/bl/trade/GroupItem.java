/*
 * Wraps one CustomerOrderGroup record as a group of goods items built from that record's goods
 * lines through the editor. A discount set on the group, as a percentage or as an amount, clears
 * the other kind and triggers refreshTotals. That method sums list and sales totals, turns the
 * discount into a ratio and writes each item's real price, then lets the base class fire events
 * and recompute the editor total.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerOrderGoods;
import com.cm55.gs.db.customer.CustomerOrderGroup;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * グループアイテム<br>
 * アイテムの集まりに対する処理を行う
 *
 */
public class GroupItem extends GroupBase {

  private static final Logger LOG = LoggerFactory.getLogger(GroupItem.class);

  private CustomerOrderGroup tradeGroup;

  /**
   * コンストラクタ
   */
  GroupItem(OrderEditor model, CustomerOrderGroup tradeGroup) {

    super(model);

    if (LOG.isTraceEnabled()) {
      LOG.trace("TradeGroupItem");
    }
    assert tradeGroup != null;
    this.tradeGroup = tradeGroup;

    // 商品情報を生成してadd
    for (CustomerOrderGoods goods : this.tradeGroup.getGoods()) {
      // Items keep the order in which the record returns its goods lines, each wrapped by the
      // editor together with its extra.
      addItem(model.wrapGoodsItem(goods, goods.getGoodsExtra()));
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("TradeGroupItem " + tradeGroup);
    }
  }

  public CustomerOrderGroup getTradeGroup() {
    return tradeGroup;
  }

  /**
   * 値引き（％）をした場合に呼び出されるメソッド
   *
   * @param value
   *          値引き（％）
   */
  @Override
  public boolean setDiscountRate(int value) {

    // 値引き（％）に値を設定し、値引き（円）をクリアする
    tradeGroup.cop_discount_rate = value;
    // Rate and amount exclude each other; zeroing one makes refreshTotals take the branch for the
    // other.
    tradeGroup.cop_discount_price = GsMoney.ZERO;
    refreshTotals();

    return true;
  }

  /**
   * 値引き（円）をした場合に呼び出されるメソッド
   *
   * @param value
   *          値引き（円）
   */
  @Override
  public boolean setDiscountPrice(GsMoney value) {

    // 値引き（％）をクリアし、値引き（円）に値を設定する
    tradeGroup.cop_discount_rate = 0;
    tradeGroup.cop_discount_price = value;
    refreshTotals();

    return true;
  }

  @Override
  public boolean deleteItem() {
    // Removes the whole group, with all its items, from the editor.
    model.removeItem(this);
    return true;
  }

  /**
   * 内容が変化した場合
   */
  @Override
  protected void refreshTotals() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("**** resetRealPrices ****");
    }
    // Totals restart from zero so repeated refreshes do not accumulate.
    tradeGroup.cop_list_total = GsPrice.ZERO;
    tradeGroup.cop_sales_total = GsMoney.ZERO;
    for (GoodsItem item : items) {
      // Each line's sales price times quantity is rounded up to money before being summed, so 33.3
      // times 3 gives 99.9 and adds 100.
      CustomerOrderGoods goods = item.tradeGoods;

      // リスト価格
      tradeGroup.cop_list_total = tradeGroup.cop_list_total.add(goods.cog_list_price.multiplyBy(goods.cog_quantity));

      // 販売価格
      tradeGroup.cop_sales_total = tradeGroup.cop_sales_total.add(goods.cog_sales_price.multiplyBy(goods.cog_quantity).ceilToMoney());
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("cop_list_total " + tradeGroup.cop_list_total + ", cop_sales_total " + tradeGroup.cop_sales_total);
    }

    // 売上に対して特定の割引がかかる
    GsPrice realDiscount;
    // A nonzero rate wins: sales total 10000 at rate 10 gives a discount of 1000; otherwise the
    // fixed amount is used.
    if (tradeGroup.cop_discount_rate != 0) {
      realDiscount = tradeGroup.cop_sales_total.toPrice().multiply(tradeGroup.cop_discount_rate).divide(100);
      if (LOG.isTraceEnabled()) {
        LOG.trace("cop_discount_rate:" + tradeGroup.cop_discount_rate + ", realDiscount:" + realDiscount);
      }
    } else {
      realDiscount = tradeGroup.cop_discount_price.toPrice();
      if (LOG.isTraceEnabled()) {
        LOG.trace("cop_discount_price:" + tradeGroup.cop_discount_price + ", realDiscount:" + realDiscount);
      }
    }
    // 割引率
    double realRate = tradeGroup.cop_sales_total.toDouble() == 0 ? 1
        : (tradeGroup.cop_sales_total.toDouble() - realDiscount.toDouble()) / tradeGroup.cop_sales_total.toDouble();

    if (LOG.isTraceEnabled()) {
      LOG.trace("realDiscount " + realDiscount + ", realRate " + realRate);
    }

    // 各商品の実売価格を計算する
    GsPrice tempTotal = GsPrice.ZERO;
    // Each real price is the sales price times the ratio of sales total minus discount to sales
    // total, floored to two decimals: total 10000 with discount 1000 gives 0.9, so 1200 becomes
    // 1080. Flooring per unit can leave the sum of real prices slightly below the discounted
    // total.
    for (GoodsItem item : items) {
      CustomerOrderGoods goods = item.tradeGoods;

      // real_price
      double value = Math.floor(goods.cog_sales_price.toDouble() * realRate * 100) / 100;

      goods.cog_real_price = new GsPrice(value);

      if (LOG.isTraceEnabled()) {
        LOG.trace("goods.cog_real_price " + goods.cog_real_price + ", cog_sales_price " + goods.cog_sales_price);
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("rated " + goods.cog_sales_price + "-->" + goods.cog_real_price);
      }

      tempTotal = tempTotal.add(goods.cog_real_price.multiplyBy(goods.cog_quantity));
    }

    // Runs last so the events and the editor total see the new real prices.
    super.refreshTotals();
  }

  @Override
  protected void deleteRecord(Transaction3 transactions) {
    super.deleteRecord(transactions);
    switch (tradeGroup.getEntityState()) {
    case NEWLY:
      // まだ永続化されていなかったものはどうしようもない
      return;
    case DELETED:
      assert false;
      break;
    default:
      break;
    }
    // Only a stored group record is deleted, and the reference is dropped afterwards.
    tradeGroup.delete(null);
    tradeGroup = null;
  }

  @Override
  protected void writeRecord(Transaction3 transactions, Trace trace, int groupOrder) {
  }
}
