/*
 * Wraps one CustomerOrderGoods order line, with an optional GoodsExtra that carries an extra name,
 * as an item of an OrderEditor. One constructor builds a new line from a goods, taking prices from
 * the caller or from the price slots valid on the editor's date; the other wraps an existing line.
 * The group field is set and cleared only by GroupBase, and setQuantity and deleteItem both go
 * through it, so the item must be in a group before they are called.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerOrderGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品アイテム
 *
 */
public class GoodsItem extends TradeItem {

  private static final Logger LOG = LoggerFactory.getLogger(GoodsItem.class);
  protected GroupBase group;
  protected CustomerOrderGoods tradeGoods;
  protected GoodsExtra goodsExtra;

  /**
   * 商品を指定しての商品アイテムコンストラクタ
   */
  GoodsItem(OrderEditor model, Goods goods, GsPrice salesPrice, GsPrice purchasePrice, GsQuantity quantity, String extraName) {
    super(model);
    // A given sales price must be positive; null means the selling price from the price slots is
    // used instead.
    assert salesPrice == null || salesPrice.isPositive();

    // 変数準備
    CustomerOrderGoods.Store tradeGoodsStore = (CustomerOrderGoods.Store) model.getSession().getRelated(CustomerOrderGoods.class);
    PriceSlot.PriceSlotDao priceSlotStore = (PriceSlot.PriceSlotDao) model.getSession().getRelated(PriceSlot.class);

    GoodsExtra goodsExtra = null;
    // The extra record is created only when a name is given, and before the order line, because
    // the line copies its id.
    if (extraName != null) {
      GoodsExtra.GoodsExtraStore extraStore = (GoodsExtra.GoodsExtraStore) model.getSession().getRelated(GoodsExtra.class);
      goodsExtra = extraStore.create();
      goodsExtra.goe_goods_id = goods.f_id;
      goodsExtra.goe_name = extraName;
    }

    CustomerOrderGoods tradeGoods = tradeGoodsStore.create();
    tradeGoods.cog_goods_id = goods.f_id;
    tradeGoods.cog_quantity = quantity;
    tradeGoods.cog_nontaxable = goods.gds_nontaxable;
    if (goodsExtra != null) {
      tradeGoods.cog_goods_extra_id = goodsExtra.f_id;
    }

    Long bargainId = null;

    // 販売単価
    if (salesPrice != null) {
      tradeGoods.cog_list_price = salesPrice;
      tradeGoods.cog_sales_price = salesPrice;
      tradeGoods.cog_real_price = salesPrice;
      tradeGoods.cog_bargain_id = bargainId;
    } else {
      // Without a caller price, the list price is the selling price valid on the editor's date.
      tradeGoods.cog_list_price = priceSlotStore.valueOfKind(goods, PriceKind.Selling, model.date).getBody();
      tradeGoods.cog_sales_price = tradeGoods.cog_list_price;
      tradeGoods.cog_real_price = tradeGoods.cog_sales_price;
      tradeGoods.cog_bargain_id = bargainId;
    }

    // 仕入れ価格
    if (purchasePrice != null) {
      tradeGoods.cog_cost_price = purchasePrice.add(priceSlotStore.valueOfKind(goods, PriceKind.Carfare, model.date).getBody());
    } else {
      tradeGoods.cog_cost_price = priceSlotStore.valueOn(goods, model.date).getBody();
    }

    setTradeGoods(tradeGoods, goodsExtra);
  }

  /**
   * 既存の取引商品からの商品アイテムコンストラクタ
   */
  GoodsItem(OrderEditor model, CustomerOrderGoods tradeGoods, GoodsExtra goodsExtra) {

    super(model);

    assert tradeGoods != null;
    if (LOG.isTraceEnabled()) {
      LOG.trace("TradeGoodsItem " + tradeGoods);
    }
    setTradeGoods(tradeGoods, goodsExtra);
  }

