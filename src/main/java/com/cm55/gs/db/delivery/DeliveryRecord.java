/*
 * One goods line of a delivery, stored in gs_delivery_goods: which customer trade goods it
 * carries, how many, and from which depot and depot location. It belongs to a DeliveryCustomer.
 * prepareForCompletion puts the quantity this line carries, as far as it is still allocated, into
 * the DELIVERING state of its trade goods, where the delivery completion takes it from. GoodsTable
 * lists the lines of one delivery customer with their goods for the delivery editor's grid.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;

/**
 * 配送商品
 */
@Table2(tableName = "gs_delivery_goods", entityType = DeliveryRecord.DeliveryRecordStore.class, sequence = "dvg")
public class DeliveryRecord extends Record {

  /** 配送顧客取引ID */
  @Column(references = DeliveryCustomer.class, comment = "配送顧客取引ID", indexed = true)
  public Long dvg_delivery_customer_id;

  /** 顧客取引商品ID */
  @Column(references = CustomerTradeGoods.class, comment = "顧客取引商品ID", indexed = true)
  public Long dvg_cust_trade_goods_id;

  /** 商品ID */
  @Column(references = Goods.class, comment = "商品ID")
  public Long dvg_goods_id;

  /** 数量 */
  @Column(comment = "数量", type = Double.class)
  public GsQuantity dvg_quantity = GsQuantity.ZERO;

  /** 出庫デポ */
  @Column(references = Depot.class, comment = "デポID", nullable = true)
  public Long dvg_depot_id;

  /** 出庫デポロケ */
  @Column(references = DepotLocation.class, comment = "デポロケID", nullable = true)
  public Long dvg_depot_loc_id;

  public DeliveryCustomer getDeliveryCustomer() {
    return getSession().getById(dvg_delivery_customer_id);
  }

  public Delivery getDelivery() {
    return getDeliveryCustomer().getDelivery();
  }

  public CustomerTradeGoods getCustomerTradeGoods() {
    return getSession().getById(dvg_cust_trade_goods_id);
  }

  public Goods getGoods() {
    return getSession().getById(dvg_goods_id);
  }

  /** 取引商品の表示名、取引商品が無ければ商品名 */
  public String getGoodsName() {
    if (dvg_cust_trade_goods_id != null) return getCustomerTradeGoods().getDisplayName();
    return getGoods().getFullName();
  }

  public Depot getDepot() {
    if (dvg_depot_id == null) return null;
    return getSession().getById(dvg_depot_id);
  }

  public DepotLocation getDepotLocation() {
    if (dvg_depot_loc_id == null) return null;
    return getSession().getById(dvg_depot_loc_id);
  }

  /**
   * 配送完了の準備。この行の数量（引当中の数量を超えない）を引当中から配送中にする。
   */
  public void prepareForCompletion() {
    CustomerGoodsState.CustomerGoodsStateStore stateStore = getSession().getRelated(CustomerGoodsState.class);
    GsQuantity qty = dvg_quantity.min(stateStore.sumQuantity(dvg_cust_trade_goods_id, GoodsStatus.STOCK_ALLOC));
    stateStore.changeState(dvg_cust_trade_goods_id, GoodsStatus.STOCK_ALLOC, qty, GoodsStatus.DELIVERING);
  }

  public static class DeliveryRecordStore extends Store<DeliveryRecord> {
    public DeliveryRecordStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

  /** 配送顧客ごとの配送商品の表。商品を連結する */
  public static class GoodsTable extends SchemaBase<DeliveryRecord> {

    public SchemaRef<Goods> goods;

    public GoodsTable(Session session) {
      super(session, DeliveryRecord.class);
      list = new SchemaSet(session,
          query,
          goods = new SchemaRef<>(Goods.class, query)
          );
    }

    /** 配送顧客の配送商品を読み込む */
    public void loadByCustomer(Long deliveryCustomerId) {
      query.loadIds("select f_id from gs_delivery_goods where dvg_delivery_customer_id=? order by f_id",
          new Object[] { deliveryCustomerId });
    }
  }
}
