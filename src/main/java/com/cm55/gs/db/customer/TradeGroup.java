/*
 * Maps one subtotal group within a customer trade. It holds the summed list and sales amounts of
 * its goods lines and a discount given either as a fixed amount or as a percentage.
 * getAfterDiscount works out the discounted subtotal from those fields. getMoneyDiscounted and
 * toString build on it. getGoods loads the group's trade-goods lines in their sort order.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

/**
 * 顧客取引小計明細
 *
 */
@Table2(label = "顧客取引小計グループ", tableName = "gs_cust_trade_group", entityType = TradeGroup.CustomerTradeGroupStore.class, sequence = "ctp")
public class TradeGroup extends Record {

  private static final Logger log = LoggerFactory.getLogger(TradeGroup.class);

  @Column(label = "顧客取引レコード", refClass = CustomerTrade.class)
  public Long ctp_cust_trade_id;

  /**
   * Starts at ZERO, as the totals do, so discount arithmetic on a new record never meets a null.
   */
  @Column(label = "この小計の値引き額", type = Integer.class)
  public GsMoney ctp_discount_price = GsMoney.ZERO;

  @Column(label = "この小計の割引率")
  public int ctp_discount_rate;

  @Column(label = "グループ内商品のctp_list_priceの合計：値引・割引の無い定価＊数量の和", type = Double.class)
  public GsPrice ctp_list_total = GsPrice.ZERO;

  @Column(label = "グループ内商品のctp_sales_priceの合計。明細行ごとに切り上げを行った整数値の和。この値に対して小計値引・割引を行った整数値が小計値", type = Double.class)
  public GsMoney ctp_sales_total = GsMoney.ZERO;

  @Column(label = "ソート順序")
  public int ctp_sort_order;

  @Override
  public String toString() {
    // Calls the discount methods, so printing may also write a trace log line.
    return "" //
        + "ctp_cust_trade_id:" + ctp_cust_trade_id
        + ", ctp_discount_price:" + ctp_discount_price
        + ", ctp_discount_rate:" + ctp_discount_rate
        + ", ctp_list_total:" + ctp_list_total
        + ", ctp_sales_total:" + ctp_sales_total
        + ", ctp_sort_order:" + ctp_sort_order
        + ", afterDiscount:" + getAfterDiscount()
        + ", moneyDiscounted:" + getMoneyDiscounted();
  }

  /**
   * この小計における割引後の金額を取得する。
   */
  public GsMoney getAfterDiscount() {
    // 値引き額があればそれを適用
    if (ctp_discount_price.isNonZero()) return ctp_sales_total.subtract(ctp_discount_price);
    // 割引率があればそれを適用
    if (ctp_discount_rate > 0) {
      // Applies the percentage to the sales total. Example: total 1000 at rate 15 gives 1000 × 85
      // / 100 = 850.
      double value = ctp_sales_total.toDouble() * (100 - ctp_discount_rate) / 100;
      GsMoney money;
      // A negative result is converted from its magnitude and then negated. Example: -850 becomes
      // GsMoney(850).negate(), so the GsMoney conversion only ever sees a non-negative value.
      if (value < 0) {
        money = new GsMoney(-value);
        money = money.negate();
      } else {
        money = new GsMoney(value);
      }
      if (log.isTraceEnabled()) log.trace("getAfterDiscount rate:" + ctp_discount_rate + "..." + money);
      return money;
    }
    // 小計
    return ctp_sales_total;
  }

  /**
   * 割引による値引きとなった金額を返す
   */
  public GsMoney getMoneyDiscounted() {
    // Example: a sales total of 1000 with a discount amount of 150 gives after-discount 850, and
    // this returns 150. With no discount it returns zero.
    return ctp_sales_total.subtract(getAfterDiscount());
  }

  public String getDiscountText() {
    // The rate is checked before the amount here, giving for example "15%". The amount is shown
    // only when positive. With neither, the text is empty.
    if (ctp_discount_rate > 0) return ctp_discount_rate + "%";
    if (ctp_discount_price.isPositive()) return ctp_discount_price.toString();
    return "";
  }

  public CustomerTradeGoods[] getGoods() {
    CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = (CustomerTradeGoods.CustomerTradeGoodsStore) getSession().getRelated(CustomerTradeGoods.class);
    // The null progress argument is passed unchanged to findBySql. The order by keeps lines in
    // ctg_sort_order.
    CustomerTradeGoods[] recs = goodsStore.getRecordsBySql((ProgressInfo) null, //
        "select f_id from gs_cust_trade_goods  where ctg_cust_trade_group_id=" + f_id + " order by ctg_sort_order");
    if (log.isTraceEnabled()) {
      log.trace("getGoods");
      // Runs only at trace level. Each record is resolved to its goods master to log its full
      // name.
      for (CustomerTradeGoods rec : recs) {
        log.trace(rec.getGoods().getFullName() + ", " + rec.ctg_sort_order);
      }
    }
    return recs;
  }

  public void setRealPrices(boolean considerCosts) {
    if (log.isTraceEnabled()) log.trace("setRealPrices " + considerCosts);
  }

  /**
   * Adds nothing to Store beyond its constructor.
   */
  public static class CustomerTradeGroupStore extends Store<TradeGroup> {

    public CustomerTradeGroupStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

  }
}
