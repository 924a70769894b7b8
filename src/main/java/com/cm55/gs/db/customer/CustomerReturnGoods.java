/*
 * Maps a row of returned goods on a customer trade and holds the queries that total returns by
 * goods. Each row points at the original trade and at the trade-goods line being returned.
 * CustomerReturnGoodsStore sums returned quantity or returned value per goods id over a date span.
 * Only returns that belong to valid trades carrying a return-trade id are counted, and only totals
 * inside a given range are kept. ReturnGoodsStore loads returns for one trade together with their
 * trade-goods lines and goods master rows.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(label = "返品情報", entityType = CustomerReturnGoods.CustomerReturnGoodsStore.class, tableName = "gs_cust_return_goods", sequence = "crg")
public class CustomerReturnGoods extends Record {

  private static final Log log = LogFactory.getLog(CustomerReturnGoods.class);

  @Column(label = "顧客取引ID", refClass = CustomerTrade.class)
  public Long crg_cust_trade_id;

  @Column(label = "返品対象顧客取引商品ID", refClass = CustomerTradeGoods.class)
  public Long crg_cust_trade_goods_id;

  /**
   * Stored in a Double column but held as a GsQuantity in memory.
   */
  @Column(label = "返品数量", type = Double.class)
  public GsQuantity crg_quantity;

  @Column(label = "返品数量のうちのキャンセル分", type = Double.class)
  public GsQuantity crg_canceled;

  public CustomerTradeGoods getTradeGoods() {
    // Resolves the returned trade-goods line by id through the owning session on every call.
    return (CustomerTradeGoods) getSession().getById(crg_cust_trade_goods_id);
  }

  public String getTradeGoodsName() {
    return getTradeGoods().getDisplayName();
  }

  public static class CustomerReturnGoodsStore extends Store<CustomerReturnGoods> {

    public CustomerReturnGoodsStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    // 指定した日付でにおける返品数量を、商品ID別に取得する。返品対象は有効な顧客取引
    public Map<Long, GsQuantity> countReturnQuantity(DateSpan dateSpan, IntSpan qtySpan) {
      // dateSpan fills this list with bind values for the placeholders in its condition text, so
      // the list must reach the query in the same order.
      ArrayList<Object> params = new ArrayList<>();
      String whereDate = dateSpan.toSqlCondition(params);
      String whereQty = qtySpan.toSqlRange();

      if (log.isTraceEnabled()) {
        log.trace("countReturnQuantityByDateSpan " + dateSpan + ", " + qtySpan);
        log.trace("whereDate:" + whereDate + ", whereQty:" + whereQty);
      }
      // The left outer joins still act as inner joins for CT and TR, because the where clause
      // tests their columns. Rows whose trade-goods line is absent are grouped under a null goods
      // id.
      QueryResult qr = session.queryResult("" //
          + "select TG.ctg_goods_id,sum(RG.crg_quantity) " //
          + "from gs_cust_return_goods RG " //
          + "left outer join gs_cust_trade_goods TG on TG.f_id=RG.crg_cust_trade_goods_id " //
          + "left outer join gs_cust_trade CT on CT.f_id=RG.crg_cust_trade_id "//
          + "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "//
          + "where CT.ctd_return_trade_id is not null and CT.ctd_valid=1 "//
          + "and TR.trc_date " + whereDate //
          + " group by TG.ctg_goods_id having sum(RG.crg_quantity) " + whereQty, //
          params.toArray());

      Map<Long, GsQuantity> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          GsQuantity qty = new GsQuantity(qr.getNumber(1));
          // Ids are unique after the group by, so each put adds a new key.
          result.put(id, qty);
        }
        return result;
      } finally {
        // Closed on every exit, including a failed cast of the id column.
        qr.close();
      }
    }

    // 指定した日付でにおける返品価格を、商品ID別に取得する。返品対象は有効な顧客取引
    public Map<Long, GsPrice> countReturnPrice(DateSpan dateSpan, IntSpan priceSpan) {
      if (log.isTraceEnabled()) {
        log.trace("countReturnPriceByDateSpan " + dateSpan + ", " + priceSpan);
      }

      ArrayList<Object> params = new ArrayList<>();
      String whereDate = dateSpan.toSqlCondition(params);
      String wherePrice = priceSpan.toSqlRange();

      QueryResult qr = session.queryResult("" //
          + "select TG.ctg_goods_id,sum(TG.ctg_real_price * RG.crg_quantity) " //
          + "from gs_cust_return_goods RG " //
          + "left outer join gs_cust_trade_goods TG on TG.f_id=RG.crg_cust_trade_goods_id " //
          + "left outer join gs_cust_trade CT on CT.f_id=RG.crg_cust_trade_id " //
          + "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id " //
          + "where CT.ctd_return_trade_id is not null and CT.ctd_valid=1 " //
          + "and TR.trc_date " + whereDate //
          + " group by TG.ctg_goods_id having sum(TG.ctg_real_price * RG.crg_quantity) " + wherePrice, //
          params.toArray());

      Map<Long, GsPrice> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          GsPrice qty = new GsPrice(qr.getNumber(1));
          result.put(id, qty);
        }
        return result;
      } finally {
        qr.close();
      }

    }

  }

  /**
   * Loads return rows and follows references outward. Each SchemaRef is built from a node that
   * appears earlier in the array.
   */
  public static class ReturnGoodsStore extends SchemaBase<CustomerReturnGoods> {

    public SchemaRef<CustomerTradeGoods> goodsMapping;
    public SchemaRef<Goods> goodsMasterMapping;

    public ReturnGoodsStore(Session session) {
      super(session, CustomerReturnGoods.class);
      // The return row's reference reaches its trade-goods line, and that line's reference reaches
      // the Goods master.
      list = new SchemaSet(session, new Stage[] { //
          query = new IdSource.SchemaEntry<>(CustomerReturnGoods.class), //
          goodsMapping = new SchemaRef<CustomerTradeGoods>(CustomerTradeGoods.class, query), //
          goodsMasterMapping = new SchemaRef<Goods>(Goods.class, goodsMapping) });
    }

    public void selectByTradeId(Long trade_id) {
      // A null trade id empties the loaded set instead of querying.
      if (trade_id == null) {
        clear();
        return;
      }
      setSql("select f_id from gs_cust_return_goods where crg_cust_trade_id=" + trade_id);
    }
  }
}