  private void setTradeGoods(CustomerOrderGoods tradeGoods, GoodsExtra goodsExtra) {
    this.tradeGoods = tradeGoods;
    this.goodsExtra = goodsExtra;
  }

  public CustomerOrderGoods getTradeGoods() {
    return tradeGoods;
  }

  @Override
  protected void deleteRecord(Transaction3 transactions) {
    super.deleteRecord(transactions);
    // A line never persisted needs no database delete; a stored line is deleted and the reference
    // dropped, after which getters such as getGoodsId throw NullPointerException.
    switch (tradeGoods.getEntityState()) {
    case NEWLY:
      // まだ永続化されていなかったものはどうしようもない
      return;
    case DELETED:
      assert false;
      break;
    default:
      break;
    }
    tradeGoods.delete(null);
    tradeGoods = null;
  }

  public Long getGoodsId() {
    return tradeGoods.cog_goods_id;
  }

  public Goods getGoods() {
    // Looks the goods up through the session on every call; nothing is cached.
    return (Goods) getSession().getById(tradeGoods.cog_goods_id);
  }

  public GsQuantity getQuantity() {
    return tradeGoods.cog_quantity;
  }

  public GroupBase getGroup() {
    return group;
  }

  /**
   * 量販店などにおける特価を適用する
   *
   * @param bargainId
   *          量販店などのID
   */
  public void setBargainId(Long bargainId) {
    // Stores only the id; no price is recomputed here.
    tradeGoods.cog_bargain_id = bargainId;
  }

  public Long getBargainId() {
    return tradeGoods.cog_bargain_id;
  }

  public void setListPrice(GsPrice value) {
    tradeGoods.cog_list_price = value;
    throwUnsupported();

    group.onItemChanged(this);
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
    tradeGoods.cog_discount_rate = 0;
    tradeGoods.cog_discount_price = value.toPrice();
    throwUnsupported();

    group.onItemChanged(this);
    return true;
  }

  public void setQuantity(GsQuantity quantity) {
    tradeGoods.cog_quantity = quantity;
    // The group's refresh then fires change events and, for a GroupItem, recomputes the group
    // totals and every member's real price.
    group.onItemChanged(this);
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
    tradeGoods.cog_discount_rate = value;
    tradeGoods.cog_discount_price = GsPrice.ZERO;
    throwUnsupported();
    group.onItemChanged(this);
    return true;
  }

  /**
   * 上代を変更したことに伴う変更である。<br>
   * 商品（OGoodsテーブル）などを変更したことによる場合などに用いられる。
   *
   * @param value
   *          新たな上代価格
   */
  public void updateListPrice(GsPrice value) {

    // 上代を変更し、明細を変更する
    tradeGoods.cog_list_price = value;
    throwUnsupported();

    group.onItemChanged(this);
  }

  /**
   * 原価（仕入れ値）を変更したことに伴う変更である。<br>
   * 商品（OGoodsテーブル）などを変更したことによる場合などに用いられる。
   *
   * @param value
   *          新たな原価
   */
  public void setCostPrice(GsPrice value) {
    tradeGoods.cog_cost_price = value;
    throwUnsupported();
    group.onItemChanged(this);
  }

  public boolean setExtraName(String s) {
    // Only items created or wrapped with an extra have one; otherwise the name is dropped and
    // false is returned.
    if (goodsExtra != null) {
      goodsExtra.goe_name = s;
      return true;
    }
    return false;
  }

  private void throwUnsupported() {
    throw new RuntimeException();
  }

  public GsPrice getZeroPrice() {
    return GsPrice.ZERO;
  }

  /**
   * アイテムを削除する
   *
   * @return 削除したかどうか
   */
  @Override
  public boolean deleteItem() {

    if (LOG.isTraceEnabled()) {
      LOG.trace("deleteItem");
    }
    // 所属するグループから除去する
    group.removeItem(this);
    return true;
  }

  @Override
  protected void writeRecord(Transaction3 transactions, Trace trace, int goodsOrder) {
    assert !(group == null);
  }
}
