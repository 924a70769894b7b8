/*
 * Links one customer trade-goods line to the supplier order line and the incoming record that fill
 * it, and tracks a quantity and an order state stored as an enum ordinal. deliver marks a record
 * delivered, splits any undelivered remainder off into a new record, and then passes the delivered
 * quantity to the customer trade goods. OrderChainFinder builds SQL conditions by string
 * concatenation to find records by goods, state or trade goods, and to total quantities per goods.
 * OrderChainCacheDef runs after a supplier-order stage of a DataCache and stores, for each loaded
 * order, the chain records linked to it through its order goods.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.Stage;
import com.cm55.util.ArrayUtils;
import com.cm55.util.Converter;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 受注記録。顧客の取引商品と仕入先への注文、そして納品レコードを結びつける。
 */
@Table2(table = "gs_cust_order_chain", finder = OrderChain.OrderChainFinder.class, prefix = "coc")
public class OrderChain extends Record {

  private static final Log log = LogFactory.getLog(OrderChain.class);

  /**
   * 受注状態
   *
   */
  public static enum OrderChainState {
    /**
     * The stored coc_order_state is the ordinal, so this constant order is part of the data:
     * INVALID is 0, NOTYET 1, ORDERED 2 and DELIVERED 3. Inserting or reordering constants would
     * change the meaning of existing rows and of the state numbers built into the finder's SQL.
     */
    INVALID("無効"),
    NOTYET("未注文"), // 未注文。
    ORDERED("注文済"), // 注文済み
    DELIVERED("納品済"),
    ;
    public final String desc;
    OrderChainState(String desc) { this.desc = desc; }
  }

  @Column(ref = CustomerTradeGoods.class, description="注文の原因となった取引商品ID")
  public Long coc_cust_trade_goods_id; // 受注レコードのID

  @Column(ref = SuppOrderGoods.class, nullable = true, description="仕入先への注文レコード、レコードが無い場合はnull")
  public Long coc_supp_order_goods_id; // 注文済みのID

  @Column(ref = Goods.class, description="注文商品")
  public Long coc_goods_id;

  @Column(description="商品数", type=Double.class)
  public GsQuantity coc_quantity;

  @Column(description="注文状態")
  public int coc_order_state;

  // 納品された際の納品レコード。
  @Column(ref = SupplierIncoming.class, nullable = true, description="納品された場合の納品レコード")
  public Long coc_incoming_id;

  public OrderChainState getState() {
    // The stored int indexes values() directly, so a value outside 0 to 3 throws
    // ArrayIndexOutOfBoundsException.
    return OrderChainState.values()[coc_order_state];
  }

  public void setState(OrderChainState state) {
    this.coc_order_state = state.ordinal();
  }

  /**
   * コンストラクタ
   */
  public OrderChain() {

  }

  /**
   * 商品レコード
   */
  public Goods getGoods() {
    return (Goods)getSession().getById(coc_goods_id);
  }

  /**
   * 顧客側受注商品
   */
  public CustomerTradeGoods getCustTradeGoods() {
    return (CustomerTradeGoods)getSession().getById(coc_cust_trade_goods_id);
  }

  /**
   * 商品のサプライヤへの注文レコードを取得する。
   *
   * @return orderGoods。レコードが無い場合はnull
   */
  public SuppOrderGoods getSupplierOrderGoods() {
    return (SuppOrderGoods)getSession().getById(coc_supp_order_goods_id);
  }


