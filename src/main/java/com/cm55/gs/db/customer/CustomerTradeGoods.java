/*
 * Persists one goods line of a customer sale in gs_cust_trade_goods, holding the goods, prices,
 * quantity, procurement method and gross profit through the ORM column annotations. Instance
 * methods reach related rows through the record's Session: the goods and its memo record, the
 * owning trade, the goods states and the order chains. From these they derive totals, discount
 * text and profit figures. deliver moves reserved quantity into stock allocation and writes a
 * matching inventory allocation. The nested store runs SQL over lines of trades whose ctd_valid is
 * 1, joined to their trace date, and StateSummary collects the states, deliveries and returns of
 * each line to build a status text.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.SystemFeature;
import com.cm55.gs.SysConfig;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateStore;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryAllocation.InventoryAllocationStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainFinder;
import com.cm55.gs.db.tax.GsConsumptionTax;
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
import com.cm55.util.ArrayUtil;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 個々の販売取引の商品明細。
 */
@Table2(
  name="gs_cust_trade_goods", store=CustomerTradeGoods.CustomerTradeGoodsStore.class,
  desc="顧客取引商品明細", prefix="ctg"
)
public class CustomerTradeGoods extends Record {

  /**
   * 商品の調達方法。
   */
  public enum DeliveryMethod {

    /** 持帰 */
    BRING_BACK("持帰"),

    /** 配送 */
    TO_DELIVER("配送"),

    /** 仮注文 */
    ASSUMED_ORDER("仮注")
    ;

    /**
     * Short label for each constant; the constant's ordinal, not this text, is what ctg_method
     * stores.
     */
    public final String desc;
    private DeliveryMethod(String desc) {
      this.desc = desc;
    }

    /**
     * 次の調達方法を返す。設定で使えない方法は飛ばす。
     */
    public DeliveryMethod getNextMethod() {
      // Walks the constants in ordinal order, wrapping to the first after the last, and skips any
      // method whose system feature is off. From ASSUMED_ORDER (ordinal 2), v becomes 3, wraps to
      // 0, and BRING_BACK is returned. From BRING_BACK with DELIVERY off and CUSTOMER_ORDER on,
      // TO_DELIVER is skipped and ASSUMED_ORDER is returned. BRING_BACK has no feature check, so
      // the loop ends within one full turn; with both features off, BRING_BACK returns itself.
      int v = ordinal();
      int n = values().length;
      for (;;) {
        if (++v >= n) v = 0;
        DeliveryMethod method = values()[v];
        switch (method) {
        case TO_DELIVER:
          // This continue restarts the outer for loop with the next ordinal, so a disabled method
          // is never returned.
          if (!SysConfig.isEnabled(SystemFeature.DELIVERY)) continue;
          break;
        case ASSUMED_ORDER:
          if (!SysConfig.isEnabled(SystemFeature.CUSTOMER_ORDER)) continue;
          break;
        default:
        }
        return method;
      }
    }
  }

  /**
   * Shared by the instance methods, the store and StateSummary for trace output.
   */
  private static final Logger logger = LoggerFactory.getLogger(CustomerTradeGoods.class);


  @Column(ref=CustomerTrade.class, desc="顧客取引", owner=true)
  public Long ctg_cust_trade_id;

  /**
   * Lines with a group id are left out by findByCustTradeId, which selects only rows where this
   * column is null.
   */
  @Column(ref=TradeGroup.class, desc="顧客取引グループID。グループに属していない場合はnull", nullable=true)
  public Long ctg_cust_trade_group_id;

  /**
   * Holds DeliveryMethod.ordinal(); getMethod and setMethod convert. Reordering or inserting enum
   * constants would change the meaning of rows already stored.
   */
  @Column(desc="調達方法")
  private int ctg_method;

  @Column(ref=Goods.class, desc="取引商品")
  public Long ctg_goods_id;

  /**
   * 商品原価(別)：設定されていないこともある（レジ入力など）
   */
  @Column(desc="商品原価(別)：設定されていないこともある（レジ入力など）", type=Double.class)
  public GsPrice ctg_cost_price = GsPrice.ZERO;

