/*
 * Holds one subtotal group of a customer order: the list-price and sales-price totals of its
 * goods, plus a group discount given either as an amount or as a percentage. getGoods fetches the
 * group's goods lines, and discountedTotal applies the discount to the sales total. A nonzero
 * discount amount takes precedence over the rate. With a sales total of 1000, an amount of 50
 * gives 950. With no amount and a rate of 10, the result is 1000 × 90 / 100 = 900. With neither
 * set, the sales total is returned unchanged.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 顧客注文の小計グループ。グループ内の商品の合計と小計値引・割引を保持する。
 */
@Table2(name="gs_cust_order_group",prefix="cop", store=CustomerOrderGroup.CustomerOrderGroupStore.class)
public class CustomerOrderGroup extends Record {
  private static final Logger LOG = LoggerFactory.getLogger(CustomerOrderGroup.class);

  /** 顧客取引レコード */
  @Column(desc="顧客取引レコード",ref=CustomerOrder.class)
  public Long cop_cust_order_id;

  /**ソート順序 */
  @Column(desc="ソート順序")
  public int cop_sort_order;

  /** この小計の値引き額 */
  @Column(desc="この小計の値引き額",type=Integer.class)
  public GsMoney cop_discount_price = GsMoney.ZERO;

  /**
  この小計の割引率（パーセント）
   */
  @Column(desc="この小計の割引率")
  public int cop_discount_rate;

  /** グループ内商品のcop_list_priceの合計：値引・割引の無い定価＊数量の和 */
  @Column(desc="グループ内商品のcop_list_priceの合計：値引・割引の無い定価＊数量の和",type=Double.class)
  public GsPrice  cop_list_total = GsPrice.ZERO;

  /** グループ内商品のcop_sales_priceの合計。明細行ごとに切り上げを行った整数値の和。
   * この値に対して小計値引・割引を行った整数値が小計値 */
  @Column(desc="グループ内商品のcop_sales_priceの合計。明細行ごとに切り上げを行った整数値の和。"
      + "この値に対して小計値引・割引を行った整数値が小計値",type=Double.class)
  public GsMoney  cop_sales_total = GsMoney.ZERO;

  public CustomerOrderGoods[] getGoods() {
    CustomerOrderGoods.Store goodsStore = (CustomerOrderGoods.Store)getSession().getStore(CustomerOrderGoods.class);
    // Selects goods by this group's f_id and sorts them by cog_sort_order, so the array follows
    // the display order of the order lines.
    return goodsStore.getWhere(null,
        "cog_cust_order_group_id="+f_id+" order by cog_sort_order");
  }


  /**
   * 割引後の合計金額を取得する。
   */
  public GsMoney discountedTotal() {
    // 割引金額の設定がされている場合
    if (cop_discount_price.isNonZero()) {
      // 割引後の金額
      return cop_sales_total.subtract(cop_discount_price);
    }
    // 割引率の設定がされている場合は
    if (cop_discount_rate > 0) {
      // 割引後の金額
      return new GsMoney(cop_sales_total.toDouble() * (100 - cop_discount_rate)/100.0);
    }
    // さもなければ、そのまま
    return cop_sales_total;
  }

  public static class CustomerOrderGroupStore extends Store<CustomerOrderGroup> {
    public CustomerOrderGroupStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

  }



}