  /**
   * 商品を納品する
   * @param incoming　納品（入荷）レコード
   * @param quantity 納品数量
   * @param allocLoc 振分先
   */
  public void deliver(SupplierIncoming incoming, GsQuantity quantity, Depot allocLoc) {

    // Precondition: the delivered quantity must not exceed coc_quantity, and this is checked only
    // when assertions are enabled.
    assert(coc_quantity.compareTo(quantity) >= 0);
    if (log.isTraceEnabled()) {
      log.trace("delivered " + quantity + " to " + f_id + " " + getGoods().getFullName() + " " + coc_quantity);
    }

    // 不足が有る場合、このレコードをコピーして新レコードを残す
    if (coc_quantity.compareTo(quantity) > 0) {
      OrderChainFinder orderChainStore = (OrderChainFinder)getSession().getStore(OrderChain.class);
      OrderChain newRec = orderChainStore.newRecord();
      newRec.coc_cust_trade_goods_id = coc_cust_trade_goods_id;
      newRec.coc_goods_id = coc_goods_id;
      newRec.coc_supp_order_goods_id = coc_supp_order_goods_id;
      // The remainder is computed here because coc_quantity is overwritten with the delivered
      // amount further down.
      newRec.coc_quantity = coc_quantity.subtract(quantity);
      newRec.coc_order_state = coc_order_state;
      newRec.insert(null);
    }

    // このレコードを納品済みにする
    coc_quantity = quantity;
    setState(OrderChainState.DELIVERED);
    // The incoming id is set only on the delivered part; the remainder record does not copy it.
    coc_incoming_id = incoming.f_id;
    write(null);

    // 納品分について取引商品側の在庫処理を行う
    CustomerTradeGoods tradeGoods = getCustTradeGoods();
    // Stock handling on the customer side gets only the delivered quantity, and it runs after this
    // record has been written.
    tradeGoods.deliver(quantity, allocLoc);
  }

  /**
   * ストア
   *
   */
  public static class OrderChainFinder extends Store<OrderChain> {

    public OrderChainFinder(Session session, TableMapping mapping) {
      super(session, mapping);
    }


    /**
     * 某商品に関する注文済みの受注レコードを見つける
     */
    public OrderChain[] findOrderedByGoods(Long goods_id) {
      // The goods id and the state ordinal are concatenated into the where clause, so only records
      // in ORDERED state match.
      return getWhere(null,
              "coc_goods_id=" + goods_id +
              " and " +
              "coc_order_state=" + OrderChainState.ORDERED.ordinal()
      );
    }

    /**
     * 取引先商品、商品を指定して、該当する全ての受注レコードを取得する
     */
    public ArrayList<OrderChain> findByTradeGoodsAndGoods(
      Long cust_trade_goods_id, Long goods_id) {

      OrderChain[] recs = getWhere(null,
                                     "coc_cust_trade_goods_id=" + cust_trade_goods_id +
                                     " and " +
                                     "coc_goods_id=" + goods_id
                                     );
      ArrayList<OrderChain> result = new ArrayList<OrderChain>();
      // getWhere returns an array, and copying it into a new ArrayList gives callers a list they
      // can grow or shrink.
      for (OrderChain rec: recs) result.add(rec);
      return result;
    }

    /**
     * 某商品の注文済みの合計数量を取得する
     * @param goods_id 商品
     * @return 注文済み合計数量。該当が無い場合は0
     */
    public GsQuantity sumOrderedQuantity(Long goods_id) {
      QueryResult qr = session.queryResult(
        "select sum(coc_quantity) from gs_cust_order_chain where coc_goods_id="
                + goods_id + " and coc_order_state="
                + OrderChainState.ORDERED.ordinal());
      try {
        // An aggregate without group by yields exactly one row, so next is called once without
        // checking its result. SQL sum gives null when no row matches, and that case maps to ZERO.
        qr.next();
        Number amount = (Number)qr.getObject(0);
        if (amount == null) return GsQuantity.ZERO;
        return new GsQuantity(amount.intValue());
      } finally {
        // Closing in finally releases the result even when reading the row throws.
        qr.close();
      }
    }