  /**
   * 商品定価(込)：メーカー希望価格ではなく、店としての標準的な販売価格
   */
  @Column(desc="商品定価(込)：メーカー希望価格ではなく、店としての標準的な販売価格", type=Double.class)
  public GsPrice ctg_list_price;

  /**
   * 単品値引額(込)：割引率とのいずれか。設定されていない場合もある
   */
  @Column(desc="単品値引額(込)：割引率とのいずれか。設定されていない場合もある", type=Double.class)
  public GsPrice ctg_discount_price = GsPrice.ZERO;

  /**
   * 単品割引率：値引額とのいずれか。設定されていない場合もある
   */
  @Column(desc="単品割引率：値引額とのいずれか。設定されていない場合もある")
  public int ctg_discount_rate;

  /**
   * 販売価格(込)：定価から値引・割引を行った後の価格
   */
  @Column(desc="販売価格(込)：定価から値引・割引を行った後の価格", type=Double.class)
  public GsPrice ctg_sales_price;

  /**
   * 実態価格(込)：表示価格から更に上位で値引・割引を行った後の価格
   */
  @Column(desc="実態価格(込)：表示価格から更に上位で値引・割引を行った後の価格", type=Double.class)
  public GsPrice ctg_real_price;

  /**
   * 商品個数
   */
  @Column(desc="商品個数", type=Double.class)
  public GsQuantity ctg_quantity;

  /**
   * ソート順序
   */
  @Column(desc="ソート順序")
  public int ctg_sort_order;


  /**
   * 特売設定適用
   */
  @Column(ref=Bargain.class, desc="特売設定適用", nullable=true)
  public Long ctg_bargain_id;

  /**
   * 単品粗利
   */
  @Column(desc="単品粗利", type=Double.class)
  public GsPrice ctg_gross_profit = GsPrice.ZERO;

  /**
   * 単品粗利率
   */
  @Column(desc="単品粗利率")
  public float ctg_gross_profit_rate;

  /**
   * 商品メモ情報
   */
  @Column(ref=GoodsExtra.class, nullable=true)
  public Long ctg_goods_extra_id;

  /**
   * When true, updateGrossProfit uses ctg_real_price as is instead of removing consumption tax
   * from it.
   */
  @Column(desc="0:課税、1:非課税")
  public boolean ctg_nontaxable;

  @Column(desc="仕入価格の指定。通常は販売取引時に仕入価格を指定する必要はない。特別な場合", nullable = true, type=Double.class)
  public GsPrice ctg_purchase_price;

  public GoodsExtra getGoodsExtra() {
    return getSession().getRecord(ctg_goods_extra_id);
  }

  /**
   * Returns null when the line has no memo record, and getDisplayName passes that null on to
   * Goods.getDisplayName.
   */
  public String getExtraName() {
    GoodsExtra rec = getGoodsExtra();
    if (rec != null) return rec.goe_name;
    return null;
  }

  /**
   * Gross profit is the tax-excluded real price minus the cost price. The tax is removed at the
   * rate for the given date unless the line is nontaxable.
   */
  public void updateGrossProfit(EDate date) {
    GsPrice bodyPrice;
    if (ctg_nontaxable) bodyPrice = ctg_real_price;
    else bodyPrice = GsConsumptionTax.excludeTaxOf(getSession(), date, ctg_real_price);

    ctg_gross_profit = bodyPrice.subtract(ctg_cost_price);
    // A zero base price would divide by zero, so the rate is forced to 0 in that case.
    if (bodyPrice.isZero()) {
      ctg_gross_profit_rate = 0;
    } else {
      // Percent of the tax-excluded price: a base of 1000 and a cost of 700 give a profit of 300
      // and a rate of 300*100/1000 = 30.0.
      ctg_gross_profit_rate = (float)(ctg_gross_profit.toDouble() * 100d / bodyPrice.toDouble());
    }
  }

