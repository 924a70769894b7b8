/*
 * Loads the receivable trades once at construction, through the trade store's findReceivable with
 * an optional customer set, and keeps each one in a TradeSlot keyed by trade id. Callers pick
 * slots by amount range or by customer set, then pass the chosen array to createBinder, which
 * builds one TradeHandler per row under a single ReconcileBinder. Handlers hold reconcile amounts
 * in memory only, and every change goes through the binder, which dispatches a ChangeNotice to its
 * listeners. Database writes happen only in ReconcileBinder.reconcile, which updates each trade
 * with a positive amount and registers a PayAllocation row linking the trace, the receiving and
 * the trade.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 未収金・消込に関連するデータを処理する
 *
 *
 */
public class ReceivableModel {
  private static final Logger log = LoggerFactory.getLogger(ReceivableModel.class);

  /** Sessionオブジェクト */
  protected Session session;

  /** 取引IDでTradeSlotを保存するマップです。 */
  private Map<Long,TradeSlot> slotsByTradeId;

  /**
   * コンストラクタ
   * @param session ORM.Sessionオブジェクト
   */
  public ReceivableModel(Session session) {
    // Delegates with customerIds set to null, and that null is passed unchanged to findReceivable.
    this(session, null);
  }

  /**
   * コンストラクタ。customerIdsで指定された顧客についての未収金・消込である
   */
  public ReceivableModel(Session session, Set<Long> customerIds) {
    // This block only writes a count and the customer names to the trace log. It reads a Customer
    // record per id, so it runs only when trace logging is enabled.
    if (log.isTraceEnabled()) {
      if (customerIds != null) {
        log.trace("GsReceivableModel: " + customerIds.size());
        Customer.CustomerStore customerStore =
          (Customer.CustomerStore)session.getRelated(Customer.class);
        for (Long id: customerIds) {
          log.trace(" " + customerStore.getRecord(id).getName());
        }
      } else {
        log.trace("GsReceivableModel: no customerIds");
      }
    }

    this.session = session;
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
    CustomerTrade[] recs = tradeStore.findReceivable(customerIds);
    // The map is filled only here, so later calls see the trades as they were at construction. One
    // slot is kept per trade id, so a repeated id keeps the last trade.
    slotsByTradeId = new HashMap<>(recs.length);
    for (CustomerTrade trade: recs) {
      slotsByTradeId.put(trade.f_id, new TradeSlot(trade));
    }
  }

  /**
   * 取引に関する未収情報の保存、及びテーブル表示用のセルセット提供用のミニクラスです。
   *
   */
  public static class TradeSlot {
    /**
     * This is the trade record that every getter reads; it is public, and getTradeDate and
     * getCustomerName read it directly.
     */
    public CustomerTrade trade;
    public TradeSlot(CustomerTrade trade) {
      this.trade = trade;
    }

    public Long getTradeId() { return trade.f_id; }

    public Long getCustomerId() { return trade.ctd_customer_id; }

    /**
     * The trade's receivable money is the single amount used for range search, amount sorting,
     * handler caps and binder totals.
     */
    public GsMoney getSaleAmount() {
      return trade.getReceivableMoney();
    }

    public String getLabel() { return "取引"; }

    public String toString() {
      StringBuilder buf = new StringBuilder();
      // The text shows the trace date and the receivable amount of the trade.
      buf.append("取引　発生日：" + trade.getTrace().trc_date.toString() + "　売掛：" + getSaleAmount().toString());
      return buf.toString();
    }
  }

  /**
   * 消込情報の保持、及びテーブル表示を行うクラスです。
   */
  public class ReconcileBinder extends EventBus implements Iterable<TradeHandler>{
    /**
     * Assigned by createBinder right after construction, in the order of the slot array it was
     * given. getCount, getHandler, iteration and the totals all read it, so a binder is only
     * usable once createBinder has filled it.
     */
    TradeHandler[] handlers;

    /**
     * コンストラクター。
     * 外部からの利用禁止。GsReceivableModelから利用
     */
    ReconcileBinder() {}

    /**
     * 取引の総件数を返します
     * @return 取引の総件数
     */
    public int getCount() { return handlers.length; }

    /**
     * 指定した行のTradeHandlerを返します
     * @param row 行、0始まり
     * @return TradeHandler引数の行のTradeHandlerを返します。
     */
    public TradeHandler getHandler(int row) { return handlers[row]; }

