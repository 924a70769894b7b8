/*
 * Works out how much a customer can get back when goods from an earlier sale are returned, and
 * then records that return. A caller first checks rows with checkReturnable, sets quantities with
 * setReturnQuantity, reads the lazily computed totals, and builds a RefundPlan that splits the
 * refund across the payment methods of the original trade. createTrade then writes the return
 * trade and its goods rows, negative receivings with their allocations, inventory moves and the
 * updated amounts of the original trade. All of this shares the per-row state slots loaded for the
 * original trade.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.bl.closing.TradeModel.TradeItem;
import com.cm55.gs.bl.closing.TradeStateModel.TradeGoodsSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.CustomerReceivingStore;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerReturnGoods.CustomerReturnGoodsStore;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationStore;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentMethodStore;
import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.CategoryKind;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryAllocation.InventoryAllocationStore;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainFinder;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 返品登録において必要となる情報を取得する。
 * 実際にどのくらい返金可能かを計算する。
 */
public class RefundCalculator {

  private static final Logger log = LoggerFactory.getLogger(RefundCalculator.class);
  private Session session;

  /**
   * Return quantity per goods row; zero quantities are removed, so every entry is positive.
   */
  private Map<TradeItem,GsQuantity> returnQuantities = new HashMap<>();
  private CustomerTrade custTrade;
  private TradeModel trade;
  private TradeStateModel stateSlots;

  // create trade分
  private ReturnReason reason;
  /**
   * Set by saveReturnTrade during createTrade; its id links the refund allocations and the return
   * goods rows.
   */
  private CustomerTrade returnTrade;
  /**
   * Filled by saveReturnGoods and read afterwards by modifyInventory, so goods must be saved
   * before inventory is changed.
   */
  private ArrayList<CustomerReturnGoods> returnGoods;

  /**
   * Built once by getRefundPlan and then reused; createTrade reads its slots whenever a refund is
   * due.
   */
  private RefundPlan refundPlan;

  /**
   * Cleared by setReturnQuantity so that the next getter runs calculate again.
   */
  private boolean calculated = false;
  private GsPrice returningPrice = null;
  private GsPrice receivedPrice = null;
  private boolean allReturned;
  private GsMoney returnMoney = null;
  /**
   * Money still to be paid back after the open receivable is offset; never negative after
   * calculate.
   */
  private GsMoney adjustedAmount;
  /**
   * Nonzero only when adjustedAmount was clamped to zero, so at most one of the two is nonzero.
   */
  private GsMoney cancelAmount;

  /**
   * Uses the trade's own session, and the state slots are keyed by the same trade id.
   */
  public RefundCalculator(CustomerTrade custTrade, Terminal terminal) {
    this.session = custTrade.getSession();
    this.custTrade = custTrade;
    trade = new TradeModel(custTrade, terminal); // 新規モード
    stateSlots = new TradeStateModel(session, custTrade.f_id);
  }

  /**
   * Loads the trade model by id and takes the CustomerTrade from it rather than from the caller.
   */
  public RefundCalculator(Session session, Long tradeId) {
    this.session = session;
    trade = new TradeModel(session, tradeId);
    stateSlots = new TradeStateModel(session, tradeId);
    this.custTrade = trade.getCustTrade();
  }

  public Session getSession() {
    return session;
  }
  public TradeModel getTrade() {
    return trade;
  }

  public TradeStateModel getStateSlots() {
    return stateSlots;
  }

  public CustomerTrade getCustTrade() {
    return custTrade;
  }

  /**
   * Returns null when the row can be returned, otherwise a message for the user; the checks run in
   * order zero quantity, mixed states, then delivering.
   */
  public String checkReturnable(TradeItem goodsItem) {

    TradeGoodsSlot stateSlot = stateSlots.getSlot(goodsItem.getRecord().f_id);

    if (log.isTraceEnabled()) log.trace("canReturnable " + stateSlot.describe());

    GsQuantity returnable = stateSlot.getOutstandingQuantity();
    assert returnable.isNotNegative();
    if (returnable.isZero()) {
      return "返品可能な数量がありません";
    }

    // A row whose outstanding quantity is split across several states is refused, because a single
    // return could not choose which state to reduce.
    if (!stateSlot.isSingleState()) {
      return "この行の「状態」が複数あります。返品操作できません";
    }

    GoodsStatus state = stateSlot.getSingleStateKind();
    if (state == GoodsStatus.DELIVERING) {
      return "この商品は現在配送中です";
    }

    return null;
  }

