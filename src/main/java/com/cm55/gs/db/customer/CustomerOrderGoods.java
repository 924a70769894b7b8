/*
 * Stores one line of a customer order: a goods item with its quantity and a chain of prices. The
 * chain runs from list price, through a per-item discount amount or rate, to the sales price and
 * then the real price after higher-level discounts, with gross profit and a tax flag alongside.
 * Each row points to its order and optionally to an order group, a bargain and a goods extra. Cost
 * price, discount amount and gross profit start at GsPrice.ZERO, while list, sales and real price
 * and quantity start null. The getters resolve the IDs through the session.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 受注取引商品。
 *
 * 商品と数量の組。
 */
@Table2(tableName = "gs_cust_order_goods", storeClass = CustomerOrderGoods.Store.class, abbr = "cog")
public class CustomerOrderGoods extends Record {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomerOrderGoods.class);

  @Column(refersTo = CustomerOrder.class, comment = "受注伝票")
  public Long cog_cust_order_id;

  @Column(refersTo = CustomerOrderGroup.class, optional = true, comment = "受注グループID。グループに属していない場合はnull")
  public Long cog_cust_order_group_id;

  /**
   * 商品そのもの
   */
  @Column(refersTo = Goods.class, comment = "取引商品")
  public Long cog_goods_id;

  /**
   * 商品原価(別)：設定されていないこともある（レジ入力など）
   */
  @Column(comment = "商品原価(別)：設定されていないこともある（レジ入力など）", type = Double.class)
  public GsPrice cog_cost_price = GsPrice.ZERO;

  /**
   * 商品定価(込)：メーカー希望価格ではなく、店としての標準的な販売価格
   */
  @Column(comment = "商品定価(込)：メーカー希望価格ではなく、店としての標準的な販売価格", type = Double.class)
  public GsPrice cog_list_price;

  /**
   * 単品値引額（込）：割引率とのいずれか。設定されていない場合もある
   */
  @Column(comment = "単品値引額(込)：割引率とのいずれか。設定されていない場合もある", type = Double.class)
  public GsPrice cog_discount_price = GsPrice.ZERO;

  /**
   * 単品割引率：値引額とのいずれか。設定されていない場合もある
   */
  @Column(comment = "単品割引率：値引額とのいずれか。設定されていない場合もある")
  public int cog_discount_rate;

  /**
   * 販売価格。定価＋値引・割引によって計算される。
   */
  @Column(comment = "販売価格(込)：定価から値引・割引を行った後の価格", type = Double.class)
  public GsPrice cog_sales_price;

  /**
   * 実態価格。表示価格からさらに上位の値引・割引を行った後の価格
   */
  @Column(comment = "実態価格(込)：表示価格から更に上位で値引・割引を行った後の価格", type = Double.class)
  public GsPrice cog_real_price;

  /**
   * 商品個数
   */
  @Column(comment = "商品個数", type = Double.class)
  public GsQuantity cog_quantity;

  /**
   * 表示順
   */
  @Column(comment = "ソート順序")
  public int cog_sort_order;

  /**
   * 関連するBargain。nullの場合もある。
   */
  @Column(refersTo = Bargain.class, comment = "特売設定適用", optional = true)
  public Long cog_bargain_id;

  /**
   * 単品粗利
   */
  @Column(comment = "単品粗利", type = Double.class)
  public GsPrice cog_gross_profit = GsPrice.ZERO;

  /**
   * 単品粗利率
   */
  @Column(comment = "単品粗利率")
  public float cog_gross_profit_rate;

  /**
   * When this is null, getGoodsName never looks up an extra and shows the goods name alone.
   */
  @Column(refersTo = GoodsExtra.class, optional = true, comment = "拡張名")
  public Long cog_goods_extra_id;

  /**
   * true means non-taxable, matching 1 in the column comment.
   */
  @Column(comment = "0:課税、1:非課税")
  public boolean cog_nontaxable;

  /**
   * Resolves cog_goods_id through the session's getById and casts the result; getGoodsName builds
   * on this lookup.
   */
  public Goods getGoods() {
    return (Goods) getSession().getById(cog_goods_id);
  }

  public GoodsExtra getGoodsExtra() {
    return (GoodsExtra) getSession().getById(cog_goods_extra_id);
  }

  /**
   * Passes the extra's goe_name only when concatExtraIfExists is true and an extra is linked.
   * Otherwise it passes null, so Goods.getDisplayName receives no extra name.
   */
  public String getGoodsName(boolean concatExtraIfExists) {
    return Goods.getDisplayName(getGoods(), concatExtraIfExists && cog_goods_extra_id != null ? getGoodsExtra().goe_name : null);
  }

  /**
   * Store
   */
  public static class Store extends com.cm55.gs.orm.Store<CustomerOrderGoods> {
    public Store(Session session, TableMapping table) {
      super(session, table);
    }
  }
}