    /**
     * Walks the handlers by index in array order. This is what lets the totals and reconcile use
     * for-each over the binder.
     */
    public Iterator<TradeHandler> iterator() {
      return new Iterator<TradeHandler>() {

        int index = 0;

        @Override
        public boolean hasNext() {
          if (index < handlers.length) return true;
          return false;
        }

        @Override
        public TradeHandler next() {
          return handlers[index++];
        }

        @Override
        public void remove()  {
          assert false;
        }
      };
    }

    /**
     * 表に対応する売掛金合計をGsPriceオブジェクトとして提供します。
     * @return 表に対応する売掛金合計を返します。
     */
    public GsPrice getTotalReceivable() {
      // Starts from GsPrice.ZERO and adds each handler's receivable money. For example, rows of
      // 1000 and 500 give 1500.
      GsPrice total = GsPrice.ZERO;
      for (TradeHandler handler: this) {
        total = total.addMoney(handler.getReceivable());
      }
      return total;
    }

    /**
     * 表全体の消込金合計をGsMoneyオブジェクトとして提供します。
     * @return 消込金合計を返します。
     */
    public GsMoney getTotalReconciled() {
      GsMoney totalReconcile = GsMoney.ZERO;
      for (TradeHandler handler: this) {
        totalReconcile = totalReconcile.add(handler.getReconciled());
      }
      return totalReconcile;
     }

    /**
     * 変更イベントをディスパッチする。
     */
    protected void notifyChanged() {
      // Every TradeHandler.fireChanged ends here, so a listener on the binder receives one
      // ChangeNotice per toggle or set.
      dispatch(new ChangeNotice());
    }

    /**
     * 保持している消込情報を実際にデータベースへと反映する。
     * reconcileした各情報に対して、reconcileHandlerを実行し、ReconcileResultオブジェクトを生成、最終的に取りまとめる。
     * 行間に相互依存関係があるわけではないが、結果として表示順で結果が返される。
     * @param receiving 入金記録のオブジェクト
     * @param trace 入金に対応する取引の基本オブジェクト。帳の取引日となる
     * @return 消込表で設定された各取引への消込を実行し、ReconcileResultの配列として返す。
     */
    public ReconcileResult[] reconcile(CustomerReceiving receiving, Trace trace) {
      if (log.isTraceEnabled()) log.trace("Binder.reconcile");

      // Only rows with a positive reconciled amount are written; rows at zero are skipped. For
      // example, rows holding 0, 300 and 500 give two results, for 300 and then 500, in row order.
      ArrayList<ReconcileResult> list = new ArrayList<>();
      for (TradeHandler handler: this) {
        if (handler.getReconciled().compareTo(GsMoney.ZERO) > 0) {
          list.add(reconcileHandler(receiving, trace, handler));
        }
      }
      return list.toArray(new ReconcileResult[0]);
    }

    /**
     * 指定した取引に対して消込を実行します。
     * Receivableなどの操作もこの中で行う。
     * @param receiving 入金記録のオブジェクト
     * @param trace 入金に対応する取引の基本オブジェクト。帳の取引日となる
     * @param handler 取引に対する消込情報
     * @return 消込結果。ReconcileResultオブジェクトとして生成される
     */
    protected ReconcileResult reconcileHandler(
      CustomerReceiving receiving, Trace trace, TradeHandler handler) {

      if (log.isTraceEnabled()) {
        log.trace("Binder.doReconcile " +
          receiving + ", " + trace + " " + handler);
      }
      // 取引
      CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
      // The trade is fetched from the store by id rather than taken from the TradeSlot before it
      // is updated and written.
      CustomerTrade custTrade = tradeStore.getRecord(handler.getTradeId());
      // 消込金をCustomerTradeに割り当てる。
      GsMoney reconciled = handler.getReconciled();
      // The amount is added to what was already received, so partial payments accumulate: 200
      // already received plus 300 reconciled stores 500. recalcState runs before write so the
      // stored state matches the new amount.
      custTrade.ctd_received_amount = custTrade.ctd_received_amount.add(reconciled);
      custTrade.recalcState();
      custTrade.write(null);

      receiving.getMethod();
      // The PayAllocation row links the receiving's trace id, the receiving id, the reconciled
      // amount and the trade id.
      PayAllocation.PayAllocationStore payStore = (PayAllocation.PayAllocationStore)session.getRelated(PayAllocation.class);

      // 消込レコード登録
      payStore.add(
        trace.f_id, receiving.f_id, handler.getReconciled(), custTrade.f_id
      );

      return new ReconcileResult(custTrade, reconciled);
    }