  public GsQuantity getReturnableQuantity(TradeItem goodsItem) {
    TradeGoodsSlot stateSlot = stateSlots.getSlot(goodsItem.getRecord().f_id);
    // Mixed-state rows report zero, which matches the refusal in checkReturnable.
    if (!stateSlot.isSingleState()) return GsQuantity.ZERO;

    GsQuantity returnable = stateSlot.getOutstandingQuantity();
    assert returnable.isNotNegative();
    return returnable;
  }

  /**
   * The assert limits the quantity to getReturnableQuantity; zero removes the row, so
   * hasReturnQuantities only counts real returns.
   */
  public void setReturnQuantity(TradeItem goodsItem, GsQuantity quantity) {
    assert quantity.compareTo(getReturnableQuantity(goodsItem)) <= 0;
    if (quantity.isZero()) returnQuantities.remove(goodsItem);
    else {
      returnQuantities.put(goodsItem, quantity);
    }
    calculated = false;
  }

  public GsQuantity getReturnQuantity(TradeItem goodsItem) {
    GsQuantity value = returnQuantities.get(goodsItem);
    if (value == null) return GsQuantity.ZERO;
    return value;
  }

  public boolean hasReturnQuantities() {
    if (returnQuantities.size() > 0) return true;
    return false;
  }
  
  // ===========================================================
  // 以下は集計値
  // ===========================================================
  public GsPrice getReturningPrice() {
    calculate();
    return returningPrice;
  }

  public GsPrice getReceivedPrice() {
    calculate();
    return receivedPrice;
  }

  public GsMoney getAdjustedAmount() {
    calculate();
    return adjustedAmount;
  }

  public GsMoney getCancelAmount() {
    calculate();
    return cancelAmount;
  }

  // ===========================================================
  // 以下は、返金手段を選択可能なときに使用する
  // ===========================================================
  public static class RefundPlan {

    /** 返金しなければならない金額 */
    public final GsMoney refundingMoney;

    /** 選択可能な合計最大金額 */
    public GsMoney totalMaxAvail;

    /** 最大利用可能金額と、実際に返金する金額 */
    public final RefundSlot[] slots;

    /**
     * Totals the caps of all slots, then pre-fills refunds only when the split is certain;
     * otherwise every slot stays at zero for the caller to fill in.
     */
    private RefundPlan(GsMoney refunding, RefundSlot[] slots, Long uniqueMethodId) {
      this.refundingMoney = refunding;
      this.slots = slots;

      // Example: 1000 to refund with cash capped at 600 and card at 400 gives a total of 1000, so
      // cash gets 600 and card gets 400.
      totalMaxAvail = GsMoney.ZERO;
      for (RefundSlot slot: slots) totalMaxAvail = totalMaxAvail.add(slot.maxAvail);

      // 選択可能な最大金額と返金しなければならない金額が同等の場合は、無条件に満額返す。
      if (refundingMoney.equals(totalMaxAvail)) {
        for (RefundSlot slot: this.slots) slot.refund = slot.maxAvail;
        return;
      }

      // そうでない場合は、一意に決まる場合のみ返金する
      if (uniqueMethodId != null) {
        // Example: 500 to refund and a card was the only payment of the original trade, so the
        // card slot gets 500 even though a cash slot with a cap of zero also exists.
        findSlot(uniqueMethodId).refund = refundingMoney;
      }
    }

    /**
     * Matches on the payment method id, and the assert expects the id to be present.
     */
    public RefundSlot findSlot(Long methodId) {
      for (RefundSlot slot: slots) {
        if (slot.method.f_id.equals(methodId)) return slot;
      }
      assert false;
      return null;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("refundingMoney:" + refundingMoney + ", totalMaxAvail:" + totalMaxAvail + "\n");
      for (RefundSlot slot: slots) buf.append(" " + slot + "\n");
      return buf.toString();
    }
  }

