/*
 * Holds one reorder policy per goods (order point, adequate stock and order unit) and turns it
 * into a suggested order quantity from the current valid stock. computeSuggestedOrder first
 * decides whether to order at all, then takes the gap up to adequate stock and rounds it up to
 * whole order units. The nested store looks policies up by goods ID, creates missing ones with the
 * defaults 0, 0 and 1, copies settings between goods, and deletes a goods's policies when that
 * goods changes.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 発注方針
 */
@Table2(tableName="gs_goods_order_policy", storeClass=OrderPolicy.OrderPolicyStore.class,
  indexes="0:gop_goods_id", abbr="gop")
public class OrderPolicy extends Record {

  private static final Log log = LogFactory.getLog(OrderPolicy.class);

  public OrderPolicy() {
  }

  /**
   * 商品ID
   */
  @Column(refClass=Goods.class, comment="商品ID", unique=true)
  public Long gop_goods_id;

  /**
   * 発注点
   */
  @Column(comment="発注点", type=Integer.class)
  public GsQuantity gop_order_point = GsQuantity.ZERO;

  /**
   * 適正在庫数
   */
  @Column(comment="適正在庫数", type=Integer.class)
  public GsQuantity gop_adequate_stock = GsQuantity.ZERO;

  /**
   * 発注単位
   */
  @Column(comment="発注単位", type=Integer.class)
  public GsQuantity gop_order_unit = GsQuantity.ONE;

  public Goods getGoods() {
    return getSession().getById(gop_goods_id);
  }

  /**
   * 発注方針から有効在庫数に基づく発注数を返す。
   * ただし発注不要の場合には0を返す。
   * @param validQuantity 有効在庫数
   * @param underAction 発注点起動か
   * @return 発注数
   */
  public GsQuantity computeSuggestedOrder(GsQuantity validQuantity, boolean underAction) {

    // underAction only moves the boundary. With an order point of 5 and a valid stock of 5, true
    // returns zero while false goes on to compute an order.
    if (log.isTraceEnabled()) {
      log.trace("getSuggestedOrder " + validQuantity + ", "  + underAction);
      log.trace(" rec:" + gop_order_point + "," + gop_adequate_stock + "," + gop_order_unit);
    }

    // 発注起動の場合
    if (underAction) {
      // 数量 >= 発注点の場合には発注不要
      if (validQuantity.compareTo(gop_order_point) >= 0) return GsQuantity.ZERO;
    } else {
      // 数量 > 発注点の場合には発注不要
      if (validQuantity.compareTo(gop_order_point) > 0) return GsQuantity.ZERO;
    }

    // 適正在庫から有効在庫を引いた値が発注量だが、負値の場合には0とする
    GsQuantity orderQuantity = gop_adequate_stock.subtract(validQuantity);
    if (log.isTraceEnabled()) log.trace(" orderQuantity " + orderQuantity);
    // A valid stock above adequate stock gives zero instead of a negative order.
    if (orderQuantity.isNegative()) return GsQuantity.ZERO;

    // 発注単位が一単位以下ならそのままの値
    if (gop_order_unit.compareTo(GsQuantity.ONE) <= 0) return orderQuantity;

    // 発注単位の倍数に切り上げる
    int count = orderQuantity.add(gop_order_unit).subtract(GsQuantity.ONE).divide(gop_order_unit).toInteger();
    // Rounding up works like this: with adequate stock 20, valid stock 3 and unit 6, the gap 17
    // becomes (17 + 6 - 1) / 6 = 3 units when the division truncates, so 18 is returned. An order
    // unit of one or less skips this step and returns the gap itself.
    GsQuantity result = gop_order_unit.multiply(count);
    if (log.isTraceEnabled()) log.trace(" result " + result);
    return result;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("goods:").append(gop_goods_id).append(", ")
      .append("order_point:").append(gop_order_point).append(", ")
      .append("adequate_stock:").append(gop_adequate_stock).append(", ")
      .append("order_unit:").append(gop_order_unit)
      .toString();
  }

  public static class OrderPolicyStore extends Store<OrderPolicy> {
    public OrderPolicyStore(Session s, TableMapping m) {
      super(s,  m);
    }

    /**
     * Deletes every policy row of the goods and passes the sender on to each delete.
     */
    public void onGoodsChanged (Object sender, Long goodsId) {
      for (OrderPolicy p: getWhere(null, "gop_goods_id=" + goodsId)) {
        p.delete(sender);
      }
    }

    /**
     * Returns an array parallel to goodsIds: slot i holds the policy for goodsIds[i], or null when
     * that goods has none. A repeated ID gets the same record in both slots, and keying the map by
     * goods ID relies on gop_goods_id being unique.
     */
    public OrderPolicy[] findByGoodsIds(Long[] goodsIds) {
      Map<Long, OrderPolicy> map = new HashMap<>();
      session.queryAsync(null, "select * from gs_goods_order_policy where gop_goods_id in ([)", new Object[] {goodsIds}, new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          OrderPolicy rec = OrderPolicyStore.this.readRecord(qr);
          map.put(rec.gop_goods_id, rec);
        }
      });
      OrderPolicy[] result = new OrderPolicy[goodsIds.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = map.get(goodsIds[i]);
      }
      return result;
    }

    public OrderPolicy findByGoodsId(Long goodsId) {
      return findOne("gop_goods_id=" + goodsId);
    }

    public OrderPolicy findOrCreate(Long goodsId) {
      OrderPolicy groupPolicy = findByGoodsId(goodsId);
      if (groupPolicy != null) return groupPolicy;

      // A new policy keeps the field defaults (order point 0, adequate stock 0, order unit 1) and
      // is written at once.
      groupPolicy = newRecord();
      groupPolicy.gop_goods_id = goodsId;
      groupPolicy.write(null);

      return groupPolicy;
    }

    /**
     * Does nothing when the source goods has no policy. Otherwise the target's policy is created
     * if absent and its three quantities are overwritten with the source's.
     */
    public void copyPolicy(Long fromGoodsId, Long toGoodsId) {
      OrderPolicy fromPolicy = findOne("gop_goods_id=" + fromGoodsId);
      if (fromPolicy == null) return;

      OrderPolicy toPolicy = findOne("gop_goods_id=" + toGoodsId);
      if (toPolicy == null) {
        toPolicy = newRecord();
        toPolicy.gop_goods_id = toGoodsId;
      }

      toPolicy.gop_order_point = fromPolicy.gop_order_point;
      toPolicy.gop_adequate_stock = fromPolicy.gop_adequate_stock;
      toPolicy.gop_order_unit = fromPolicy.gop_order_unit;

      toPolicy.write(null);
    }
  }



}
