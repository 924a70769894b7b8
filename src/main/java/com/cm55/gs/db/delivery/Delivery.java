/*
 * Represents one delivery run stored in gs_delivery, holding its state as an ordinal of
 * DeliveryState, an optional trace link and a transient list of DeliveryCustomer rows.
 * loadCustomers fills that list in delivery order and has each customer load its goods, and
 * complete() and countAllDelivered depend on that data. complete() marks the run finished,
 * prepares every goods record, maps the goods to their customer trades and rewrites each trade's
 * state. delete(boolean) and DeliveryStore.deleteOlderThan remove a run with its customer and
 * goods rows inside session transactions, and DeliveryMapping chains the delivery to Trace, Staff
 * and Person schemas.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 配送レコード。
 */
@Table2(tableName = "gs_delivery", entityType = Delivery.DeliveryStore.class,
uniqueKeys={"0:dvy_state","1:dvy_close_number"}, sequence = "dvy")
public class Delivery extends Record {

  /**
   * 配送状態
   */
  public static enum DeliveryState {
    /**
     * The ordinals are what dvy_state stores, so PREPARING=0, PROCESSING=1, COMPLETED=2, and
     * reordering or inserting constants would change the meaning of stored rows.
     */
    PREPARING("準備中"),
    PROCESSING("配送中"),
    COMPLETED("完了")
    ;
    
    public final String desc;
    DeliveryState(String desc) {
      this.desc = desc;
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(Delivery.class);
  
  /**
   * トレース
   */
  @Column(references = Trace.class, comment="トレース", nullable=true)
  public Long dvy_trace_id;  
  
  /** 備考 */
  @Column(size=0, comment = "備考", nullable=true)
  public String dvy_remarks;
  
  /** 状態 */
  @Column(comment = "状態")
  public int dvy_state;

  /**
   * 締め番号。使われていない。
   */
  @Column(comment = "締め番号。使用していない")
  public int dvy_close_number;
  
  // Stays null until loadCustomers runs, and countAllDelivered and complete both iterate it.
  public transient ArrayList<DeliveryCustomer> customers;

  
  /**
   * トレースを取得。
   */
  public Trace getTrace() {    
    // dvy_trace_id may be null because the column is nullable, and the lookup is handed that value
    // as is.
    Trace.TraceStore store = (Trace.TraceStore)getSession().getRelated(Trace.class);
    return store.getRecord(dvy_trace_id);    
  }

  public DeliveryState getState() {
    // Maps the stored ordinal back to a constant, for example dvy_state 1 gives PROCESSING, while
    // a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
    return DeliveryState.values()[dvy_state];
  }

  public void setState(DeliveryState state) {
    this.dvy_state = state.ordinal();
  }

  /**
   * 顧客配送の数
   * 保留中の取引IDを持つ顧客配送の数をカウントする
   */
  public int countAllDelivered() {
    int count = 0;
    // Requires loadCustomers to have run first, since both customers and each customer's goodsList
    // must be non-null.
    for (DeliveryCustomer customer: customers) {
      // A customer counts once if its cached pending trade set is non-empty, whatever the set's
      // size.
      if (customer.getPendingTradeIds().size() > 0) count++;
    }
    return count;
  }
  
  /**
   * 配送完了状態にする。各配送商品を更新し、対応する顧客取引の状態を再計算する
   */
  public void complete() {
    
    // 顧客取引を読み取る
    loadCustomers();
    
    // 配送状態更新
    setState(DeliveryState.COMPLETED);
    
    // Every goods record is prepared before trade states are recalculated, so the recalculation
    // sees the completed goods.
    for (DeliveryCustomer customer: customers) {
      for (DeliveryRecord goods: customer.goodsList) {
        goods.prepareForCompletion();
      }
    }
    
    // 今回対象となった顧客取引商品ID
    Set<Long>custTradeGoodsIds = new HashSet<>();
    // A HashSet is used because several goods can point at the same trade goods ID.
    for (DeliveryCustomer customer: customers) {
      for (DeliveryRecord goods: customer.goodsList) {
        custTradeGoodsIds.add(goods.dvg_cust_trade_goods_id);
      }
    }
    
    // 取引商品IDから顧客取引IDを得る
    Set<Long> custTradeIds = new HashSet<>();
    // The ID array is passed as the single parameter bound to the ([) list.
    QueryResult qr = getSession().queryResult("select ctg_cust_trade_id from gs_cust_trade_goods where f_id in ([)", 
        new Object[]{custTradeGoodsIds.toArray(new Long[0])});
    try {
      while (qr.next()) custTradeIds.add((Long)qr.getObject(0));        
    } finally {
      // Closed in finally so the result set is released even if a cast or read fails.
      qr.close();
    }
    
    // 対象となる顧客取引を読み込み、各々について状態を再計算して書き込む
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)getSession().getRelated(CustomerTrade.class);
    CustomerTrade[] custTrades = tradeStore.getRecordsByIds((ProgressInfo)null,  (Collection<Long>)custTradeIds);
    for (CustomerTrade custTrade: custTrades) {
      // Each distinct trade is recalculated and written once, even when several delivered goods
      // belong to it.
      custTrade.recalcState();
      custTrade.write(null);
    }
  }
  