  public static class RefundSlot {
    /** 支払い方法 */
    public final PaymentMethod method;
    /** 最大利用可能金額 */
    public final GsMoney maxAvail;
    /** 返金金額 */
    public GsMoney refund = GsMoney.ZERO;
    /**
     * The cap must not be negative; getRefundPlan clamps to zero before it builds a slot.
     */
    private RefundSlot(PaymentMethod method, GsMoney maxAvail) {
      assert !maxAvail.isNegative();
      this.method = method;
      this.maxAvail = maxAvail;
    }

    @Override
    public String toString() {
      return method.cpm_name + ", maxAvail:" + maxAvail + ", refund:" + refund;
    }
  }

  /**
   * Each slot's cap starts from what the original trade received per payment method. It is then
   * reduced by the allocations of earlier return trades and floored at zero. Cash is always added
   * as an option, and refundingMoney is adjustedAmount, so the totals must already have been
   * computed by one of the getters.
   */
  public RefundPlan getRefundPlan() {

    if (refundPlan != null) return refundPlan;

    if (log.isTraceEnabled()) log.trace("getRefundingMethods...");

    /** 選択可能な支払方法とその金額。支払方法IDと実金額 */
    Map<Long,GsMoney> maxAvailMap = new HashMap<>();

    // 元取引の支払割合を確認する
    for (PayAllocation alloc: custTrade.getTradeMemos()) {
      CustomerReceiving receiving = alloc.getReceiving();
      if (log.isTraceEnabled()) log.trace(" alloc:" + alloc.cpa_amount + ", " + receiving.getMethod().cpm_name);
      // Keyed by the receiving's payment method id, so the map holds only methods the original
      // trade was paid with.
      GsMoney prevAvail = maxAvailMap.get(receiving.crc_method_id);
      maxAvailMap.put(receiving.crc_method_id, prevAvail == null ? alloc.cpa_amount : prevAvail.add(alloc.cpa_amount));
    }

    // 元取引の返品取引において、金額を調整する
    for (CustomerTrade ret: custTrade.getReturnTrades()) {
      if (log.isTraceEnabled()) log.trace("return:" + ret.f_id + ", " + ret.ctd_sales_price);

      for (PayAllocation alloc: ret.getTradeMemos()) {
        CustomerReceiving receiving = alloc.getReceiving();

        // マップに含まれていないということは、元取引では支払いを受けていない => 何もせず、なかったことにする
        GsMoney amount = maxAvailMap.get(receiving.crc_method_id);

        if (log.isTraceEnabled()) log.trace("  alloc:" + alloc.cpa_amount + ", " + receiving.getMethod().cpm_name);
        // A method that never paid the original trade is ignored here, so earlier refunds in
        // another method do not create new options.
        if (amount == null) continue;

        // 返品で従前と逆方向の金額変動が発生しているのであれば、元取引の現預金を調整する
        amount = amount.add(alloc.cpa_amount);

        // ただし、ゼロを割ったまでは良しとし、それ以下にはしない
        amount = amount.max(GsMoney.ZERO);

        // Earlier refund allocations are negative. Example: card paid 3000 and an earlier return
        // refunded 1000 on card, so 3000 + (-1000) leaves a cap of 2000.
        maxAvailMap.put(receiving.crc_method_id, amount);
      }
    }

    // 返金方法が一意に決まる場合はそれを記録する。
    Long uniqueMethodId = null;
    // Uniqueness is judged before cash is added below, so a plan can have two slots and still be
    // pre-filled for one method.
    if (maxAvailMap.size() == 1) {
      uniqueMethodId = maxAvailMap.keySet().iterator().next();
    }

    // 常にCASHは返金可能とする
    PaymentMethodStore methodStore = session.getRelated(PaymentMethod.class);
    PaymentMethod cashMethod = methodStore.findBySystem(PaymentSystem.CASH);
    // Cash is added with a cap of zero when the original trade was not paid in cash, so it is
    // always offered.
    if (!maxAvailMap.containsKey(cashMethod.f_id)) maxAvailMap.put(cashMethod.f_id, GsMoney.ZERO);

    // Turns each remaining method id into a slot; the order of the slots follows the iteration
    // order of the HashMap keys.
    RefundSlot[] refundSlots = new Converter<Long,RefundSlot>(RefundSlot.class) {
      @Override
      public RefundSlot convert(Long methodId) {
        PaymentMethod method = session.getById(methodId);
        GsMoney maxAvail = maxAvailMap.get(methodId);
        if (maxAvail.isNegative()) {
          maxAvail = GsMoney.ZERO;
        }
        return new RefundSlot(method, maxAvail);
      }
    }.toTypedArray(maxAvailMap.keySet().toArray(new Long[]{}));

    refundPlan = new RefundPlan(adjustedAmount, refundSlots, uniqueMethodId);

    if (log.isTraceEnabled()) log.trace("RefundingMethods ... " + refundPlan);

    return refundPlan;
  }