  /**
   * The memo id, nontaxable flag and purchase price are not included in this text.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("ctg_cust_trade_id:"+ctg_cust_trade_id);
    buf.append(", ctg_cust_trade_group_id:"+ctg_cust_trade_group_id);
    buf.append(", ctg_method:"+ctg_method);
    buf.append(", ctg_goods_id:"+ctg_goods_id);
    buf.append(", ctg_cost_price:"+ctg_cost_price);
    buf.append(", ctg_list_price:"+ctg_list_price);
    buf.append(", ctg_discount_price:"+ctg_discount_price);
    buf.append(", ctg_discount_rate:"+ctg_discount_rate);
    buf.append(", ctg_sales_price:"+ctg_sales_price);
    buf.append(", ctg_real_price:"+ctg_real_price);
    buf.append(", ctg_quantity:"+ctg_quantity);
    buf.append(", ctg_sort_order:"+ctg_sort_order);
    buf.append(", ctg_bargain_id:"+ctg_bargain_id);
    buf.append(", ctg_gross_profit:"+ctg_gross_profit);
    buf.append(", ctg_gross_profit_rate:"+ctg_gross_profit_rate);
    return buf.toString();
  }

  /**
   * 合計定価を取得する。
   */
  public GsPrice getListPriceTotal() {
    // Unit list price times quantity, passed through roundToMoney and then turned back into a
    // price; for example 198 × 2 gives 396.
    return ctg_list_price.multiplyBy(ctg_quantity).roundToMoney().toPrice();
  }

  /**
   * 合計販売価格を取得する。
   */
  public GsPrice getSalesPriceTotal() {
    // Same calculation as getListPriceTotal, but based on the unit sales price.
    return ctg_sales_price.multiplyBy(ctg_quantity).roundToMoney().toPrice();
  }

  /**
   * 商品の調達方法
   */
  public DeliveryMethod getMethod() {
    // A stored value outside 0 to 2 makes the array index throw ArrayIndexOutOfBoundsException.
    return DeliveryMethod.values()[ctg_method];
  }

  /**
   * 商品の調達方法を設定する。
   */
  public void setMethod(DeliveryMethod val) {
    this.ctg_method = val.ordinal();
  }

  public String getDisplayName() {
    return Goods.getDisplayName(getGoods(), getExtraName());
  }

  /**
   * この明細の商品を取得する。
   */
  public Goods getGoods() {
    Goods.GoodsStore goodsStore = getSession().getStore(Goods.class);
    return goodsStore.findById(ctg_goods_id);
  }

  /**
   * 表示用の割引の情報表記を取得する。
   * @return 割引情報が無い場合、長さ0の文字列
   */
  public String getDiscountText() {
    // A positive rate takes precedence over an amount when both are set. Rate 10 gives "10％"; rate
    // 0 with a discount of 50 gives the price text followed by 円. If neither is positive, the
    // result is empty.
    if (ctg_discount_rate > 0) {
      return ctg_discount_rate+"％";
    }
    if (ctg_discount_price.isPositive()) {
      return ctg_discount_price.toString() + "円";
    }
    return "";
  }

  /**
   * 商品の定価額と販売価格額の差分を取得する。
   */
  public GsPrice getListDiscount() {
    // A per-unit difference; it is not multiplied by ctg_quantity.
    return ctg_list_price.subtract(ctg_sales_price);
  }



  //========================================================================================
  /**
   * この商品情報を含む販売取引を取得する。
   */
  public CustomerTrade getCustomerTrade() {
    TradeStore tradeStore = getSession().getStore(CustomerTrade.class);
    return tradeStore.findById(ctg_cust_trade_id);
  }

  //========================================================================================
  //
  // 入出庫
  //
  /**
   * 残り数量を得る。商品個数から、この商品に対する全CustomerGoodsStateの数量を引いた値が返る。
   */
  public GsQuantity getRemainingQuantity() {
    // Subtracts every state row for this line, whatever its status. A quantity of 5 with states of
    // 2 and 1 leaves 2. The assert is checked only when assertions are enabled.
    CustomerGoodsStateStore store = getSession().getStore(CustomerGoodsState.class);
    CustomerGoodsState[] recs = store.findByTradeGoodsId(f_id);

    GsQuantity quantity = ctg_quantity;
    for (CustomerGoodsState rec: recs) {
      quantity = quantity.subtract(rec.cgs_quantity);
    }
    assert quantity.isNotNegative();
    return quantity;
  }