  /**
   * この配送記録を削除する。
   * @param completedOnly trueならば配送完了状態の場合のみ、falseの場合はいつでも。
   */
  public boolean delete(boolean completedOnly) {
    // 完了のみの場合で完了でない場合、falseを返して終わる
    if (completedOnly && getState() != DeliveryState.COMPLETED) return false;
    // Opens a savepoint around the cascade, so the goods, customer and delivery rows are removed
    // together.
    Transaction savept = getSession().setSavePoint();
    try {
      // 顧客配送を削除
      for (DeliveryCustomer dTrade: queryCustomers()) {
        // この顧客配送の配送商品を削除
        for (DeliveryRecord dGoods: dTrade.queryGoods()) dGoods.delete(null);
        // この顧客配送を削除
        dTrade.delete(null);
      }
      // delivery削除
      this.delete(null);
      savept.commit();
      return true;
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * customersを読み取る
   * 配送順にソート済みのものが得られる
   */
  public void loadCustomers() {
    DeliveryCustomer.DeliveryCustomerStore customerStore = (DeliveryCustomer.DeliveryCustomerStore)getSession().getRelated(DeliveryCustomer.class);
    // Same query as queryCustomers, ordered by dvt_delivery_order.
    DeliveryCustomer[] customers = customerStore.getWhere(null, "dvt_delivery_id=" + f_id + " order by dvt_delivery_order");
    // Replaces any earlier list on every call, and each customer then loads its goods so goodsList
    // is ready for countAllDelivered and complete.
    this.customers = new ArrayList<>(Arrays.asList(customers));
    for (DeliveryCustomer rec: customers) rec.loadGoods();
  }
  
  // Returns a fresh array without storing it in customers or loading goods.
  public DeliveryCustomer[] queryCustomers() {
    DeliveryCustomer.DeliveryCustomerStore customerStore = (DeliveryCustomer.DeliveryCustomerStore)getSession().getRelated(DeliveryCustomer.class);
    return customerStore.getWhere(null, "dvt_delivery_id=" + f_id + " order by dvt_delivery_order");    
  }
    
  /**
   * ストア実装
   */
  public static class DeliveryStore extends Store<Delivery> {
    public DeliveryStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * 指定された状態の配送数を戻す
     */
    public int countByState(DeliveryState state) {
      // Counts rows whose stored ordinal matches the state, and a null count is read as 0.
      QueryResult qr = session.queryResult("select count(*) from gs_delivery where dvy_state=" + state.ordinal());
      try {
        qr.next();
        Number n =qr.getNumber(0);
        if (n == null) return 0;
        return n.intValue();
      } finally {
        qr.close();
      }
    }
    
    /**
     * 指定された日付よりも古いトレースを持つDeliveryのうち、完了状態のものを削除する。
     */
    public void deleteOlderThan(EDate date) {
      Transaction savept = session.setSavePoint();
      try {
        // Selects deliveries whose trace date is before the given date, and rows with no trace
        // have a null trc_date and fail the comparison.
        Set<Long> ids = session.querySet("select DVY.f_id from gs_delivery DVY left outer join gs_trace TRC on TRC.f_id=dvy_trace_id where trc_date < ?", date);
        for (Long id: ids) {
          Delivery delivery = session.getById(id);
          // Passing true makes delete skip runs that are not COMPLETED, which it reports by
          // returning false, and each delete opens its own savepoint inside this one.
          delivery.delete(true);
        }
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }
  
  /**
   * マッピング設定
   */
  public static class DeliveryMapping {
    
    public SchemaSet binding;
    
    public SchemaEntry<Delivery> deliveryRelation; 
    public SchemaRef traceRelation;
    public SchemaRef traceItemRelation;
    public SchemaRef traceDetailRelation;

    public DeliveryMapping(Session session) {
      // Each SchemaRef is attached to the entry before it, forming the chain delivery, Trace,
      // Staff, Person.
      binding = new SchemaSet(session, 
          deliveryRelation = new SchemaEntry<Delivery>(Delivery.class),
          traceRelation = new SchemaRef<>(Trace.class, deliveryRelation), 
          traceItemRelation = new SchemaRef<>(Staff.class, traceRelation),
          traceDetailRelation = new SchemaRef<>(Person.class, traceItemRelation)
          );
    }
  }

}