  /**
   * Returns null until getRefundPlan has been called, otherwise the sum of the refunds entered in
   * the slots.
   */
  public GsMoney getTotalRefund() {
    if (refundPlan == null) return null;
    GsMoney total = GsMoney.ZERO;
    for (RefundSlot slot: refundPlan.slots) {
      total = total.add(slot.refund);
    }
    return total;
  }

  /**
   * Runs once per change of quantities and fills the totals that the getters, getRefundPlan and
   * createTrade read.
   */
  private void calculate() {

    if (calculated) return;
    calculated = true;

    // 返品金額合計を計算する
    returningPrice = GsPrice.ZERO;

    // 未出庫分の合計
    receivedPrice = GsPrice.ZERO;

    CustomerReturnGoodsStore returnStore = session.getRelated(CustomerReturnGoods.class);

    allReturned = true;

    for (int i = 0; i < trade.getItemCount(); i++) {
      TradeItem goodsItem = trade.getGoodsItem(i);
      // Positions for which getGoodsItem returns null are skipped here and again in
      // saveReturnGoods.
      if (goodsItem == null) continue;

      TradeGoodsSlot stateSlot = stateSlots.getSlot(goodsItem.getRecord().f_id);

      GsQuantity quantity = returnQuantities.get(goodsItem);
      if (quantity == null) {
        // A row that is not being returned but still has an outstanding quantity means the trade
        // is not fully returned.
        if (stateSlot.getOutstandingQuantity().isPositive()) allReturned = false;
        continue;
      }

      // A partial return of a row also rules out the full-return path.
      if (!stateSlot.getOutstandingQuantity().hasSameSignificant(quantity)) allReturned = false;

      CustomerTradeGoods tradeGoods = goodsItem.getRecord();
      // The row's real unit price times the quantity. Example: unit price 1980 and quantity 2 add
      // 3960 to returningPrice.
      GsPrice amount = tradeGoods.ctg_real_price.multiplyBy(quantity);
      returningPrice = returningPrice.add(amount);

      // Only rows whose slot reports no single state kind add to receivedPrice.
      if (stateSlot.getSingleStateKind() == null) receivedPrice = receivedPrice.add(amount);
    }

    // 返品金額の合計を貨幣単位に切り捨て
    if (allReturned) {
      // On a full return the refund is the sales price minus what was already returned, rounded
      // down to money. This avoids summing rounded row prices that may not add up to the sales
      // price.
      returnMoney = custTrade.ctd_sales_price.subtract(custTrade.ctd_returned_amount.floorToMoney());
    } else {
      // Example: a returning price of 1234.5 is floored to 1234.
      returnMoney = returningPrice.floorToMoney();
    }

    // 売掛からお客様に返さなければならない返金額を計算する。
    adjustedAmount = returnMoney.subtract(custTrade.getReceivableMoney());

    // 返却すべき金額がマイナスになった場合には、
    // 事実上の注文キャンセルとする

    if (adjustedAmount.isNegative()) {
      // Example: returnMoney 500 against a receivable of 1000 gives -500, so nothing is paid back
      // and the receivable that would remain after the return becomes cancelAmount.
      adjustedAmount = GsMoney.ZERO;
      cancelAmount = custTrade.getReceivableMoneyIfReturning(returningPrice);
    } else {
      cancelAmount = GsMoney.ZERO;
    }

    assert adjustedAmount.isNotNegative() && cancelAmount.isNotNegative();
    assert !(adjustedAmount.isNonZero() && cancelAmount.isNonZero());

    if (log.isTraceEnabled()) {
      log.trace("returningCancelAmount:" + returningPrice
          + ", returnMoney:" + returnMoney
          + ", receivableAmount:" + custTrade.getReceivableMoney()
          + ", adjustedAmount:" + adjustedAmount
      );
    }
  }