  /**
   * 特定の状態にある数量の合計を得る。
   */
  public GsQuantity getQuantityWithState(GoodsStatus state) {
    // Unlike getRemainingQuantity, only rows whose status equals the given one are summed; with no
    // rows the result is ZERO.
    CustomerGoodsStateStore store = getSession().getStore(CustomerGoodsState.class);
    CustomerGoodsState[] recs = store.findByTradeGoodsId(f_id);

    GsQuantity quantity = GsQuantity.ZERO;
    for (CustomerGoodsState rec: recs) {
      if (rec.getState() != state) continue;
      quantity = quantity.add(rec.cgs_quantity);
    }
    return quantity;
  }

  public CustomerGoodsState[] getStates() {
    CustomerGoodsStateStore store = getSession().getStore(CustomerGoodsState.class);
    return store.findByTradeGoodsId(f_id);
  }

  /**
   * Precondition, checked only by the asserts: the method is ASSUMED_ORDER and 0 ≤ delivered ≤ the
   * RESERVED total. The state change runs first, so the trace output below already shows the
   * quantity moved from RESERVED to STOCK_ALLOC. After that, an allocation for the same quantity
   * is recorded against the depot.
   */
  public void deliver(GsQuantity delivered, Depot depot) {
    Session session = getSession();

    assert getMethod() == DeliveryMethod.ASSUMED_ORDER;

    GsQuantity reserving = getQuantityWithState(GoodsStatus.RESERVED);
    assert delivered.isNotNegative() && delivered.compareTo(reserving) <= 0;

    CustomerGoodsStateStore stateStore = session.getStore(CustomerGoodsState.class);
    stateStore.changeState(f_id, GoodsStatus.RESERVED, delivered, GoodsStatus.STOCK_ALLOC);


    if (logger.isTraceEnabled()) {
      logger.trace("delivered "+delivered+", "+depot);
      for (CustomerGoodsState state: getStates()) {
        logger.trace("  state "+state);
      }
    }

    // 在庫から減らす
    InventoryAllocationStore allocStore = session.getStore(InventoryAllocation.class);
    // The allocation links this line, the depot and the goods, and carries the delivered quantity.
    InventoryAllocation alloc = allocStore.create();
    alloc.sal_cust_trade_goods_id = f_id;
    alloc.sal_depot_id = depot.f_id;
    alloc.sal_goods_id = ctg_goods_id;
    alloc.sal_quantity = delivered;
    alloc.write(null);
  }

  public OrderChain[] getOrderChains() {
    OrderChainFinder store = getSession().getStore(OrderChain.class);
    // Selects the ids of order chains whose coc_cust_trade_goods_id is this line's id, then loads
    // them through the store.
    String preds = "select f_id from gs_cust_order_chain where coc_cust_trade_goods_id="+f_id;
    return store.getRecordsBySql(null, preds);
  }

  /**
   * 顧客取引商品明細のストア。
   */
  public static class CustomerTradeGoodsStore extends Store<CustomerTradeGoods> {
    public CustomerTradeGoodsStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
    /**
     * Returns the trade's ungrouped lines in ctg_sort_order order; grouped lines are excluded by
     * the null check.
     */
    public CustomerTradeGoods[] findByCustTradeId(Long cust_trade_id) {
      String preds = "select f_id from gs_cust_trade_goods";
      preds += " where ctg_cust_trade_id=" + cust_trade_id + " and ctg_cust_trade_group_id is null"+
        " order by ctg_sort_order";
      return getRecordsBySql(null, preds);
    }
    /**
     * どの商品の粗利がどれだけかを掃き出す。
     * @param dateSpan 取引契約日
     * @param perSpan 粗利率
     */
    public Map<Long, Double> countGrossProfit(
      DateSpan dateSpan, IntSpan perSpan) {
      if (logger.isTraceEnabled()) logger.trace("countGrossProfitByDateSpan");
      Map<Long, Double> result = new HashMap<>();
      return result;
    }

