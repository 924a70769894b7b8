/*
 * Maps one order group row, which has a unique serial, may be tied to a supplier order, and holds
 * price totals and a buying completion mark. Its detail lines (SuppOrderGoods) are looked up by
 * this group's id, and chains and customers are reached by walking from those lines. recalcStatus
 * rebuilds the done, adjust and buying totals and the mark from the lines and their balances. It
 * writes the row first and only then asks the parent supplier order to recalculate, so that step
 * runs after the new totals are stored. The nested store finds groups by supplier order or by
 * serial and manages a serial counter keyed by the table name.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.db.util.CounterService;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 発注グループ
 */
@Table2(tableName="gs_supp_order_group", entityType=OrderGroup.OrderGroupStore.class, prefix="sgr")
public class OrderGroup extends Record {

  private static final Logger log = LoggerFactory.getLogger(OrderGroup.class);
  
  /**
   * The counter that reserveSerials draws from is seeded by initSerialCounter from the maximum of
   * this column.
   */
  @Column(comment="シリアル番号。発注番号", unique=true)
  public int sgr_serial;
  
  /** 発注伝票 */
  @Column(comment="発注書ＩＤ", nullable=true, refer=SupplierOrder.class)
  public Long sgr_supp_order_id;
  
  /**
   * 発注計。発注時の伝票合計金額。発注以降は変更されることは無い
   */
  @Column(comment="発注計。発注時の伝票合計金額。発注以降は変更されることは無い", type=Double.class)
  public GsPrice sgr_total_price = GsPrice.ZERO;
  
  /**
   * 修正伝票計。修正した伝票合計金額。仕入処理等によって変更される。
   */
  @Column(comment="修正伝票計。修正した伝票合計金額。仕入処理等によって変更される。", type=Double.class)
  public GsPrice sgr_adjust_price = GsPrice.ZERO;
  
  /**
   * 入荷（あるいはキャンセル）計。入荷した商品の合計金額。入荷処理によって変更される。発注商品がすべて入荷しても発注金額とは一致するはず。
   */
  @Column(comment="入荷（あるいはキャンセル）計。入荷した商品の合計金額。入荷処理によって変更される。発注商品がすべて入荷しても発注金額とは一致するはず。", type=Double.class)
  public GsPrice sgr_done_price = GsPrice.ZERO;

  /**
   * この発注伝票に対する仕入金額合計。仕入が分割されていると発注合計金額と一致しない場合がある。
   */
  @Column(comment="この発注伝票に対する仕入金額合計。仕入が分割されていると、発注合計金額とは一致しない場合がある。", type=Double.class)
  public GsPrice sgr_buying_price = GsPrice.ZERO;
  
  /**
   * 仕入完了、無、半端を示す。
   */
  @Column(comment="この発注伝票に対する仕入の完了状態")
  public int sgr_buying_completed;
  
  /** 対応する発注伝票。 */
  public SupplierOrder getSuppOrder() {
    return (SupplierOrder) getSession().getById(sgr_supp_order_id);
  }
  
  /** 明細を得る。*/
  public SuppOrderGoods[] getOrderGoodsArray() {
    // Queries the goods store with this group's id and returns the same lines as
    // getOrderGoodsList.
    var store = (SuppOrderGoods.Store) getSession().getStore(SuppOrderGoods.class);
    return store.findByOrderGroupId(f_id);
  }

  /** 親となっているチェインをリストアップ。*/
  public OrderChain[] getOrderChains() {
    // Flattens the chains of every detail line into one array in line order; a chain returned by
    // two lines is added twice.
    List<OrderChain> list = new ArrayList<>();
    for (var orderGoods: getOrderGoodsList()) {
      for (var orderChain: orderGoods.getChains()) {
        list.add(orderChain);
      }
    }
    return list.toArray(new OrderChain[0]);
  }

  /** このグループを構成するチェークから遡ってカスタマーを得る。 */
  public Customer[] getCustomers() {
    // A set merges customers reached through several chains, so each appears once by the set's
    // equality, and the result order is not fixed.
    Set<Customer> set = new HashSet<>();
    for (var orderChain: getOrderChains()) {
      set.add(orderChain.getCustTradeGoods().getCustomerTrade().getCustomer());
    }
    return set.toArray(new Customer[0]);
  }
  