  // 以下はcreate trade時に設定する
  public void setReason(ReturnReason reason) {
    this.reason = reason;
  }

  
  /**
   * setReason must be called before this, and getRefundPlan too when adjustedAmount is positive,
   * because both are read without checks. Records are written in order: trace, return trade and
   * goods, refunds, inventory, then the original trade. The queued inventory moves run last,
   * through tryExecute.
   */
  public Transaction3 createTrade(Terminal terminal, Staff staff) {

    calculate();

    Transaction3 transactions = new Transaction3();

    if (log.isTraceEnabled()) log.trace("createTrade ");

    // トレース作成
    TraceStore traceStore = session.getRelated(Trace.class);
    // Every record written below carries this trace id, directly or through the return trade.
    Trace trace = traceStore.createTrace(terminal, staff);

    // 返品取引作成
    saveReturnTrade(trace);

    // When there is no money to refund, no receiving or allocation is written and the refund plan
    // is not read.
    if (adjustedAmount.compareTo(GsMoney.ZERO) > 0) {
      CustomerReceivingStore recStore = session.getRelated(CustomerReceiving.class);
      CustomerReward.Setting rewardsSetting = CustomerReward.Setting.load(session);

      Customer customer = custTrade.getCustomer();

      CustomerRewardSummary rewardsModel = null;
      if (rewardsSetting.isApplicable(customer)) {
        rewardsModel = new CustomerRewardSummary(customer);
      }

      // 返金取引（預かり金）作成
      for (RefundSlot slot: refundPlan.slots) {

        // 返金しないものはレコードを作成しない。
        if (slot.refund.isZero()) continue;

        if (log.isTraceEnabled()) log.trace("refundingMethod " + slot.method.cpm_name + ", " + slot.refund);
        // Refunds are stored as negative receivings, already reconciled, and attached to the
        // original trade's customer.
        CustomerReceiving receiving = recStore.create(trace.f_id, slot.method, slot.refund.negate());
        receiving.setState(ReceivingState.RECONCILED);
        receiving.crc_customer_id = custTrade.ctd_customer_id;

        if (rewardsModel != null) {
          if (slot.method.isSystem(PaymentSystem.POINTS)) {
            // Paying back in points returns the refunded amount to the customer's reward balance.
            rewardsModel.addRewards(receiving.crc_amount.negate());
          } else {
            // For other methods, the points that CustomerReward.calcPoints gives for the refunded
            // amount are taken back from the balance and stored negated on the receiving.
            GsMoney subtract = CustomerReward.calcPoints(session, slot.method, receiving.crc_amount.negate());
            if (subtract.isNonZero()) {
              rewardsModel.useRewards(subtract);
              receiving.crc_point_amount = subtract.negate();
            }
          }
        }

        // 支払いの先に、各々の返金レコードの元のレコード（返品取引）を設定する
        receiving.write(null);

        PayAllocationStore allocStore = session.getRelated(PayAllocation.class);
        // The negative allocation points at the return trade; a later getRefundPlan finds it
        // through getReturnTrades and lowers that method's cap.
        allocStore.add(receiving.crc_trace_id, receiving.f_id, slot.refund.negate(), returnTrade.f_id);
      }
    }

    // 商品が入庫する処理があれば実行
    modifyInventory(trace, transactions);

    // 元取引の金額を更新する
    custTrade.ctd_returned_amount = custTrade.ctd_returned_amount.add(getReturningPrice());
    // Only the money actually paid back lowers the received amount; an amount handled as a
    // cancellation never reached the customer.
    custTrade.ctd_received_amount = custTrade.ctd_received_amount.subtract(adjustedAmount);
    // Recomputes the original trade's state from the updated returned and received amounts before
    // it is saved.
    custTrade.recalcState();
    custTrade.write(null);

    // 返品取引の金額を更新する
    returnTrade.ctd_on_sales_receiving = adjustedAmount.negate();
    returnTrade.write(null);

    // The inventory moves queued by modifyInventory run here, after all records are written; the
    // same object is returned to the caller.
    transactions.tryExecute(session);
    return transactions;
  }