    /**
     * すべての消込金をクリアし、変更を通知する。
     */
    public void clearReconciled() {
      // Fields are set directly instead of through setReconciled, so listeners get one
      // ChangeNotice for the whole clear rather than one per row.
      for (TradeHandler handler: handlers) {
        handler.reconciled = GsMoney.ZERO;
      }
      dispatch(new ChangeNotice());
    }
  }

  /**
   * 消込結果を保持するためのクラスです。ReconcileBinderのreconcileメソッドの返り値
   */
  public static class ReconcileResult {
    /**
     * The trade object that was updated and written, with the amount applied to it in this
     * reconcile.
     */
    public final CustomerTrade trade;
    public final GsMoney amount;
    private ReconcileResult(CustomerTrade trade, GsMoney amount) {
      this.trade = trade;
      this.amount = amount;
    }
  }

  /**
   * An empty marker event with no payload, so listeners must read the binder again to see what
   * changed.
   */
  public static class ChangeNotice {
  }

  /**
   * 既在の各取引に対する消込情報
   *
   */
  public class TradeHandler {
    /** 取引情報 */
    public TradeSlot tradeSlot;
    /** handlerが登録されているbinderへの参照*/
    protected ReconcileBinder binder;

    /** 消込情報 */
    GsMoney reconciled = GsMoney.ZERO;

    /**
     * コンストラクタ
     * @param binder handlerが登録されているbinderへの参照
     * @param tradeSlot 取引情報
     */
    public TradeHandler(ReconcileBinder binder, TradeSlot tradeSlot) {
      // The binder reference is what fireChanged notifies; createBinder passes the binder that
      // will hold this handler.
      this.binder = binder;
      this.tradeSlot = tradeSlot;
    }

    /**
     * テーブルでの消込処理状態に見合ったマークデータを返します
     * @return マークデータ
     */
    public String getStatusMark() {
      // Yields a blank for zero, ● when the whole receivable is reconciled and ▲ for a partial
      // amount. For example, receivable 1000 with 400 reconciled gives ▲.
      GsMoney receivable = getReceivable();
      assert reconciled.compareTo(receivable) <= 0;
      if (reconciled.isZero()) return "";
      if (reconciled.equals(receivable)) return "●";
      return "▲";
    }

    /**
     * 対応する取引において、借方側に生じた売掛金額を返します。
     * @return 売掛金額
     */
    public GsMoney getReceivable() { return tradeSlot.getSaleAmount(); }

    /**
     * 消込金のチェックオン・オフトグル処理
     * チェックが有効である場合には、無効化します。
     * チェックが無効である場合には、有効化します。これには、消込金である
     * reconciled プロパティに対する操作を伴います。
     * 変更操作の事後処理は、fireChangedを介して行います。
     */
    public void toggleReconciled() {
      // Any positive amount, partial or full, clears to zero, and zero sets the full receivable.
      // So a partial 400 toggles to 0, not to 1000.
      if (reconciled.compareTo(GsMoney.ZERO) > 0) {
        reconciled = GsMoney.ZERO;
      } else {
        reconciled = getReceivable();
      }
      fireChanged();
    }

    /**
     * 消込金を返します。
     * @return 消込金
     */
    public GsMoney getReconciled() { return reconciled; }

    /**
     * 消込金を設定します。
     * 各ハンドラーには売掛金額が定義されているため、その価格を超える消込金
     * は許容しません。入力された消込金が超えている場合には、売掛金額に修正します。
     * @param value 消込金
     */
    public void setReconciled(GsMoney value) {
      if (log.isTraceEnabled()) log.trace("Handler.setReconcile " + value);
      assert value.compareTo(GsMoney.ZERO) >= 0;
      // The value is capped at the receivable: with a receivable of 1000, an input of 1200 is
      // stored as 1000. The non-negative rule is checked only by the assert above.
      value = getReceivable().min(value);
      this.reconciled = value;
      fireChanged();
    }

    /**
     * 何らかの変更が発生した場合に、当該ハンドラを管理しているbinderに
     * 変更通知を行います。
     */
    public void fireChanged() {
      // All handler changes reach listeners through the binder's notifyChanged.
      binder.notifyChanged();
    }

    /**
     * 取引IDを返します。
     * @return 取引ID
     */
    public Long getTradeId() { return tradeSlot.getTradeId(); }

    /**
     * 顧客IDを返します。
     * 取引に紐づく顧客IDを返します。
     * @return 顧客ID
     */
    public Long getCustomerId() { return tradeSlot.getCustomerId(); }