    /**
     * 注文済みの合計数量を商品別に取得する。
     * @param goodsSet 商品のセット、nullの場合は全て
     * @return 商品IDと注文済み合計数量のマップ
     */
    public Map<Long, GsQuantity> sumOrderedQuantities(final Set<Long> goodsSet) {

      final Map<Long, GsQuantity> map = new HashMap<Long, GsQuantity>();

      String sql =
        "select coc_goods_id,sum(coc_quantity) from gs_cust_order_chain where "
        + "coc_order_state=" + OrderChainState.ORDERED.ordinal();

      Long[] parameters = null;
      // With a goods set, its ids become one array parameter paired with the ([) marker. With
      // null, no goods filter is added and the single parameter is null.
      if (goodsSet != null) {
        parameters = goodsSet.toArray(new Long[0]);
        sql += " and coc_goods_id in ([)";
      }
      sql += " group by coc_goods_id";
      // Each row holds one goods id and its ORDERED total. Goods with no ORDERED records get no
      // map entry at all, rather than a zero.
      session.queryAsync(null, sql, new Object[] {parameters}, new QueryResult.RowCallback() {
        public void onRow(QueryResult qr) {
          Long goods_id = (Long)qr.getObject(0);
          Number value = (Number)qr.getObject(1);
          map.put(goods_id, new GsQuantity(value.intValue()));
        }
      });
      return map;
    }

