/*
 * Records one line of a loss: which goods, at which depot, how many, and the unit cost split into
 * body price, tax and carfare. setCost and getCost move that cost to and from a PriceSet. The
 * store lists every line that belongs to one loss.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * ロス商品
 */
@Table2(tableName = "gs_loss_goods", entityType = LossGoods.LossGoodsStore.class, sequence = "lsg")
public class LossGoods extends Record {

  @Column(refClass = Loss.class)
  public Long lsg_loss_id;

  @Column(description = "デポ", refClass = Depot.class)
  public Long lsg_depot_id;

  @Column(description = "ロス商品", refClass = Goods.class)
  public Long lsg_goods_id;

  @Column(description = "数量", type = Integer.class)
  public GsQuantity lsg_quantity;

  @Column(description = "本体価格単価", type = Double.class)
  public GsPrice lsg_body_price;

  @Column(description = "仕入額税額単価", type = Double.class)
  public GsPrice lsg_tax_price;

  @Column(description = "税込運賃額単価", type = Double.class)
  public GsPrice lsg_carfare;

  @Column(description = "返品拒否の場合の返品申請商品", optional = true, refClass = SuppOrderGoods.class)
  public Long lsg_supp_order_goods_id;

  public Loss getLoss() {
    // Unlike the depot and goods getters, which use related stores, this resolves the loss through
    // the record's own findById.
    return (Loss) findById(lsg_loss_id);
  }

  public void setCost(PriceSet unitCost) {
    // The three unit prices are copied field by field, and the PriceSet object itself is not kept.
    lsg_body_price = unitCost.bodyPrice;
    lsg_tax_price = unitCost.taxPrice;
    lsg_carfare = unitCost.carfare;
  }

  public PriceSet getCost() {
    // A new PriceSet is built on each call, so reassigning its fields leaves this record
    // unchanged.
    return new PriceSet(lsg_body_price, lsg_tax_price, lsg_carfare);
  }

  public Depot getDepot() {
    Depot.DepotStore store = (Depot.DepotStore) getSession().getRelated(Depot.class);
    return store.getRecord(lsg_depot_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore) getSession().getRelated(Goods.class);
    return store.getRecord(lsg_goods_id);
  }

  public static class LossGoodsStore extends Store<LossGoods> {

    public LossGoodsStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    public LossGoods[] findByLoss(Long loss_id) {
      // Returns every line of the given loss, with no ordering in the condition.
      return getWhere(null, "lsg_loss_id=" + loss_id);
    }
  }
}
