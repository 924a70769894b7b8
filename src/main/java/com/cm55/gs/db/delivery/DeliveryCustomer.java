/*
 * Links one delivery to one customer trade with a position in the delivery order, stored in
 * gs_delivery_customer. loadGoods fills the transient goodsList with this row's DeliveryRecord
 * entries, and getPendingTradeIds reads that list to find the customer trades behind the goods and
 * caches its result. DeliveryCustomerMapping builds a schema list from this table through
 * CustomerTrade and Customer to a CustomerJoin, and loadByDeliveryId sets the query that selects
 * one delivery's rows.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerJoin;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 配達リスト・顧客取引テーブル
 */
@Table2(tableName = "gs_delivery_customer", entityType = DeliveryCustomer.DeliveryCustomerStore.class, sequence = "dvt")
public class DeliveryCustomer extends Record {

  /** 配送レコードID */
  @Column(references = Delivery.class, comment = "配送レコードID")
  public Long dvt_delivery_id;

  /** 配送対象取引ID */
  @Column(references = CustomerTrade.class, comment = "配送対象取引", indexed = true)
  public Long dvt_cust_trade_id;

  /** 配送順序 */
  @Column(comment = "配送順序")
  public int dvt_delivery_order;

  /**
   * Null until loadGoods runs, and getPendingTradeIds iterates it.
   */
  public transient ArrayList<DeliveryRecord> goodsList;

  /**
   * この配送の顧客取引を取得する。
   */
  public CustomerTrade getCustomerTrade() {
    CustomerTrade.TradeStore store = (CustomerTrade.TradeStore) getSession().getRelated(CustomerTrade.class);
    return store.getRecord(dvt_cust_trade_id);
  }
  public Customer getCustomer() {
    return getCustomerTrade().getCustomer();
  }

  public Delivery getDelivery() {
    return getSession().getById(dvt_delivery_id);
  }

  /**
   * Returns the goods without keeping them, unlike loadGoods, which stores the same result in
   * goodsList.
   */
  public DeliveryRecord[] queryGoods() {
    DeliveryRecord.DeliveryRecordStore goodsStore = (DeliveryRecord.DeliveryRecordStore) getSession().getRelated(DeliveryRecord.class);
    return goodsStore.getWhere(null, "dvg_delivery_customer_id=" + f_id);
  }
  
  public void loadGoods() {
    DeliveryRecord.DeliveryRecordStore goodsStore = (DeliveryRecord.DeliveryRecordStore) getSession().getRelated(DeliveryRecord.class);
    DeliveryRecord[] goods = goodsStore.getWhere(null, "dvg_delivery_customer_id=" + f_id);
    this.goodsList = new ArrayList<>(Arrays.asList(goods));
  }

  /**
   * Once set it is returned unchanged, even if goodsList is later reloaded by loadGoods.
   */
  private transient Set<Long> cachedTradeIds;

  /**
   * 配送中の商品に対応する顧客取引IDを取得する。結果はキャッシュされる。
   */
  public Set<Long> getPendingTradeIds() {
    // Requires goodsList to be loaded on the first call, and later calls return the same set
    // instance.
    if (cachedTradeIds != null) return cachedTradeIds;
    
    Set<Long> tradeGoodsIds = new HashSet<>();
    for (DeliveryRecord goods : goodsList) tradeGoodsIds.add(goods.dvg_cust_trade_goods_id);

    Set<Long> tradeIds = new HashSet<>();
    // 取引商品IDから取引IDを得る
    QueryResult qr = getSession().queryResult(
        "select T.f_id from gs_cust_trade_goods G left outer join gs_cust_trade T on T.f_id=G.ctg_cust_trade_id where G.f_id in ([) group by T.f_id",
        new Object[] { tradeGoodsIds.toArray(new Long[0]) });
    try {
      while (qr.next()) {
        Long tradeId = (Long) qr.getObject(0);
        // Null trade IDs from the outer join are skipped so the set holds only real trade IDs.
        if (tradeId == null)
          continue;
        tradeIds.add(tradeId);
      }
    } finally {
      qr.close();
    }

    // 商品状態と結合して得られた取引IDを除く
    qr = getSession().queryResult(//          
        "select T.f_id from gs_cust_trade T"
            + " left outer join gs_cust_trade_goods G on T.f_id=G.ctg_cust_trade_id"
            + " inner join gs_cust_goods_state S on G.f_id=S.cgs_cust_trade_goods_id"
            + " where T.f_id in ([) group by T.f_id", new Object[] { tradeIds.toArray(new Long[0]) });
    try {
      while (qr.next()) {
        Long tradeId = (Long) qr.getObject(0);
        // Every trade ID this second query returns is removed from the set built by the first
        // query.
        tradeIds.remove(tradeId);
      }
    } finally {
      qr.close();
    }
    // The set is cached only after both queries succeed, so a failed query leaves no cache and the
    // next call runs again.
    cachedTradeIds = tradeIds;
    return tradeIds;
  }

  public static class DeliveryCustomerStore extends Store<DeliveryCustomer> {
    public DeliveryCustomerStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

  public static class DeliveryCustomerMapping extends SchemaBase<DeliveryCustomer> {

    public SchemaRef tradeRelation;
    public SchemaRef customerRelation;
    public CustomerJoin tradeDetailRelation;

    public DeliveryCustomerMapping(Session session) {
      super(session, DeliveryCustomer.class);
      // The list starts from the base query and chains each SchemaRef to the one before, ending
      // with the CustomerJoin on the customer.
      list = new SchemaSet(session, 
          query, 
          tradeRelation = new SchemaRef<>(CustomerTrade.class, query), 
          customerRelation = new SchemaRef<>(Customer.class, tradeRelation),
          tradeDetailRelation = new CustomerJoin(customerRelation)
          );
    }
    
    public void loadByDeliveryId(Long id) {
      // Only sets the SQL for the base query, and ordering by dvt_delivery_order matches the order
      // used by Delivery.loadCustomers.
      query.setSql("select f_id from gs_delivery_customer where dvt_delivery_id=" + id + " order by dvt_delivery_order");
    }
  }

}