  public CustomerTrade getReturnTrade() {
    return returnTrade;
  }

  /**
   * 返品取引を作成する。
   *
   * @param trace
   */
  private void saveReturnTrade(Trace trace) {
    // 取引を作成する
    TradeStore tradeStore = session.getRelated(CustomerTrade.class);

    // The sales price is stored as negative returnMoney, which matches the subtraction used by
    // calculate on a later full return.
    returnTrade = tradeStore.newRecord();

    // トレース
    returnTrade.ctd_trace_id = trace.f_id;

    // 顧客
    returnTrade.ctd_customer_id = custTrade.ctd_customer_id;

    // 返品金額
    returnTrade.ctd_sales_price = returnMoney.negate();

    // 元取引ID
    returnTrade.ctd_return_trade_id = custTrade.f_id;

    // 理由
    returnTrade.ctd_return_reason_id = reason.f_id;

    // ステータスは完了
    returnTrade.setState(TradeState.COMPLETED);

    // レジ売り
    returnTrade.ctd_category_id = SalesCategory.getBySystem(session, CategoryKind.REGISTER).f_id;

    // Inserted before the goods rows because they reference returnTrade.f_id.
    returnTrade.insert(null);

    // 明細を作成する
    saveReturnGoods(returnTrade);

    return;
  }

  //
  // 返品取引のための明細を保存する
  //
  private void saveReturnGoods(CustomerTrade returnTrade) {

    GsPrice grossProfitTotal = GsPrice.ZERO;
    GsPrice bodyPriceTotal = GsPrice.ZERO;
    returnGoods = new ArrayList<>();
    CustomerReturnGoodsStore returnStore = session.getRelated(CustomerReturnGoods.class);

    for (int i = 0; i < trade.getItemCount(); i++) {
      TradeItem goodsItem = trade.getGoodsItem(i);
      if (goodsItem == null) continue;

      CustomerTradeGoods tradeGoods = goodsItem.getRecord();

      GsQuantity returnQty = returnQuantities.get(goodsItem);
      if (returnQty == null) continue;
      if (returnQty.isZero()) continue;

      TradeGoodsSlot slot = stateSlots.getSlot(tradeGoods.f_id);

      // The canceled quantity equals the returned quantity only when the slot's total quantity is
      // positive; otherwise it is zero.
      GsQuantity canceledQty = slot.getTotalQuantity().isPositive() ? returnQty : GsQuantity.ZERO;

      // 返品された分として作成
      CustomerReturnGoods returnGoods = returnStore.newRecord();
      returnGoods.crg_cust_trade_id = returnTrade.f_id;
      returnGoods.crg_cust_trade_goods_id = tradeGoods.f_id;
      returnGoods.crg_quantity = returnQty;
      returnGoods.crg_canceled = canceledQty;
      returnGoods.insert(null);

      // 入庫するものを取っておく
      this.returnGoods.add(returnGoods);

      grossProfitTotal = grossProfitTotal.add(tradeGoods.ctg_gross_profit.multiplyBy(returnQty));
      // Cost and gross profit are summed per unit times the returned quantity, and both totals are
      // stored negated on the return trade.
      bodyPriceTotal = bodyPriceTotal.add(tradeGoods.ctg_cost_price.multiplyBy(returnQty));
    }
    returnTrade.ctd_gross_profit = grossProfitTotal.negate();
    // Example: gross profit 300 and cost 700 give -(100 × 300 / 1000) = -30.0.
    returnTrade.ctd_gross_profit_rate = -(float)(100.0 * grossProfitTotal.toDouble() / (grossProfitTotal.toDouble() + bodyPriceTotal.toDouble()));
    returnTrade.write(null);

    return;
  }