    /**
     * 未注文の総数をコンシューマー直取引別に取得する
     *
     * @param consumerDirect コンシューマー直取引か否か
     */
    public Map<Long, Integer> sumNotYetByConsumerDirect(boolean consumerDirect) {

      // Totals, per goods id, only the NOTYET records that have coc_reservation 0 and whose
      // coc_consumer_direct is 1 for true or 0 for false.
      QueryResult qr = session.queryResult(
        "select coc_goods_id,sum(coc_quantity) from gs_cust_order_chain " +
        " where " + "coc_reservation=0" +
        " and "
        + "coc_order_state=" + OrderChainState.NOTYET.ordinal() +
        " and "
        + "coc_consumer_direct="+(consumerDirect?1:0) +
        " group by coc_goods_id"
      );
      Map<Long, Integer> map = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          map.put((Long)qr.getObject(0), Integer.valueOf(qr.getInt(1)));
        }
      } finally {
        // Closing in finally releases the result even when a row read fails.
        qr.close();
      }
      return map;
    }

    /**
     * 未注文の受注レコードを取得する
     */
    public OrderChain[] findNotYetByGoods(Long goods_id) {
      // Uses the same reservation and NOTYET filter as sumNotYetByConsumerDirect, narrowed to one
      // goods id, and returns the records themselves.
      return getWhere(
              null,
              "coc_reservation=0 and coc_order_state="
                      + OrderChainState.NOTYET.ordinal() + " and "
                      + "coc_goods_id=" + goods_id);
    }

    /**
     * 指定された取引先商品の受注について、その対象数量を指定された数量だけ減じる
     * 対象数量が0になってしまった場合はレコードを削除する
     * @param custTradeGoodsId 取引先商品
     * @param subtract 減じる数量
     */
    public void reduceChainQuantity(Long custTradeGoodsId, GsQuantity subtract) {

      // The trade goods record is used only by the assertion that it names the same goods as the
      // chain record.
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) session.getRecord(custTradeGoodsId);

      // 受注レコードは一つであるはず
      OrderChain rec = findOne("coc_cust_trade_goods_id=" + custTradeGoodsId);
      // Exactly one chain record per trade goods id is expected here.
      assert(rec != null);

      // subtractの値は、0以上、rec.coc_quantity以下でなければならない。
      assert(GsQuantity.ZERO.compareTo(subtract) <= 0 && subtract.compareTo(rec.coc_quantity) <= 0);
      assert(rec.coc_goods_id.equals(tradeGoods.ctg_goods_id));

      // 減じる
      rec.coc_quantity = rec.coc_quantity.subtract(subtract);

      // 0になってしまったら削除
      if (rec.coc_quantity.isZero()) {
        // For example, a quantity of 4 reduced by 4 reaches zero and the row is deleted; reduced
        // by 1, it is written back as 3.
        rec.delete(null);
      } else {
        rec.write(null);
      }

    }

    /**
     * サプライヤ商品に関連づけられた全ての受注商品を得る
     */
    public CustomerTradeGoods[] findTradeGoodsByOrderGoods(Long orderGoodsId) {

      CustomerTradeGoods.CustomerTradeGoodsStore tradeGoodsStore =
        (CustomerTradeGoods.CustomerTradeGoodsStore) session.getStore(CustomerTradeGoods.class);

      // The SQL yields the trade goods id of every chain record that points at the given supplier
      // order goods, and the trade goods store loads those records.
      return tradeGoodsStore.getRecordsBySql(
              (ProgressInfo) null,
              "select coc_cust_trade_goods_id from gs_cust_order_chain where coc_supp_order_goods_id="+orderGoodsId);

    }


  }

  /**
   * A cache stage that depends on a supplier-order stage. For each SupplierOrder loaded there, it
   * builds the array of OrderChain records linked through order goods, in the same index order as
   * the orders.
   */
  public static class OrderChainCacheDef extends Stage {

    protected com.cm55.gs.orm.data.Table2<SupplierOrder> masterTable;

    public OrderChainCacheDef(com.cm55.gs.orm.data.Table2<SupplierOrder> masterTable) {
      this.masterTable = masterTable;
    }

    @Override
    protected void loadChunk(DataCache dataCache) {

      if (log.isTraceEnabled()) log.trace("OrderToChainDef.createCache");

      // マスタの注文
      SupplierOrder[] orders = (SupplierOrder[]) dataCache.getData(masterTable);
      // Order ids are taken in array order, so chains[i] below lines up with orders[i].
      final Long[] orderIds = new Converter<SupplierOrder, Long>(Long.class) {
        @Override
        public Long convert(SupplierOrder x) {
          return x.f_id;
        }
      }.toTypedArray(orders);

      if (log.isTraceEnabled()) {
        for (SupplierOrder order: orders) {
          log.trace("order " + order);
        }
      }

      final Map<Long, Long[]> orderMap = new HashMap<Long, Long[]>();

      // Joins chain to order goods to supplier order and keeps only orders in the loaded set.
      // Ordering by order id, then chain id, makes each per-order id array ascending.
      session.queryAsync(null,
              "select SO.f_id,OC.f_id from gs_cust_order_chain OC " +
              " left outer join gs_supp_order_goods OG on OC.coc_supp_order_goods_id=OG.f_id" +
              " left outer join gs_supp_order SO on SO.f_id=OG.sog_supp_order_id " +
              " where SO.f_id in ([)" +
              " order by SO.f_id,OC.f_id"
              , new Object[] {orderIds},
              new QueryResult.RowCallback() {
                public void onRow(QueryResult qr) {
                  Long orderId = (Long)qr.getObject(0);
                  Long chainId = (Long)qr.getObject(1);
                  // Grows the per-order Long array by one id per row; the first row of an order
                  // passes null as the existing array.
                  orderMap.put(orderId,  ArrayUtils.appendWithType( orderMap.get(orderId), chainId, Long.class));
                }
      });

      OrderChain[][] chains = new OrderChain[orders.length][];
      final OrderChainFinder store = (OrderChainFinder)session.getStore(OrderChain.class);
      for (int i = 0; i< chains.length; i++) {
        Long[] ids = orderMap.get(orderIds[i]);
        // Orders with no linked chain records get an empty array, never null.
        if (ids == null) {
          chains[i] = new OrderChain[0];
        } else {
          chains[i] = new Converter<Long, OrderChain>(OrderChain.class) {
            @Override
            public OrderChain convert(Long id) {
              // Each id is loaded separately through the store's findById.
              return store.findById(id);
            }
          }.toTypedArray(ids);
        }
      }
      // The result is stored under this stage as an array of arrays parallel to the master orders.
      dataCache.putData(this, chains);
    }
  }
}