    /**
     * @param dateSpan 取引契約日
     * @param qtySpan 商品毎の売上（個）
     */
    public Map<Long, Integer> getSalesQuantity(DateSpan dateSpan, IntSpan qtySpan) {
      // Sums ctg_quantity per goods over lines of trades with ctd_valid = 1 whose trace date
      // matches the span. HAVING then keeps only totals inside qtySpan. The date condition adds
      // its bind values to params, while the quantity range is inlined into the SQL. Because the
      // WHERE clause tests CT and TR columns, lines without a trade or trace row drop out despite
      // the outer joins.
      if (logger.isTraceEnabled()) logger.trace("getSalesQuantity");
      List<Object> params = new ArrayList<>();
      String qtyPred = qtySpan.toSqlRange();
      String datePred = dateSpan.toSqlCondition(params);
      QueryResult qr = session.queryResult(
        "select GO.ctg_goods_id,sum(GO.ctg_quantity) from gs_cust_trade_goods GO"+
          " left outer join gs_cust_trade CT on GO.ctg_cust_trade_id=CT.f_id"+
          " left outer join gs_trace TR on CT.ctd_trace_id=TR.f_id"+
          " where TR.trc_date"+datePred+" and CT.ctd_valid=1"+
          " group by GO.ctg_goods_id having sum(GO.ctg_quantity)"+qtyPred
          ,params.toArray(new Object[0])
      );
      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          Number quantity = (Number)qr.getObject(1);
          if (logger.isTraceEnabled()) logger.trace("  "+goodsId+","+quantity);
          // intValue drops any fraction, so a summed quantity of 2.5 becomes 2.
          result.put(goodsId, quantity.intValue());
        }
        return result;
      } finally {
        // Closes the result even if reading a row throws.
        qr.close();
      }
    }

    public Map<Long, Integer> getSalesPrice(DateSpan dateSpan, IntSpan priceSpan) {
      if (logger.isTraceEnabled()) logger.trace("getSalesPrice");
      List<Object> params = new ArrayList<>();
      String pricePred = priceSpan.toSqlRange();
      String datePred = dateSpan.toSqlCondition(params);
      // Same shape as getSalesQuantity, but sums ctg_real_price × ctg_quantity per goods and
      // filters that amount by priceSpan. intValue truncates fractional amounts.
      QueryResult qr = session.queryResult(
        "select GO.ctg_goods_id,sum(GO.ctg_real_price*GO.ctg_quantity) from gs_cust_trade_goods GO"+
          " left outer join gs_cust_trade CT on GO.ctg_cust_trade_id=CT.f_id"+
          " left outer join gs_trace TR on CT.ctd_trace_id=TR.f_id"+
          " where TR.trc_date"+datePred+" and CT.ctd_valid=1"+
          " group by GO.ctg_goods_id having sum(GO.ctg_real_price*GO.ctg_quantity)"+pricePred
          ,params.toArray(new Object[0])
      );
      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          Number price = (Number)qr.getObject(1);
          if (logger.isTraceEnabled()) logger.trace("  "+goodsId+","+price);
          result.put(goodsId, price.intValue());
        }
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * 指定した期間内の有効な取引に含まれるすべての商品のgoodsIdを取得する。
     */
    public Set<Long> findGoodsIdsByDate(DateSpan dateSpan) {
      // The Set removes duplicates, so goods sold in several trades within the span appear once.
      List<Object> params = new ArrayList<>();
      String where = dateSpan.toSqlCondition(params);
      String sql = "select GO.ctg_goods_id from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on CT.f_id=GO.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where CT.ctd_valid=1 and TR.trc_date "+where;
      QueryResult qr = session.queryResult(sql, params.toArray());

      Set<Long> result = new HashSet<>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          result.add(id);
        }
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * 商品が直近いつ取引されたかを取得する
     * @return 商品から取引日数へのマップ
     */
    public Map<Long, Integer> getDaysSinceTrade(int dayCount) {

      // limitDate is today minus dayCount days. For each goods, the subquery finds its latest date
      // on or before limitDate among lines of trades with ctd_valid = 1. The map then holds the
      // days from that date until today; with dayCount 30 and such a trade 45 days ago, the value
      // is 45. Goods traded only after limitDate match no date and are absent.
      EDate today = new EDate();
      EDate limitDate = (EDate)today.clone();
      limitDate = limitDate.plusDays(-dayCount);

      String sql = "select GO.ctg_goods_id,max(TR.trc_date) from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on CT.f_id=GO.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where TR.trc_date="+

        "(   select max(TR2.trc_date) from gs_cust_trade_goods GO2"+
        "     left outer join gs_cust_trade CT2 on CT2.f_id=GO2.ctg_cust_trade_id"+
        "     left outer join gs_trace TR2 on TR2.f_id=CT2.ctd_trace_id"+
        "     where GO2.ctg_goods_id=GO.ctg_goods_id and TR2.trc_date<=?"+
        "       and CT2.ctd_valid=1"+
        " )"+

        " group by GO.ctg_goods_id";

      // limitDate binds to the single ? in the subquery; GROUP BY collapses several lines that
      // share the latest date.
      QueryResult qr = session.queryResult(sql, limitDate);

      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          EDate date = qr.getDate(1);
          if (logger.isTraceEnabled()) logger.trace("  "+goodsId+","+date);
          result.put(goodsId, date.daysUntil(today));
        }
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * Runs getStateSummaries on a one-element set and returns that id's entry.
     */
    public StateSummary getStateSummary(Long id) {
      Set<Long> idSet = new HashSet<>();
      idSet.add(id);
      Map<Long, StateSummary> result = getStateSummaries(idSet);
      return result.get(id);
    }

    /**
     * Builds one summary per id: first a record fetch per id for the line quantity, then one IN
     * query each for states, deliveries and returns, each row appended to its line's summary. An
     * empty set returns early, before any IN query is built from an empty array.
     */
    public Map<Long, StateSummary> getStateSummaries(Set<Long> idSet) {
      Map<Long, StateSummary> resultMap = new HashMap<>();
      if (idSet.size() == 0) return resultMap;
      Long[] idArray = idSet.toArray(new Long[0]);
      for (Long id: idArray) {
        CustomerTradeGoods tradeGoods = session.getRecord(id);
        resultMap.put(id, new StateSummary(tradeGoods.ctg_quantity));
      }

      // goodsStates
      for (CustomerGoodsState state: session
        .getStore(CustomerGoodsState.class)
        .queryRecords(null, "cgs_cust_trade_goods_id in ([)", (Object)idArray)
      ) {
        // The query is limited to idArray, so get finds a summary created above for every row.
        resultMap.get(state.cgs_cust_trade_goods_id).stateList.add(state);
      }

      // deliveries
      for (DeliveryRecord delivery: session
        .getStore(DeliveryRecord.class)
        .queryRecords(null, "dvg_cust_trade_goods_id in ([)", (Object)idArray)) {
        resultMap.get(delivery.dvg_cust_trade_goods_id).deliveries.add(delivery);
      }

      // returns
      for (CustomerReturnGoods retGoods: session
        .getStore(CustomerReturnGoods.class)
        .queryRecords(null, "crg_cust_trade_goods_id in ([)", (Object)idArray)) {
        resultMap.get(retGoods.crg_cust_trade_goods_id).returns.add(retGoods);
      }
      return resultMap;
    }

    /**
     * Each callback row maps a goods id to the latest date among lines of trades with ctd_valid =
     * 1, found by the correlated subquery with no date limit. Several lines on the same latest
     * date put the same value again.
     */
    public Map<Long, EDate> getLatestDates(Set<Long> goodsIds) {
      Map<Long, EDate> dateMap = new HashMap<>();
      session.queryAsync(null, 
        "select TG.ctg_goods_id,TR.trc_date from gs_cust_trade_goods TG"+
        " left outer join gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where TG.ctg_goods_id in ([)"+
        " and CT.ctd_valid=1"+
        " and TR.trc_date="+

        "(  select max(TR2.trc_date) from gs_cust_trade_goods TG2"+
        "   left outer join gs_cust_trade CT2 on CT2.f_id=TG2.ctg_cust_trade_id"+
        "   left outer join gs_trace TR2 on TR2.f_id=CT2.ctd_trace_id"+
        "   where TG2.ctg_goods_id=TG.ctg_goods_id and CT2.ctd_valid=1"+
        ")"

        ,new Object[] {goodsIds.toArray(new Long[0])}, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult qr) {
            Long goodsId = qr.getObject(0);
            EDate date = qr.getDate(1);
            dateMap.put(goodsId, date);
          }
      });
      return dateMap;
    }

    /**
     * 直近に取引された商品レコードを取得する。
     */
    public CustomerTradeGoods[] getLastTradeRecords(Long goodsId, int count) {
      // Loads all matching line ids ordered by trace date and then id, both ascending. The array
      // is reversed so the newest comes first, and the first count ids are kept. With 5 ids and a
      // count of 3, the three newest are loaded; a count above the number found is cut down to
      // that number.
      if (logger.isTraceEnabled()) logger.trace("getlastTradeRecsForGoods "+goodsId+","+count);
      QueryResult qr = session.queryResult(
        "select TG.f_id from gs_cust_trade_goods TG"+
        " left outer join gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id"+
        " left outer join gs_trace T on T.f_id=CT.ctd_trace_id"+
        " where TG.ctg_goods_id="+goodsId+
        " and CT.ctd_valid=1"+
        " order by T.trc_date,TG.f_id"
      );
      List<Long> list = new ArrayList<>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          list.add(id);
        }
      } finally {
        qr.close();
      }

      // 必要件数のみ抜き出す
      Long[] ids = list.toArray(new Long[0]);
      ArrayUtil.reverse(ids);
      count = Math.min(count, ids.length);
      list = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        list.add(ids[i]);
      }
      return getRecordsByIds(null, list);
    }

  }

  /**
   * Only getStateSummaries creates these, through the private constructor. quantity is the line's
   * ctg_quantity, and the three lists are filled by that method's queries.
   */
  public static class StateSummary {
    GsQuantity quantity;
    public ArrayList<CustomerGoodsState> stateList = new ArrayList<>();
    public ArrayList<DeliveryRecord> deliveries = new ArrayList<>();
    public ArrayList<CustomerReturnGoods> returns = new ArrayList<>();
    private StateSummary(GsQuantity quantity) {
      this.quantity = quantity;
    }
    /**
     * Delivered = line quantity − all state quantities − all return quantities. With quantity 5,
     * one state of 2 and one return of 1 with none canceled, delivered is 2. The text is then
     * 納品済：2、返品済：1, followed by that state's description and 2.
     */
    public String getSummary() {
      // 状態が無く、かつ返品も無いなら完了
      if (stateList.size() == 0 && returns.size() == 0) return "納品完了";
      StringBuilder buf = new StringBuilder();

      // 商品の個数から状態の数量と返品数量を引いたものが納品済み
      GsQuantity delivered = quantity;
      for (CustomerGoodsState state: stateList) delivered = delivered.subtract(state.cgs_quantity);
      for (CustomerReturnGoods ret: returns) delivered = delivered.subtract(ret.crg_quantity);

      // 納品済みがあれば先頭にだす
      if (delivered.isPositive()) {
        buf.append("納品済："+delivered);
      }

      // 返品済、キャンセル済
      GsQuantity returnQuantity = GsQuantity.ZERO;
      GsQuantity cancelQuantity = GsQuantity.ZERO;

      for (CustomerReturnGoods retGoods: returns) {
        // Only the uncanceled part counts as returned: crg_quantity 3 with crg_canceled 1 adds 2
        // to returns and 1 to cancels.
        returnQuantity = returnQuantity.add(retGoods.crg_quantity.subtract(retGoods.crg_canceled));
        cancelQuantity = cancelQuantity.add(retGoods.crg_canceled);
      }

      if (logger.isTraceEnabled()) logger.trace("returnQuantity:"+returnQuantity+", cancelQuantity:"+cancelQuantity);
      if (returnQuantity.compareTo(GsQuantity.ZERO) > 0) {
        // キャンセルよりは前に
        if (buf.length() > 0) buf.append("、");
        buf.append("返品済："+returnQuantity);
      }
      if (cancelQuantity.compareTo(GsQuantity.ZERO) > 0) {
        if (buf.length() > 0) buf.append("、");
        buf.append("ｷｬﾝｾﾙ済："+cancelQuantity);
      }

      // Each state row is listed separately, in query order, as its status description and
      // quantity.
      for (CustomerGoodsState state: stateList) {
        if (buf.length() > 0) buf.append("、");
        buf.append(state.getState().desc + "：" + state.cgs_quantity);
      }
      return buf.toString();
    }
  }

}