  /**
   * 返品された商品の状態を更新し、状態に応じて入庫や引当の処理を行う。
   *
   * @param trace
   * @param transactions
   */
  private void modifyInventory(Trace trace, Transaction3 transactions) {
    if (log.isTraceEnabled()) log.trace("modifyInventory");

    for (CustomerReturnGoods returnGoods: this.returnGoods) {

      CustomerTradeGoods tradeGoods = returnGoods.getTradeGoods();

      TradeGoodsSlot stateSlot = stateSlots.getSlot(tradeGoods.f_id);

      CustomerGoodsState[] stateArray = stateSlot.getStates();
      assert stateArray.length <= 1;
      // A row with no goods state is put back into stock at the terminal's depot; the move is
      // queued and runs in createTrade.
      if (stateArray.length == 0) {
        // 未出庫の場合は入庫処理が行われる
        transactions.addId(new AddToDepot(session,
            // 商品id,
            tradeGoods.ctg_goods_id,
            // 数量
            returnGoods.crg_quantity,
            // トレース
            null,
            // 入庫deid
            trace.getTerminal().trm_depot_id,
            // 移動種別:在庫
            MoveType.STORAGE).getRecordId());
        continue;
      }
      CustomerGoodsState custGoodsState = stateArray[0];

      // 現在の数量よりも多い返品数量指定はあってはならない
      assert custGoodsState.cgs_quantity.compareTo(returnGoods.crg_quantity) >= 0;

      // A state whose whole quantity is returned is deleted, otherwise it is reduced; the switch
      // below still reads the in-memory object.
      if (custGoodsState.cgs_quantity.hasSameSignificant(returnGoods.crg_quantity)) {
        // 数量が全部返品された場合
        if (log.isTraceEnabled()) log.trace("all goods canceled");
        custGoodsState.delete(null);
      } else {
        // 数量の一部のみが返品された場合
        if (log.isTraceEnabled()) log.trace("canceled " + returnGoods.crg_quantity + " of " + custGoodsState.cgs_quantity);
        custGoodsState.cgs_quantity = custGoodsState.cgs_quantity.subtract(returnGoods.crg_quantity);
        custGoodsState.write(null);
      }

      switch (custGoodsState.getState()) {
        case ORDER_ACCEPT:
          // 注文受付状態のものはそもそも未出庫なので、ifの前に処理しなければならない。
          assert false;
          break;
        // A reserved row only has its order chain quantity lowered; no goods enter the depot.
        case RESERVED:
          // 引当済み
          OrderChainFinder chainStore = session.getRelated(OrderChain.class);
          chainStore.reduceChainQuantity(tradeGoods.f_id, returnGoods.crg_quantity);
          break;
        // Goods that were held from stock go back into the depot, and the hold is reduced by the
        // same quantity so that stock is not counted twice.
        case STOCK_ALLOC:
          // 在庫取り置き済みの場合は、本体在庫を増やさなければならない
          transactions.addId(new AddToDepot(session,
              tradeGoods.ctg_goods_id,
              // 数量
              returnGoods.crg_quantity,
              // トレース
              null,
              // 入庫deid
              trace.getTerminal().trm_depot_id,
              // 移動種別:在庫
              MoveType.STORAGE).getRecordId());

          // 在庫引当も実際に削減する
          InventoryAllocationStore allocStore = session.getRelated(InventoryAllocation.class);
          allocStore.cancelAllocation(tradeGoods.f_id, returnGoods.crg_quantity);
          break;
        case DELIVERING:
          // 配送中のものはそもそも返品や取り消しが不可能なので、
          // ここでの処理はありえない。
          assert false;
      }
    }
  }
}