    /**
     * 取引発生日を返します。
     * 取引発生日。
     * @return 発生日
     */
    public EDate getTradeDate() { return tradeSlot.trade.getTrace().trc_date; }

    /**
     * 取引相手の顧客名を返します。
     * 取引に紐づいた顧客IDから名前を逆引きする。
     * @return 取引相手の顧客の名前
     */
    public String getCustomerName() {
      // The customer info is looked up through the session on every call and is not cached in the
      // handler.
      CustomerInfo info = CustomerInfo.find(session, tradeSlot.trade.ctd_customer_id);
      return info.name;
    }

  }

  /**
   * 売掛金額がstart以上、start+margin未満の取引情報を、売掛金額順に返します。
   */
  public TradeSlot[] findSlotsInRange(GsMoney start, GsMoney margin) {
    ArrayList<TradeSlot> slotList = new ArrayList<>();

    // start is inclusive and end is exclusive. For example, start 1000 with margin 500 keeps
    // amounts from 1000 up to but not including 1500.
    final GsMoney end = start.add(margin);
    for (TradeSlot slot: slotsByTradeId.values()) {
      if (start.compareTo(slot.getSaleAmount()) > 0) continue;
      if (slot.getSaleAmount().compareTo(end) >= 0) continue;
      slotList.add(slot);
    }

    // The result is sorted ascending by sale amount. The sort is stable, so equal amounts keep the
    // map's iteration order.
    TradeSlot[] result = slotList.toArray(new TradeSlot[0]);

    //sorting
    Arrays.sort(result, new java.util.Comparator<TradeSlot>() {
      public int compare(TradeSlot o1, TradeSlot o2) {
        return o1.getSaleAmount().compareTo(o2.getSaleAmount());
      }
    });

    return result;
  }

  /**
   * 全取引を対象に、その取引情報インデックスを返します。
   * @return TradeSlotの配列
   */
  public TradeSlot[] getAllSlots() {
    return getSlots(null);
  }

  /**
   * 指定された顧客IDを持つ取引情報のみを取り出し、その配列を返す。
   * 顧客IDの集合がnullの場合は全取引情報を取得する。
   * @param custIds 顧客IDの集合
   * @return  TradeSlotの配列
   */
  public TradeSlot[] getSlots(Set<Long> custIds) {
    ArrayList<TradeSlot> list = new ArrayList<>();
    for (TradeSlot tradeSlot: slotsByTradeId.values()) {
      // A null set takes every slot; otherwise only trades whose customer id is in the set are
      // kept.
      if (custIds == null) {
        list.add(tradeSlot);
        continue;
      }
      if (custIds.contains(tradeSlot.getCustomerId())) list.add(tradeSlot);
    }
    TradeSlot[] result = list.toArray(new TradeSlot[0]);

    // The comparator loads both traces from the store on each comparison and orders by trace date,
    // then time, oldest first.
    final Trace.TraceStore traceStore = (Trace.TraceStore)session.getRelated(Trace.class);
    //sorting
    Arrays.sort(result, new java.util.Comparator<TradeSlot>() {
      public int compare(TradeSlot o1, TradeSlot o2) {
        Trace aTrace = traceStore.getRecord(o1.trade.ctd_trace_id);
        Trace bTrace = traceStore.getRecord(o2.trade.ctd_trace_id);
        int r  = aTrace.trc_date.compareTo(bTrace.trc_date);
        if (r != 0) return r;
        return aTrace.trc_time.compareTo(bTrace.trc_time);
      }
    });
    return result;
  }

  /**
   * 預かり消し込みテーブル表示に必要なデータ要素を管理する
   * 各行となる未回収取引のデータ管理ハンドラ群をTradeSlotの配列から
   * 生成する。
   * 生成されたハンドラや、テーブルなどのオブジェクトを集約、保管するReconcileBinder
   * を生成する。
   * @param tradeSlots TradeSlotの配列
   * @return 消込記録を担当するReconcileBinder
   */
  public ReconcileBinder createBinder(TradeSlot[] tradeSlots) {
    if (log.isTraceEnabled()) log.trace("createHandlers");

    // The binder is created first because each handler needs a reference to it; the handler array
    // is set only after all handlers exist.
    ReconcileBinder binder = new ReconcileBinder();
    ArrayList<TradeHandler> handlerList = new ArrayList<>();
    for (TradeSlot tradeSlot: tradeSlots) {
      TradeHandler tradeHandler = new TradeHandler(binder, tradeSlot);
      handlerList.add(tradeHandler);
    }
    binder.handlers = handlerList.toArray(new TradeHandler[0]);
    return binder;
  }
}