  /**
   * 仕入・修正等に基づいて「発注伝票グループ」の完了状態を再計算して設定する。
   */
  public void recalcStatus() {

    if (log.isTraceEnabled()) log.trace("recalcStatus ... ");

    // Read once and reused by every pass below, so the totals and the status come from the same
    // lines.
    var myGoods = getOrderGoodsList();

    /*
     * 入荷済み金額、修正済み金額を計算
     */
    sgr_done_price = GsPrice.ZERO;
    if (log.isTraceEnabled()) {
      for (var g: myGoods) log.trace(" --- "+g.f_id+","+System.identityHashCode(g)+", "+g.sog_quantity+","+g.sog_adjust_qty+","+g.sog_done);
    }
    // The done and adjust totals are rebuilt from zero on each call, not adjusted, so repeated
    // calls give the same result.
    for (var g: myGoods) sgr_done_price = sgr_done_price.addMoney(g.getDoneTotal());
    sgr_adjust_price = GsPrice.ZERO;
    for (var g: myGoods) sgr_adjust_price = sgr_adjust_price.addMoney(g.getAdjustTotal());
    if (log.isTraceEnabled()) log.trace("sgr_adjust_price:"+sgr_adjust_price+", sgr_done_price:"+sgr_done_price);

    /*
     * ステータス。
     * グループまたは商品のどれかに仕入が配分されていれば「仕入発生」、すべての商品の修正数が配分済み数に一致すれば「完了」とする。
     */
    boolean buyingOccurs = false;
    // Starts true, so a group with no lines at all ends up FULL.
    boolean completed = true;
    sgr_buying_price = GsPrice.ZERO;
    // Each line starts from its adjusted quantity and subtracts every balanced buying quantity.
    // For example, adjusted 10 with balances 6 and 4 leaves 0, while a single balance of 6 leaves
    // 4 and marks the group incomplete.
    for (var og: myGoods) {
      var orderQty = og.sog_adjust_qty;
      if (log.isTraceEnabled()) log.trace("orderGoods:"+orderQty);      
      for (var buyingGoods: og.getBalances()) {
        if (log.isTraceEnabled()) log.trace("buyingGoods:"+buyingGoods.sbg_quantity);
        orderQty = orderQty.subtract(buyingGoods.sbg_quantity);
        sgr_buying_price = sgr_buying_price.addMoney(buyingGoods.getAmount());
        // Any balance at all counts as buying having occurred, whatever its quantity.
        buyingOccurs = true;
      }
      // Only a positive remainder blocks completion, so a line bought beyond its quantity
      // (negative remainder) still counts as done.
      if (orderQty.isPositive()) completed = false;
    }
    // FULL takes priority. HALF needs at least one balance while some line is still short, and
    // NONE means lines are short and nothing was bought.
    if (completed) setCompletionStatus(CompletionMark.FULL);
    else if (buyingOccurs) setCompletionStatus(CompletionMark.HALF);
    else setCompletionStatus(CompletionMark.NONE);

    if (log.isTraceEnabled()) log.trace("sgr_buying_completed:"+sgr_buying_completed+", sgr_buying_price:"+sgr_buying_price);

    /*
     * 自身を書き込み
     */
    write(null);
    
    /*
     * 発注伝票も更新
     */
    if (sgr_supp_order_id != null) getSuppOrder().recalcStatus();
    
  }
  
  public SuppOrderGoods[] getOrderGoodsList() {
    var store = (SuppOrderGoods.Store) getSession().getStore(SuppOrderGoods.class);
    return store.findByOrderGroupId(f_id);
  }

  /*
   * 仕入グループ。仕入に対する配分を得る。
   */
  public BuyingGroup[] getBuyingGroups() {
    // Buying groups point at this group through their sgr_order_group_id column, so they are
    // selected by that condition rather than read from a field here.
    var store = (BuyingGroup.BuyingGroupStore) getSession().getStore(BuyingGroup.class);
    return store.getWhere(null, "sgr_order_group_id="+f_id);
  }

  public CompletionMark getCompletionStatus() {
    // The stored int is a CompletionMark ordinal, so reordering that enum's constants changes the
    // meaning of existing rows, and a value outside its range throws
    // ArrayIndexOutOfBoundsException.
    return CompletionMark.values()[sgr_buying_completed];
  }
  
  private void setCompletionStatus(CompletionMark type) {
    sgr_buying_completed = type.ordinal();
  }

  /* ******************************************************************* */
  public static class OrderGroupStore extends com.cm55.gs.orm.Store<OrderGroup> {

    public OrderGroupStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /** 発注伝票の発注グループを得る */
    public OrderGroup[] findBySuppOrder(SupplierOrder suppOrder) {
      // Returns one supplier order's groups sorted by ascending serial; for serials 7 and 3 the
      // comparator gives 4, so 3 comes first.
      var og = getWhere(null, "sgr_supp_order_id="+suppOrder.f_id);
      Arrays.sort(og, new Comparator<OrderGroup>() {
        @Override
        public int compare(OrderGroup o1, OrderGroup o2) {
          return o1.sgr_serial - o2.sgr_serial;
        }
      });
      return og;
    }

    public OrderGroup findBySerial(int serial) {
      return findOne("sgr_serial="+serial);
    }
    
    public CounterPack reserveSerials(int num) {
      // Delegates to the injected CounterService, using the table name as the counter key, and
      // returns the allocated pack.
      CounterService counterHandler = InjectorHolder.get(CounterService.class);
      return counterHandler.allocatePack(mapping.getTableName(), num);
    }

    public void initSerialCounter() {
      // Seeds the counter to one past the highest stored serial. An empty table gives a null max,
      // so the counter starts at 1, while a max of 41 gives 42.
      var qr = session.queryResult("select max(sgr_serial) from gs_supp_order_group");
      qr.next();
      Number n = (Number)qr.getObject(0);
      int s;
      if (n == null) {
        s = 1;
      } else {
        s = n.intValue() + 1;
      }
      CounterRecord.setCounter(session, mapping.getTableName(), s);
    }
  }
}
