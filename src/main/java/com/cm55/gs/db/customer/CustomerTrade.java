/*
 * Maps one customer sale or return to the gs_cust_trade table and derives its money figures: net
 * sales after returns, cost and gross profit, and a receivable balance in which remainders under
 * 10 count as zero. The state is stored as a TradeState ordinal, and a validity flag is kept in
 * step with it. Related rows such as the trace, customer, goods lines, return lines, groups and
 * receivings are loaded on demand through the session's stores, so the record must be attached to
 * a session before those getters run. The nested TradeStore gives each new record a serial number,
 * marks and unmarks trades with a close number, sums receivables, and resolves free-text searches
 * by date-time, serial, in-store barcode or goods barcode. Recovery and Delivery copy groups of
 * credit and delivery fields out of the record and back in, and the two query classes join trace,
 * terminal, staff, person and customer for list views.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.bl.closing.PointRewards;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.TrailingDigitsReader;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客取引。
 * <p>
 * 顧客取引には下記の２種類がある。
 * </p>
 * <dl>
 * <dt>通常取引</dt>
 * <dd>{@link #ctd_return_trade_id}はNull。</dd>
 * <dt>返品取引</dt>
 * <dd>{@link #ctd_return_trade_id}が返品元取引を参照する</dd>
 * </dl>
 */
@Table2(name = "gs_cust_trade", store = CustomerTrade.TradeStore.class, desc = "顧客取引データ", indexes = { "0:ctd_trade_state", "1:ctd_close_number",
    "2:ctd_gross_profit_rate" }, prefix = "ctd")
public class CustomerTrade extends Record {
  // Shared by the record and by TradeStore; nearly every call is wrapped in an isTraceEnabled
  // check, so the message strings are built only when tracing is on.
  private static final Logger logger = LoggerFactory.getLogger(CustomerTrade.class);

  /** これ未満の売掛残額は小額とみなして０とするための閾値 */
  private static final GsPrice zeroPrice = new GsPrice(10);

  // ----------------------------------------------------------------------
  // システム情報
  // ==

  /** 取引番号 */
  @Column(desc = "シリアル番号", unique = true) public int ctd_serial;

  /** 粗利。{@link #ctd_cost_price}を税抜き売上から引いたもの */
  @Column(desc = "粗利", type = Double.class) //
  public GsPrice ctd_gross_profit = GsPrice.ZERO;

  /** 粗利率。(ctd_gross_profit / 税抜き売上)の形で算出される */
  @Column(desc = "粗利率") public float ctd_gross_profit_rate;

  // ----------------------------------------------------------------------
  // 取引基本情報
  // ==

  /** この取引を行った顧客を示す {@link Customer}のID */
  @Column(desc = "取引顧客", ref = Customer.class, nullable = true) public Long ctd_customer_id;

  /**
   * 担当者。担当者が居ない場合はNull。
   */
  @Column(desc = "担当者", ref = Person.class, nullable = true) public Long ctd_in_charge_id;

  /**
   * 売上区分。
   */
  @Column(desc = "売上区分", ref = SalesCategory.class) public Long ctd_category_id;

  /**
   * 取引の状態
   * <p>
   * enum {@link TradeState}に対応。
   * </p>
   */
  @Column(desc = "取引の状態") private int ctd_trade_state;

  /** 原価合計金額(別)。販売商品の原価合計 */
  @Column(desc = "原価合計金額(別)：原価の合計", type = Double.class, nullable = true) public GsPrice ctd_cost_price;

  /**
   * 定価合計金額(込)。
   * <p>
   * メーカー希望価格ではなく、標準的な販売価格の合計。 明細行ごとに切り上げた値ではないので、 税込販売価格が小数点を含む場合は小数点数になる。
   * </p>
   */
  @Column(desc = "定価合計金額(込)：メーカー希望価格ではなく、標準的な販売価格の合計。\n" //
      + "明細行ごとに切り上げた値ではないので、税込販売価格が小数点を含む場合は小数点数になる。", type = Double.class) //
  public GsPrice ctd_list_price = GsPrice.ZERO;

  /**
   * 販売合計金額(込)。値引き後の販売価格合計
   */
  @Column(type = Integer.class, desc = "販売合計金額(込)：値引き後の販売価格合計") //
  public GsMoney ctd_sales_price = GsMoney.ZERO;

  /** 販売時入金額 */
  @Column(type = Integer.class, desc = "販売時入金額") //
  public GsMoney ctd_on_sales_receiving = GsMoney.ZERO;

  /** 備考 */
  @Column(size = 0, desc = "備考", nullable = true) public String ctd_remarks;

  /** 雑多なデータ */
  @Column(desc = "雑多なデータ", nullable = true) public byte[] ctd_other_data;

  // ----------------------------------------------------------------------
  // トレース情報
  // ==

  /** トレース情報への参照 */
  @Column(desc = "トレース", ref = Trace.class, indexed = true) public Long ctd_trace_id;

  // ----------------------------------------------------------------------
  // 消し込み情報
  // ==

  /**
   * この取引を締めた番号。まだ締められていなければ0。
   */

  @Column(desc = "締め番号") public int ctd_close_number;

  /** 有効か否か。{@link #ctd_trade_state}が進行中、完了なら有効。 */
  @Column(desc = "有効") public boolean ctd_valid;

  /**
   * 有効な売掛残額。
   * <p>
   * 基本的には「ctd_sales_price - ctd_received_amount - ctd_returned_amount」であるが、
   * 小額の場合には無視するため０とする。
   * </p>
   */
  @Column(type = Double.class, desc = "有効な売掛残額。\n" //
      + "基本的には「ctd_sales_price - ctd_received_amount - ctd_returned_amount」であるが、小額の場合には無視するため０とする") //
  public GsMoney ctd_receivable_money = GsMoney.ZERO;

  /**
   * 受領金額
   * <p>
   * 入金で増加するが返金（返品ではない）で減少する
   * </p>
   */
  @Column(type = Integer.class, desc = "受領金額。入金で増加するが返金（返品ではない）で減少する") //
  public GsMoney ctd_received_amount = GsMoney.ZERO;

  /**
   * 返品及びキャンセルされた商品金額(返金額ではない)
   */
  @Column(type = Double.class, desc = "返品及びキャンセルされた商品金額(返金額ではない)") //
  public GsPrice ctd_returned_amount = GsPrice.ZERO;

  // ----------------------------------------------------------------------
  // 返品情報
  // ==

  /**
   * この取引の返品対象取引を示すID。通常取引の場合はnull。
   * <p>
   * このフィールドがnullでなければ、この取引は返品取引である。
   * </p>
   */
  @Column(ref = CustomerTrade.class, nullable = true, desc = "返品対象取引") //
  public Long ctd_return_trade_id;

  /**
   * 返品の場合の返品理由を示す{@link ReturnReason}へのID。
   */
  @Column(ref = ReturnReason.class, nullable = true, desc = "顧客返品理由")//
  public Long ctd_return_reason_id;

  // ----------------------------------------------------------------------
  // 販売時納品書・納品請求書発行タイプ情報
  // ==

  /** 販売時納品書・納品請求書タイプ */
  @Column(desc = "販売時納品書・納品請求書タイプ") public int ctd_invoice_type;

  // ----------------------------------------------------------------------
  // 掛売情報
  // ==

  /**
   * 掛売の場合の回収方法
   * <p>
   * nullでないなら返品も掛売となる。null可
   * </p>
   */
  @Column(ref = RecoveryMethod.class, desc = "掛売の場合の回収方法", nullable = true) //
  public Long ctd_recovery_method_id;

  /**
   * 掛売の場合の入金予定日
   * <p>
   * null可
   * </p>
   */
  @Column(desc = "掛売の場合の入金予定日", nullable = true) //
  public EDate ctd_recovery_date;

  /**
   * 掛売の場合の備考
   */
  @Column(size = 0, desc = "掛売の場合の備考", nullable = true) //
  public String ctd_credit_remarks;

  // ----------------------------------------------------------------------
  // 配送情報
  // ==

  /**
   * 配達日。Null可
   */
  @Column(desc = "配送期日", nullable = true) //
  public EDate ctd_delivery_date;

  /** 配達時間帯ID。 Null可 */
  @Column(desc = "配送時間帯", nullable = true, ref = TimeSlot.class) //
  public Long ctd_delivery_time_id;

  /** 配達備考。Null可 */
  @Column(size = 0, desc = "配送備考", nullable = true) //
  public String ctd_delivery_remarks;

  // Returns null without touching the store when no person is set; otherwise it loads the Person
  // by id through the session's related store on every call.
  public Person getInChargePerson() {
    if (ctd_in_charge_id == null)
      return null;
    Person.PersonStore store = getSession().getRelated(Person.class);
    return store.findById(ctd_in_charge_id);
  }

  /** 担当者設定。nullをセットすると担当者なしとなる */
  public void setInChargePerson(Person person) {
    // Only the person's f_id is kept, and getInChargePerson reloads the row from it, so later
    // edits to the Person are seen through that getter.
    if (person == null)
      ctd_in_charge_id = null;
    else
      ctd_in_charge_id = person.f_id;
  }

  @Override
  public String toString() {
    // The trace is loaded from the store, so this needs an attached session and a trace row.
    // Serial 15 renders as No.15：<trace date> <trace time> followed by the display name.
    Trace trace = getTrace();
    var buf = new StringBuilder();
    // NOT_I18N: toString
    buf.append("No." + ctd_serial + "：" + trace.trc_date + " " + trace.trc_time + "　");
    buf.append(getDisplayName());
    return buf.toString();
  }

  /**
   * 現在の取引状態を取得する。 Get state TradeState.
   *
   * @return 状態
   */
  public TradeState getState() {
    // The column holds an ordinal, so reordering or inserting TradeState constants would change
    // the meaning of stored rows. A stored value outside the constant range throws
    // ArrayIndexOutOfBoundsException.
    return TradeState.values()[ctd_trade_state];
  }

  /**
   * 取引の状態のコントロール
   *
   * @param state 状態
   */
  public void setState(TradeState state) {
    // Set state through here rather than through the raw column. It keeps ctd_valid in step: true
    // only for FIXED and COMPLETED, false for every other state. markClosed selects rows with
    // ctd_valid=1, so a mismatch would hide trades from closing.
    ctd_trade_state = state.ordinal();
    switch (state) {
    case FIXED:
    case COMPLETED:
      ctd_valid = true;
      break;
    default:
      ctd_valid = false;
      break;
    }
  }

  /**
   * 取引タイプを識別する。enumは{@link TradeType}。これは返品か否か、現金か否かを識別する。
   * <dl>
   * <dt>CASH</dt>
   * <dd>現金通常取引</dd>
   * <dt>CREDIT</dt>
   * <dd>掛け通常取引</dd>
   * <dt>RETURN</dt>
   * <dd>返品取引だがリンク先が見つからない。</dd>
   * <dt>CASH_RETURN</dt>
   * <dd>現金返品取引</dd>
   * <dt>CREDIT_RETURN</dt>
   * <dd>掛け返品取引</dd>
   * </dl>
   *
   * @return タイプ
   */
  public TradeType getTradeType() {
    // A return trade takes its cash or credit kind from the trade it returns, not from its own
    // recovery method. If the referenced row cannot be loaded, the plain RETURN value is given.
    // For example, a return pointing at a sale with a recovery method id gives CREDIT_RETURN.
    if (ctd_return_trade_id != null) {
      CustomerTrade returnTrade = getReturnTrade();
      if (returnTrade == null)
        return TradeType.RETURN;
      if (returnTrade.ctd_recovery_method_id == null)
        return TradeType.CASH_RETURN;
      else
        return TradeType.CREDIT_RETURN;
    }

    // For a normal trade, a recovery method id alone makes it a credit sale; the recovery date and
    // remarks play no part.
    if (ctd_recovery_method_id == null)
      return TradeType.CASH;
    else
      return TradeType.CREDIT;
  }

  /** 返品である場合の返品対象となる{@link CustomerTrade}を取得 */
  public CustomerTrade getReturnTrade() {
    // Null for a normal trade. The related store is cast to TradeStore because the referenced row
    // lives in this same table.
    if (ctd_return_trade_id == null)
      return null;
    TradeStore tradeStore = (TradeStore) getSession().getRelated(CustomerTrade.class);
    return tradeStore.findById(ctd_return_trade_id);
  }

  /** 納品書の形式を{@link InvoiceType}で返す */
  public InvoiceType getInvoiceType() {
    // Stored as an ordinal, so InvoiceType constant order must stay fixed for existing rows to
    // keep their meaning; an out-of-range value throws ArrayIndexOutOfBoundsException.
    return InvoiceType.values()[ctd_invoice_type];
  }

  /** 納品書の形式を設定 */
  public void setInvoiceType(InvoiceType type) {
    ctd_invoice_type = type.ordinal();
  }

  /**
   * 返品を考慮した実際の販売金額を得る。<br>
   * {@link #ctd_sales_price} - {@link #ctd_returned_amount}
   *
   * @return 販売金額
   */
  public GsPrice getNetSalesPrice() {
    // The whole-money sales total is converted to a price first, so the fractional returned amount
    // is subtracted without rounding: sales 1000 with returns 324.5 gives 675.5. Received money is
    // not subtracted here.
    return ctd_sales_price.toPrice().subtract(ctd_returned_amount);
  }

  /**
   * 取引内容を取得する。
   * 
   * @return {@link CustomerTradeGoods}の配列
   */
  public CustomerTradeGoods[] getTradeGoods() {
    // Selects the goods lines whose ctg_cust_trade_id equals this record's f_id. calcGrossProfit
    // sums cost over them and deleteWithChildren removes them.
    CustomerTradeGoods.CustomerTradeGoodsStore store = getSession().getRelated(CustomerTradeGoods.class);
    return store.getWhere(null, "ctg_cust_trade_id=" + f_id);
  }

  /**
   * この取引の返品商品明細を取得する。
   * 
   * @return {@link CustomerReturnGoods}の配列
   */
  public CustomerReturnGoods[] getTradeCharges() {
    // Returns the CustomerReturnGoods rows linked by crg_cust_trade_id; deleteWithChildren deletes
    // these first.
    CustomerReturnGoods.CustomerReturnGoodsStore store = getSession().getRelated(CustomerReturnGoods.class);
    return store.getWhere(null, "crg_cust_trade_id=" + f_id);
  }

  /**
   * 現在の売掛残額を得る。
   *
   * @return 売掛残額
   */
  public GsMoney getReceivableMoney() {
    // Returns the stored value last set by recalcState. It is not recomputed here, so it can lag
    // behind changes to the sales, received or returned amounts until recalcState runs.
    return ctd_receivable_money;
  }

  /**
   * 返品した場合の売掛残額を得る。 Returns receivable amount in case of returning.
   *
   * @param returningAmount 返品額 en:Returning price
   */
  public GsMoney getReceivableMoneyIfReturning(GsPrice returningAmount) {
    // まだ未反映の返品金額を考慮する
    GsPrice receivable =
        ctd_sales_price.toPrice().subtract(ctd_returned_amount).subtract(returningAmount).subtract(ctd_received_amount.toPrice());
    // Works like recalcState, but also subtracts a return not yet recorded. Sales 5000, returned
    // 1000, returning 2000 and received 1995 leave 5, which is under the threshold of 10, so the
    // result is zero. Sales 5000, returning 1200.4 and nothing else leave 3799.6, which becomes
    // 3800. A negative remainder from over-payment also falls under the threshold and gives zero.
    GsMoney result;
    // 小額なら０とする
    if (receivable.compareTo(zeroPrice) < 0)
      result = GsMoney.ZERO;
    else {
      // The fractional remainder is rounded up to whole money, not truncated.
      result = receivable.ceilToMoney();
    }
    if (logger.isTraceEnabled()) {
      logger.trace("getReceivableMoneyIfReturning " + returningAmount + //
          ", ctd_sales_price:" + ctd_sales_price + ", ctd_returned_amount:" + ctd_returned_amount + //
          ", ctd_received_amount:" + ctd_received_amount + //
          ", result:" + result);
    }
    return result;
  }

  /**
   * トレース情報を得る。This look up {@link Trace} from {@link #ctd_trace_id}.
   *
   * @return トレース
   */
  public Trace getTrace() {
    // ctd_trace_id is declared without nullable, and toString, calcGrossProfit and sortByDate all
    // dereference the returned trace directly.
    Trace.TraceStore traceStore = getSession().getRelated(Trace.class);
    return traceStore.findById(ctd_trace_id);
  }

  /**
   * 取引の顧客情報を取得する。顧客が設定されていなければnull。
   *
   * @return 顧客
   */
  public Customer getCustomer() {
    // Null when no customer is set; otherwise it is loaded by id through the session's related
    // store.
    if (ctd_customer_id == null)
      return null;
    Customer.CustomerStore customerStore = getSession().getRelated(Customer.class);
    return customerStore.findById(ctd_customer_id);
  }

  // Gives an empty string when there is no customer. Otherwise it gives the customer's name. When
  // the customer has a group id and a person in charge is set, the person's name follows in
  // full-width parentheses, e.g. name（person）.
  public String getDisplayName() {
    StringBuilder buf = new StringBuilder();
    if (ctd_customer_id != null) {
      buf.append(getCustomer().getName());
      Customer customer = getSession().getRecord(ctd_customer_id);
      if (customer.cst_group_id != null && ctd_in_charge_id != null)
        // NOT_I18N:
        buf.append("（" + getInChargePerson().psn_name + "）");
    }
    return buf.toString();
  }

  /**
   * 顧客を設定する。nullなら顧客なし。Set customer.
   *
   * @param customer 顧客
   */
  public void setCustomer(Customer customer) {
    // Only the id changes here. Receivings and their points are left as they are; changeCustomer
    // moves those before calling this.
    if (customer == null)
      ctd_customer_id = null;
    else
      ctd_customer_id = customer.f_id;
  }

  /** この顧客取引の掛売回収方法を得る */
  public RecoveryMethod getRecoveryMethod() {
    // Null for a cash trade; otherwise the method is loaded by id on each call.
    if (ctd_recovery_method_id == null)
      return null;
    RecoveryMethod.RecoveryMethodStore store = getSession().getRelated(RecoveryMethod.class);
    return store.findById(ctd_recovery_method_id);
  }

  /**
   * 売上区分を得る。
   *
   * @return 売上区分
   */
  public SalesCategory getCategory() {
    // ctd_category_id is declared without nullable, so it is passed to findById as is.
    SalesCategory.SalesCategoryStore store = getSession().getRelated(SalesCategory.class);
    return store.findById(ctd_category_id);
  }

  /**
   * 取引の顧客ID・金額類・掛売備考をクリアする。
   */
  public void clear() {
    // Resets the customer, the cost, list, sales and received totals, and the credit remarks.
    // State, returned amount, receivable money, serial, trace, recovery method and date, and
    // delivery fields keep their values.
    ctd_customer_id = null;
    ctd_cost_price = GsPrice.ZERO;
    ctd_list_price = GsPrice.ZERO;
    ctd_sales_price = GsMoney.ZERO;
    ctd_received_amount = GsMoney.ZERO;

    ctd_credit_remarks = null;
  }

  /** 　取引にかかる粗利を計算し、書き込む。 */
  public void calcGrossProfit() {
    //
    // 原価合計金額(別)：原価の合計
    ctd_cost_price = GsPrice.ZERO;
    // The cost total is rebuilt from scratch from the goods lines as unit cost times quantity, so
    // any earlier value is discarded. Lines of 120 x 3 and 50 x 2 give 460.
    for (CustomerTradeGoods tradeGoods : getTradeGoods()) {
      ctd_cost_price = ctd_cost_price.add(tradeGoods.ctg_cost_price.multiplyBy(tradeGoods.ctg_quantity));
    }

    // 税抜き売上
    GsPrice salesTaxExclude =
        GsConsumptionTax.excludeTaxOf(getSession(), getTrace().trc_date, ctd_sales_price.toPrice());

    // 粗利計算
    ctd_gross_profit = salesTaxExclude.subtract(ctd_cost_price);

    // Tax is removed using the rate for the trace date. A zero pre-tax total would make the rate a
    // division by zero, so the rate is set to 0 instead. Pre-tax sales 1000 and cost 460 give a
    // profit of 540, and the rate comes from percentOf applied to 540 over 1000.
    if (salesTaxExclude.isNonZero())
      ctd_gross_profit_rate = (float) ctd_gross_profit.percentOf(salesTaxExclude);
    else
      ctd_gross_profit_rate = 0;

    // Persists the record at the end, unlike recalcState, which leaves writing to its caller.
    write(null);
  }

  /**
   * この取引の状態と売掛残額を再計算する。 この取引の状態が完了、または進行中の場合のみ有効。 状態か売掛残額が変化した場合のみtrueを返す。
   */
  public boolean recalcState() {
    // Only changes fields in memory; callers must write the record when this returns true.
    if (logger.isTraceEnabled())
      logger.trace("calcCompleted");

    TradeState oldState = getState();
    // Enforced only when assertions are enabled. Without them, a trade in another state is still
    // recalculated and pushed to FIXED or COMPLETED.
    assert oldState == TradeState.COMPLETED || oldState == TradeState.FIXED;

    // 売掛残額を再計算
    GsMoney oldReceivable = ctd_receivable_money;
    // Starts at zero, so remainders below the 10 threshold, including negative ones from
    // over-payment, leave no receivable.
    GsMoney newReceivable = GsMoney.ZERO;
    // 有効な売掛残高を計算する。
    GsPrice receivable =
        ctd_sales_price.toPrice().subtract(ctd_returned_amount).subtract(ctd_received_amount.toPrice());
    // Sales 3000, returned 0 and received 2995 leave 5, below 10, so the receivable stays zero.
    // With no goods state rows left, the trade then becomes COMPLETED.
    if (receivable.compareTo(zeroPrice) >= 0)
      newReceivable = receivable.ceilToMoney();

    // 取引中・完了だけが対象
    TradeState newState = TradeState.COMPLETED;

    // 商品状態が残っているか、売掛残額があれば進行中
    if (getSession()
        .queryInt("select count(*) from gs_cust_goods_state GS" + " where GS.cgs_cust_trade_id=" + f_id) > 0)
      newState = TradeState.FIXED;
    else if (newReceivable.isNonZero())
      newState = TradeState.FIXED;

    // すでに残額と状態が未変更であれば何もしない。
    if ((oldState == newState) && (oldReceivable.equals(newReceivable)))
      return false;

    // Any row in gs_cust_goods_state for this trade keeps it FIXED whatever the balance; otherwise
    // a non-zero receivable keeps it FIXED. setState also sets ctd_valid, which is true for both
    // outcomes here.
    setState(newState);
    // Stored only after a real change in state or balance; the true result tells the caller a
    // write is needed.
    ctd_receivable_money = newReceivable;
    return true;
  }

  /**
   * この取引に対する返品取引の入金合計を得る。
   */
  public GsMoney getReceivedByReturns() {
    // Works in two steps. First it collects the trace ids of every trade whose return link points
    // here. Then it sums the receivings recorded against those traces. Receivings are tied to
    // trades through trace ids, just as getReceivings uses findByTraceId.
    Set<Long> idSet =
        getSession().querySet("select ctd_trace_id from gs_cust_trade" + " where ctd_return_trade_id=" + f_id);
    // With no return trades the in-list would be empty, so zero is returned without a second
    // query.
    if (idSet.size() == 0)
      return GsMoney.ZERO;
    Number n = (Number) getSession().queryOne("select sum(crc_amount) from gs_cust_receiving"
        + " where crc_trace_id in ([)", new Object[] { idSet.toArray(new Long[0]) });
    // A sum over no matching rows comes back null, which maps to zero; the total is truncated to
    // int.
    if (n == null)
      return GsMoney.ZERO;
    return new GsMoney(n.intValue());
  }

  // ----------------------------------------------------------------------
  //
  // 派生取引関連
  //
  // ----------------------------------------------------------------------

  /**
   * この取引に対する返品取引を取得する。
   */
  public CustomerTrade[] getReturnTrades() {
    // Uses this record's own store, since return trades live in the same table.
    TradeStore store = (TradeStore) getStore();
    return store.getWhere(null, "ctd_return_trade_id=" + f_id);
  }

  // ----------------------------------------------------------------------
  //
  // 入金関連
  //
  // ----------------------------------------------------------------------

  /** この取引に対する入金を取得する */
  public CustomerReceiving[] getReceivings() {
    // Receivings are found through the trace id this trade shares with them, not through the trade
    // id.
    CustomerReceiving.CustomerReceivingStore recStore = getSession().getRelated(CustomerReceiving.class);
    return recStore.findByTraceId(ctd_trace_id);
  }

  // ----------------------------------------------------------------------
  //
  // 商品グループ関連
  //
  // ----------------------------------------------------------------------

  /**
   * この取引が含んでいる商品グループを得る
   */
  public TradeGroup[] getTradeGroups() {
    // Ordered by ctp_sort_order, so callers see groups in their sort order.
    TradeGroup.CustomerTradeGroupStore groupStore = (TradeGroup.CustomerTradeGroupStore) getSession().getRelated(TradeGroup.class);
    return groupStore.getRecordsBySql((ProgressInfo) null,
        "select f_id from gs_cust_trade_group" + " where ctp_cust_trade_id=" + f_id
            + " order by ctp_sort_order");
  }

  /**
   * この取引の取引メモを得る
   */
  public PayAllocation[] getTradeMemos() {
    // Looked up by this trade's f_id through the PayAllocation store.
    PayAllocation.PayAllocationStore store = getSession().getRelated(PayAllocation.class);
    return store.findByTrade(f_id);
  }

  /**
   * この取引と子情報たちを削除する。入金は考慮しない。
   */
  public void deleteWithChildren(Object sender) {
    // Children are deleted before the trade itself: return lines first, then goods lines, then
    // groups. All of this runs under one save point; commit is reached only if every delete
    // succeeds, and a failure skips it and goes straight to the rollback in finally. Receivings,
    // goods-state rows and return trades pointing here are not deleted.
    Transaction savept = getSession().setSavePoint();
    try {

      for (CustomerReturnGoods goods : getTradeCharges())
        goods.delete(sender);

      for (CustomerTradeGoods goods : getTradeGoods())
        goods.delete(sender);

      for (TradeGroup group : getTradeGroups())
        group.delete(sender);

      delete(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /** 掛売回収情報を得る */
  public Recovery getRecovery() {
    // Returns a detached copy of the three credit fields; edits to it reach the record only
    // through setRecovery.
    return new Recovery(ctd_recovery_method_id, ctd_recovery_date, ctd_credit_remarks);
  }

  /** 掛売回収情報を設定する */
  public void setRecovery(Recovery info) {
    // All three fields are copied, so applying a cleared Recovery makes getTradeType treat a
    // normal trade as CASH again.
    ctd_recovery_method_id = info.methodId;
    ctd_recovery_date = info.date;
    ctd_credit_remarks = info.remarks;
  }

  /** 配送情報を得る */
  public Delivery getDelivery() {
    // Returns a detached copy of the three delivery fields; edits reach the record only through
    // setDelivery.
    return new Delivery(ctd_delivery_date, ctd_delivery_time_id, ctd_delivery_remarks);
  }

  /** 配送情報を設定する */
  public void setDelivery(Delivery info) {
    // All three fields are copied, including nulls, so a cleared Delivery empties the trade's
    // delivery data.
    ctd_delivery_date = info.date;
    ctd_delivery_time_id = info.timeId;
    ctd_delivery_remarks = info.remarks;
  }

  /**
   * 未締めの取引の顧客と担当者を変更する。入金に付いたポイントは新しい顧客へ付け替える。
   *
   * @param newCustomer 新しい顧客。null可
   * @param newInCharge 新しい担当者。null可
   */
  public void changeCustomer(Customer newCustomer, Person newInCharge) {
    // Only unclosed trades may be changed. A customer with cst_person_id may not also get an
    // in-charge person, and having no customer rules out an in-charge person too. Each violation
    // throws IllegalArgumentException before anything is modified.
    if (ctd_close_number != 0)
      throw new IllegalArgumentException();
    if (newCustomer != null) {
      if (newCustomer.cst_person_id != null && newInCharge != null)
        throw new IllegalArgumentException();
    } else if (newInCharge != null)
      throw new IllegalArgumentException();

    // The old rewards are built from the customer as stored now, before setCustomer replaces it at
    // the end.
    PointRewards oldRewards = null;
    if (getCustomer() != null)
      oldRewards = new PointRewards(getCustomer());
    Long newCustomerId = null;
    PointRewards newRewards = null;
    if (newCustomer != null) {
      newCustomerId = newCustomer.f_id;
      newRewards = new PointRewards(newCustomer);
    }
    // Reward settings decide whether the new customer may earn points; they are loaded once for
    // the whole loop.
    CustomerReward.Setting setting = CustomerReward.Setting.load(getSession());
    CustomerReceiving.CustomerReceivingStore recStore = getSession().getRelated(CustomerReceiving.class);
    // Each receiving of this trade, found through the shared trace id, is moved to the new
    // customer, or to none.
    for (CustomerReceiving rec : recStore.findByTraceId(ctd_trace_id)) {
      rec.crc_customer_id = newCustomerId;

      // 旧顧客のポイントを保留に移す
      if (rec.crc_point_amount.isNonZero()) {
        // Points already awarded are parked in crc_suspended_point and removed from the old
        // customer. A DatabaseException from the removal is ignored, so the receiving is still
        // moved.
        GsMoney amount = rec.crc_point_amount;
        rec.crc_suspended_point = amount;
        rec.crc_point_amount = GsMoney.ZERO;
        if (oldRewards != null) {
          try {
            oldRewards.removePoints(amount);
          } catch (DatabaseException ignore) {
          }
        }
      }

      // 保留ポイントを新顧客へ付与する
      if (rec.crc_suspended_point.isNonZero() && newRewards != null && setting.isApplicable(newCustomer)) {
        // Suspended points, including ones parked by an earlier change, go to the new customer
        // only if one is given and the setting applies; otherwise they stay suspended. Moving 50
        // points from A to a qualifying B leaves 50 on B and 0 suspended. If B does not qualify,
        // the receiving ends with 0 points and 50 suspended.
        GsMoney amount = rec.crc_suspended_point;
        newRewards.addPoints(amount);
        rec.crc_suspended_point = GsMoney.ZERO;
        rec.crc_point_amount = amount;
      }
      // Each receiving is written as it is processed and the trade is written last; no save point
      // wraps these writes.
      rec.write(null);
    }
    setCustomer(newCustomer);
    setInChargePerson(newInCharge);
    write(null);
  }

  /** 取引番号の内部Janコード文字列を得る */
  public String getTradeJan() {
    // The serial is formatted through the receipt-head accessor of the in-store barcode settings.
    // selectByInstoreJan parses such strings back to a serial.
    return InstoreJan.load(getSession()).getReceiptHeadAccessor().formatJan(ctd_serial);
  }

  // ======================================================================
  //
  // クエリー関連
  //
  // ======================================================================

  /** 通常取引と返品取引を同時に得るためのQuery */
  public static class TradeQuery extends SchemaBase<CustomerTrade> {
    /**
     * The join handles are public so callers can reach columns of each joined table. The chain
     * runs from trade to trace, from trace to terminal and staff, from staff to person, and from
     * trade to customer, with further customer details.
     */
    public SchemaRef traceJoin;
    public SchemaRef serverJoin;
    public SchemaRef ledgerJoin;
    public SchemaRef personJoin;
    public SchemaRef customerJoin;
    public CustomerJoin customerDetailJoin;

    /**
     * query and each join field are assigned inside the Stage array, so entry order matters: each
     * SchemaRef names an earlier stage as its parent.
     */
    public TradeQuery(Session session) {
      super(session, CustomerTrade.class);

      list = new SchemaSet(session, new Stage[] { //
          // ベース
          query = new SchemaEntry<>(CustomerTrade.class),
          // 取引用
          traceJoin = new SchemaRef<>(Trace.class, query), //
          serverJoin = new SchemaRef<>(Terminal.class, traceJoin), //
          ledgerJoin = new SchemaRef<>(Staff.class, traceJoin), //
          personJoin = new SchemaRef<>(Person.class, ledgerJoin), //

          // 顧客、グループ詳細
          customerJoin = new SchemaRef<>(Customer.class, query), //
          customerDetailJoin = new CustomerJoin(customerJoin) });
    }
  }

  /** 返品取引だけを得るためのQuery */
  public static class ReturnTradeQuery extends SchemaBase<CustomerTrade> {
    /**
     * The stages are the same as in TradeQuery; only selectByReturnTrade sets this query apart.
     */
    public SchemaRef traceJoin;
    public SchemaRef serverJoin;
    public SchemaRef ledgerJoin;
    public SchemaRef personJoin;
    public SchemaRef customerJoin;
    public CustomerJoin customerDetailJoin;

    public ReturnTradeQuery(Session session) {
      super(session, CustomerTrade.class);

      list = new SchemaSet(session, new Stage[] { //
          // ベース
          query = new SchemaEntry<>(CustomerTrade.class), //
          traceJoin = new SchemaRef<>(Trace.class, query), //
          serverJoin = new SchemaRef<>(Terminal.class, traceJoin), //
          ledgerJoin = new SchemaRef<>(Staff.class, traceJoin), //
          personJoin = new SchemaRef<>(Person.class, ledgerJoin), //

          // 顧客、グループ詳細
          customerJoin = new SchemaRef<>(Customer.class, query), //
          customerDetailJoin = new CustomerJoin(customerJoin) });
    }

    /**
     * 指定された取引に対する返品取引を選択する。idがnullならクリアする。
     */
    public void selectByReturnTrade(Long id) {
      // A null id clears the selection instead of building SQL with null; otherwise it selects
      // trades whose return link equals id, in id order.
      if (id == null) {
        clear();
        return;
      }

      setSql("select f_id from gs_cust_trade where ctd_return_trade_id=" + id + " order by f_id");
    }

  }

  // ======================================================================
  //
  //
  //
  // ======================================================================

  public static class TradeStore extends Store<CustomerTrade> {

    public TradeStore(Session session, TableMapping table) {
      super(session, table);
    }

    @Override
    public CustomerTrade newRecord() {
      // Every new record gets its serial from the counter service, keyed by table name, before the
      // caller sets any field. Trade-number and receipt-barcode searches find trades by this
      // serial.
      CustomerTrade rec = super.newRecord();
      // シリアル番号を採番して設定
      com.cm55.gs.db.util.CounterService counterHandler = InjectorHolder.get(com.cm55.gs.db.util.CounterService.class);
      rec.ctd_serial = counterHandler.nextNumber(getTableName());
      return rec;
    }

    /**
     * 締め処理。特定顧客の未締め・有効な取引を選び出し、締め番号が指定されていれば設定する。 顧客未設定の取引は対象外。
     *
     * @param p 進捗状況。null可
     * @param customers 対象顧客ID集合
     * @param d 締め日。通常取引はこの日以前のもののみ対象
     * @param r 締め番号。nullなら書き込まない
     * @return 対象となった取引IDの集合
     */
    public Set<Long> markClosed(ProgressInfo p, Set<Long> customers, EDate d, Integer r) {
      // A null progress argument is replaced with a local object, so later calls need no null
      // checks.
      ProgressInfo progressInfo = p;
      if (p == null) {
        progressInfo = new ProgressInfo();
      }
      Set<Long> tradeIds = new HashSet<>();
      // Every close-number write in the loop shares this save point and is committed together at
      // the end.
      Transaction savept = session.setSavePoint();

      try {

        // IDのみの取引一覧を取得。顧客の設定されているもの、締め番号が未設定のものを得る
        QueryResult qr =
            session.queryResult("select CTD.f_id, ctd_customer_id, trc_date, ctd_return_trade_id"
                + " from gs_cust_trade CTD"
                + " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id"
                + " where ctd_customer_id is not null and ctd_close_number=0"
                + " and ctd_valid=1");

        // IDを繰り返し、当該顧客が含まれているかを判定し、締めていく。
        try {
          // Filtering by customer and date happens in Java rather than in SQL, so every unclosed,
          // valid trade that has a customer is read. With a cutoff of the 31st, a normal trade
          // dated the 1st of the next month is skipped, while a return trade of that date is still
          // included.
          while (qr.next()) {
            progressInfo.activity();
            Long tradeId = (Long) qr.getObject(0);
            Long customerId = (Long) qr.getObject(1);
            EDate date = qr.getDate(2);
            Long returnTradeId = (Long) qr.getObject(3);

            // 対象顧客が含まれていなければ対象外
            if (!customers.contains(customerId)) {
              continue;
            }

            // 通常取引は締め日以前のもののみ。返品取引は日付を問わない
            if (returnTradeId == null) {
              // A negative compareTo means the cutoff is earlier than the trade date, so the trade
              // falls after the cutoff.
              if (d.compareTo(date) < 0) {
                continue;
              }
            }
            tradeIds.add(tradeId);
            // With a null r, the method only reports which trades would close; nothing is written.
            if (r != null) {
              CustomerTrade trade = session.getRecord(tradeId);
              trade.ctd_close_number = r;
              trade.write(null);
            }

          }
        } finally {
          // The result set is closed even when a write throws; the exception then skips the commit
          // and reaches the rollback.
          qr.close();
        }
        // Progress is marked done only on success; a failure leaves it as it was.
        savept.commit();
        progressInfo.done();
        return tradeIds;
      } finally {
        savept.rollback();
      }
    }

    /** 締めを解除する。doitがfalseなら対象取引IDを返すのみ。 */
    public Set<Long> unclose(int closeNumber, boolean doit) {
      // Collects every trade with this close number, whatever its customer or state. With doit
      // true, each one is reset to 0 and written in turn, outside any save point.
      Set<Long> tradeIds =
          session.querySet("select f_id from gs_cust_trade where ctd_close_number=" + closeNumber);

      if (logger.isTraceEnabled())
        logger.trace("uncloseBook closeNumber:" + closeNumber + ", " + tradeIds.size());
      if (!doit)
        return tradeIds;
      for (Long tradeId : tradeIds) {
        CustomerTrade custTrade = session.getRecord(tradeId);
        custTrade.ctd_close_number = 0;
        custTrade.write(null);
      }

      return tradeIds;
    }

    /**
     * 特定締め番号の取引を得る。
     *
     * @param customer_id 顧客ID
     * @param closeNumber 締め番号
     */
    public CustomerTrade[] findByCloseNumber(Long customer_id, int closeNumber) {
      // The result includes DELETED trades as well as FIXED and COMPLETED ones, ordered by trace
      // date and then time. The customer filter is added only when an id is given.
      StringBuffer buf = new StringBuffer();

      buf.append("select C.f_id from gs_cust_trade C " //
          + " left outer join gs_trace T on C.ctd_trace_id=T.f_id " //
          + " where C.ctd_close_number=" + closeNumber //
          // 進行中・完了・削除済み取引を対象とする
          + " and C.ctd_trade_state in ([)");

      if (customer_id != null)
        buf.append(" and C.ctd_customer_id=" + customer_id);

      // 順番は取引日順 次に取引時間順
      buf.append(" order by T.trc_date,T.trc_time");

      // The three state ordinals fill the ([) list; customer_id is also inlined into the SQL text
      // above.
      QueryResult qr = session.queryResult(buf.toString(),
          new Object[] { TradeState.FIXED.ordinal(), TradeState.COMPLETED.ordinal(),
              TradeState.DELETED.ordinal() }, customer_id);

      try {
        ArrayList<CustomerTrade> trades = new ArrayList<>();
        // Each trade is loaded separately through findById, keeping the SQL order.
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          trades.add(findById(id));
        }
        return trades.toArray(new CustomerTrade[0]);
      } finally {
        qr.close();
      }
    }

    /**
     * この顧客への売掛合計を得る。 Get total receivable for customer.
     *
     * @param customerId 顧客ID
     * @return 金額
     */
    public int sumCustomerReceivable(Long customerId) {
      // Wraps the id in a one-element set, so the customer filter in sumReceivable is applied.
      Set<Long> set = new HashSet<>();
      set.add(customerId);
      return sumReceivable(set);
    }

    /**
     * 顧客への売掛を合計する。
     *
     * @param customerIds 顧客ID。null、空なら全顧客
     * @return 金額
     */
    public int sumReceivable(Set<Long> customerIds) {
      if (logger.isTraceEnabled())
        logger.trace("getReceivableAmount");

      // Counts only FIXED trades with a positive raw remainder. The sum uses that raw remainder,
      // not ctd_receivable_money, so remainders below 10 that recalcState would zero are included
      // and nothing is rounded up. Remainders of 5 and 1200.4 sum to 1205.4, and intValue turns
      // that into 1205.
      Object[] params = null;
      StringBuilder where = new StringBuilder();
      where.append(" ctd_trade_state=" + TradeState.FIXED.ordinal()
          + " and ctd_sales_price - ctd_returned_amount - ctd_received_amount > 0");
      // A null or empty set leaves params null and the customer filter off, so all customers are
      // summed.
      if (customerIds != null && customerIds.size() > 0) {
        where.append(" and ctd_customer_id in ([)");
        params = new Object[] { customerIds.toArray(new Long[0]) };
      }
      String sql = "select sum(ctd_sales_price - ctd_returned_amount - ctd_received_amount)"
          + " from gs_cust_trade where " + where.toString();

      if (logger.isTraceEnabled()) {
        logger.trace("sql:" + sql);
        if (customerIds != null) {
          for (Long id : customerIds)
            logger.trace("  id:" + id);
        }
      }

      QueryResult qr = session.queryResult(sql, params);

      try {
        // An aggregate query gives one row; a sum over no rows is null and is returned as 0.
        qr.next();
        Object o = qr.getObject(0);
        if (o == null)
          return 0;
        return ((Number) o).intValue();
      } finally {
        qr.close();
      }
    }

    /**
     * 売掛一覧。
     *
     * @param customerIds 顧客ID集合
     * @return 対象となっている取引の配列
     */
    public CustomerTrade[] findReceivable(Set<Long> customerIds) {
      if (logger.isTraceEnabled())
        logger.trace("getReceivable " + customerIds);

      // Excludes only INVALID and COMPLETED, so unlike sumReceivable it also returns ESTIMATING,
      // APPROVAL and DELETED trades with a positive remainder. A null or empty set means all
      // customers.
      Object[] params = null;
      StringBuilder where = new StringBuilder();
      // 無効・完了は除き、売掛残額のあるものを対象とする
      where.append(" (ctd_trade_state<>" + TradeState.INVALID.ordinal() + " and ctd_trade_state<>"
          + TradeState.COMPLETED.ordinal() + ")"
          + " and ctd_sales_price - ctd_returned_amount - ctd_received_amount > 0");
      if (customerIds != null && customerIds.size() > 0) {
        where.append(" and ctd_customer_id in ([)");
        params = new Object[] { customerIds.toArray(new Long[0]) };
      }

      CustomerTrade trades[] = queryRecords(null, where.toString(), params);
      if (logger.isTraceEnabled())
        logger.trace(" " + trades.length);
      return trades;
    }

    /**
     * Get customer trades of customer. 特定顧客の取引一覧。 無効・完了の取引は除く。
     *
     * @param customer_id 顧客ID
     * @return CustomerTradeの配列
     */
    public CustomerTrade[] findByCustomer(Long customer_id) {
      // Uses the same state filter as findReceivable but needs no remainder, and sorts by id;
      // customer_id is inlined into the SQL text.
      return getRecordsBySql(null,
          "select f_id from gs_cust_trade where ctd_customer_id=" + customer_id + " and (ctd_trade_state<>" + TradeState.INVALID.ordinal()
              + " and ctd_trade_state<>" + TradeState.COMPLETED.ordinal() + ")"
              + " order by f_id");
    }

    /** 　指定端末の無効な取引を得る */
    public CustomerTrade[] findByTerminal(Long terminal_id) {
      // Returns only INVALID trades whose trace was recorded at the given terminal, in id order.
      ArrayList<Long> idList = new ArrayList<>();

      QueryResult qr =
          session.queryResult("select C.f_id from gs_cust_trade C" + " left outer join gs_trace T on C.ctd_trace_id=T.f_id"
              + " where T.trc_terminal_id=" + terminal_id + " and ctd_trade_state="
              + TradeState.INVALID.ordinal() + " order by C.f_id");

      try {
        while (qr.next())
          idList.add((Long) qr.getObject(0));
      } finally {
        qr.close();
      }

      return getRecordsByIds((ProgressInfo) null, idList);
    }

    /**
     * 取引一覧を文字列より取得。
     *
     * @param progRoot 進捗状態へのリンク
     * @param s 取引番号 もしくは 時刻 もしくはJanコード
     * @param byJanMax JANコード検索時の制限数。0であればJANコード検索を行わない。
     * @return 対象となっている取引の配列
     */
    public CustomerTrade[] searchTrades(ProgressInfo progRoot, String s, int byJanMax) {
      // Runs every lookup on the same string and merges the ids, so one input can match in several
      // ways. For example, 123456 is read both as the time 12:34:56 on today's date and as serial
      // 123456.
      if (logger.isTraceEnabled())
        logger.trace("selectTradeFromString " + s + "," + byJanMax);
      ProgressInfo progRoot2 = progRoot;
      if (progRoot2 == null)
        progRoot2 = new ProgressInfo();
      // Six progress steps are reserved for the stages below.
      ProgressInfo progArray = progRoot2.addChild(null, 6);

      Set<Long> idSet = new HashSet<>(); // ID集合を得る

      // 時刻指定のケースを得る
      idSet.addAll(selectByDateTime(s));
      progArray.inc();

      // 取引番号を得る
      idSet.add(selectByTradeNo(s));
      progArray.inc();

      // 内部Janコード指定
      idSet.add(selectByInstoreJan(s));
      progArray.inc();

      // GoodsJanコード指定
      if (byJanMax > 0)
        idSet.addAll(selectByGoodsJan(progArray.addChild("JAN検索", 1), s, byJanMax));
      else
        progArray.inc();

      // IDを検索して取引一覧テーブルを作る
      idSet.remove(null);
      if (logger.isTraceEnabled())
        logger.trace("idSet size " + idSet.size());
      // The serial and in-store barcode lookups add null when they find nothing, and those nulls
      // are removed just above. The remaining ids are loaded and then sorted newest first.
      CustomerTrade result[] = getRecordsByIds(progArray.addChild("レコード取得", 1), idSet);
      sortByDate(result);

      progArray.inc();

      // Completes the root progress, including a root created locally when the caller passed none.
      progRoot2.done();
      if (logger.isTraceEnabled())
        logger.trace("result length " + result.length);
      return result;
    }

    // 時刻順
    private void sortByDate(CustomerTrade[] result) {
      // Newest first: dates are compared first and times only on equal dates, with both results
      // negated. Each comparison loads two traces from the store.
      Arrays.sort(result, new Comparator<CustomerTrade>() {

        // 日付が新しい方を小さな値にする。
        public int compare(CustomerTrade a, CustomerTrade b) {
          int r = a.getTrace().trc_date.compareTo(b.getTrace().trc_date);
          if (r != 0)
            return -r;
          r = a.getTrace().trc_time.compareTo(b.getTrace().trc_time);
          return -r;
        }
      });
    }

    /**
     * Matches the exact second on the parsed date, limited to FIXED and COMPLETED trades; an
     * unparsable string gives an empty set.
     */
    private Set<Long> selectByDateTime(String s) {
      Pair<EDate, ETime> dateTime = parseDateTime(s);
      if (logger.isTraceEnabled())
        logger.trace("selectAsDateTime " + s + " ... " + dateTime);

      if (dateTime == null)
        return Collections.EMPTY_SET;

      Set<Long> result = session.querySet(
          "select CT.f_id from gs_cust_trade CT"
              + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
              + " where TR.trc_date=? and TR.trc_time=? and CT.ctd_trade_state in ([)", dateTime.first,
          dateTime.second, TradeState.getSettledStateOrdinals());
      if (logger.isTraceEnabled())
        logger.trace(" result " + result.size());
      return result;
    }

    /** 取引番号から取引IDを得る */
    private Long selectByTradeNo(String s) {
      // Non-numeric input makes parseInt throw. That and any store error are ignored, and the
      // result is null.
      if (logger.isTraceEnabled())
        logger.trace("selectAsTradeNo " + s);
      // 取引番号
      TradeStore store = session.getStore(CustomerTrade.class);
      try {
        CustomerTrade rec = store.findOne("ctd_serial=" + Integer.parseInt(s));
        if (rec != null) {
          if (logger.isTraceEnabled())
            logger.trace(" got it");
          return rec.f_id;
        }
      } catch (Exception ignore) {
      }

      if (logger.isTraceEnabled())
        logger.trace(" none");
      return null;
    }

    /**
     * 取引番号の内部Janコードから取引IDを得る
     */
    private Long selectByInstoreJan(String s) {
      // The receipt-head accessor turns the scanned string into a serial, which is then looked up
      // like a typed trade number; null if the string does not parse.
      if (logger.isTraceEnabled())
        logger.trace("selectASInstoreJan " + s);

      InstoreJan instoreJan = InstoreJan.load(session);
      Integer code = instoreJan.getReceiptHeadAccessor().parseCode(s);
      if (logger.isTraceEnabled())
        logger.trace(" got " + code);
      if (code == null)
        return null;
      return selectByTradeNo("" + code);
    }

    /**
     * 日時文字列をパースする。
     *
     * @param s 日時文字列（秒、分、時、日、月、年の順。秒、分、時は省略できない）
     * @return 日付、時刻データのペア。パースできない場合はnull
     */
    private static Pair<EDate, ETime> parseDateTime(String s) {
      // Any exception from the strict parser becomes null, so callers only test for null.
      try {
        return parseDateTimeStrict(s);
      } catch (Exception ignore) {
        return null;
      }
    }

    /** 日付時刻文字列をExceptionベースでパースする。 */
    private static Pair<EDate, ETime> parseDateTimeStrict(String s) {
      // Fewer than six characters cannot hold hour, minute and second.
      if (s.length() < 6)
        return null;
      // Digits are read from the end of the string backwards, two at a time: second, minute and
      // hour, then an optional day, month and four-digit year.
      TrailingDigitsReader ext = new TrailingDigitsReader(s);
      // 秒、分、時を切り出す
      Integer second = ext.readTrailingNumber(2);
      Integer minute = ext.readTrailingNumber(2);
      Integer hour = ext.readTrailingNumber(2);
      if (second == null || minute == null || hour == null)
        throw new RuntimeException();
      ETime time = new ETime(hour, minute, second);

      // 日付部分。日、月、年の順に切り出し、省略された部分は現在の日付から補う
      EDate date = new EDate(); // 現在の日付
      // On the 10th, input 15123000 (day 15 at 12:30:00) gives the 15th of last month, because the
      // 15th of this month is still ahead.
      Integer day = ext.readTrailingNumber(2);
      if (day == null)
        return new Pair<EDate, ETime>(date, time);
      Integer month = ext.readTrailingNumber(2);
      if (month == null) {
        // 今日より後の日なら前月とする。
        if (date.getDay() < day)
          date = date.plusMonths(-1);
        return new Pair<EDate, ETime>(new EDate(date.getYear(), date.getMonth(), day), time);
      }
      // In March, input 1115093000 (month 11, day 15, 09:30:00) gives 15 November of last year,
      // because November is still ahead this year.
      Integer year = ext.readTrailingNumber(4);
      if (year == null) {
        // 今月より後の月なら前年とする。
        if (date.getMonth() < month)
          date = date.plusYears(-1);
        return new Pair<EDate, ETime>(new EDate(date.getYear(), month, day), time);
      }
      return new Pair<EDate, ETime>(new EDate(year, month, day), time);
    }

    /**
     * 商品のJanコードから取引IDを得る。
     *
     * @param byJanMax 取得数。0であれば処理無し
     */
    private Set<Long> selectByGoodsJan(ProgressInfo progRoot, String s, int byJanMax) {
      if (logger.isTraceEnabled())
        logger.trace("selectByGoodsJan " + s + "," + byJanMax);
      ProgressInfo progRoot2 = progRoot;
      if (progRoot2 == null)
        progRoot2 = new ProgressInfo();

      assert byJanMax >= 0;
      if (byJanMax == 0) {
        progRoot2.done();
        return Collections.EMPTY_SET;
      }

      // Four progress steps are reserved for the barcode stages below.
      ProgressInfo progArray = progRoot2.addChild(null, 4);
      Long[] goodsIds = null;

      // 商品内部Janコードを得る
      InstoreJan instoreJan = InstoreJan.load(session);
      // 商品に印字された内部Janコードを優先的に読む
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      // Goods are looked up in three ways, each tried only if the one before found nothing: the
      // goods in-store barcode, then the non-PLU in-store barcode, then the external JAN, which
      // can return several goods.
      Integer code = instoreJan.getGoodsHeadAccessor().parseCode(s);
      if (code != null) {
        Goods goods = goodsStore.findByCodeFiltered(code, false);
        if (logger.isTraceEnabled())
          logger.trace(" goods code " + code + "," + goods);
        if (goods != null)
          goodsIds = new Long[] { goods.f_id };
      }
      progArray.inc();

      // 無ければ、別形式の内部Janコードを得る
      if (goodsIds == null) {
        code = instoreJan.getNonpluHeadAccessor().parseCode(s);
        if (code != null) {
          Goods goods = goodsStore.findByCodeFiltered(code, false);
          if (logger.isTraceEnabled())
            logger.trace(" goods code " + code + "," + goods);

          if (goods != null)
            goodsIds = new Long[] { goods.f_id };
        }
        progArray.inc();
      }

      if (goodsIds == null) {
        // これも駄目なら、外部Janコードから得る。
        Goods[] recs = goodsStore.findByJan(s);
        if (logger.isTraceEnabled())
          logger.trace(" getByJanCode " + recs.length);

        if (recs == null || recs.length == 0)
          return Collections.EMPTY_SET;

        // All goods sharing the external JAN are kept, so trades containing any of them are found.
        goodsIds = (new Converter<Goods, Long>(Long.class) {
          @Override
          public Long convert(Goods goods) {
            return goods.f_id;
          }
        }).toTypedArray(recs);
      }

      progArray.done();
      if (goodsIds == null) {
        progRoot2.done();
        return Collections.EMPTY_SET;
      }

      // Fetches up to byJanMax trades that contain the found goods.
      return selectByGoodsIds(progArray.addChild("商品検索", 1), goodsIds, byJanMax);
    }

    /** 商品を含む取引を得る。 */
    public CustomerTrade[] selectByGoods(ProgressInfo progRoot, Goods goods, int max) {
      // The same search as the barcode path, but for one known Goods; results are sorted newest
      // first.
      ProgressInfo progRoot2 = progRoot;
      if (progRoot2 == null)
        progRoot2 = new ProgressInfo();
      ProgressInfo progArray = progRoot2.addChild(null, 3);

      // ID集合を得る
      Set<Long> idSet = selectByGoodsIds(progArray.addChild("レコード件数", 1), new Long[] { goods.f_id }, max);

      // IDを検索して取引一覧テーブルを作る
      CustomerTrade result[] = getRecordsByIds(progArray.addChild("レコード取得", 1), idSet);
      sortByDate(result);

      progRoot2.done();
      return result;
    }

    /**
     * 商品を含む取引のIDを得る。
     *
     * @param max 最大件数
     */
    private Set<Long> selectByGoodsIds(ProgressInfo progRoot, Long[] goodsIds, int max) {
      if (logger.isTraceEnabled())
        logger.trace("doSelectByGoodsIds " + goodsIds.length + "," + max);
      ProgressInfo progRoot2 = progRoot;
      if (progRoot2 == null)
        progRoot2 = new ProgressInfo();
      Set<Long> ids = new HashSet<>();

      // Asks for twice max rows because the join repeats a trade once per matching goods line; the
      // set removes duplicates and stops adding at max. With max 5, ten rows covering four
      // distinct trades give four ids.
      QueryResult qr = session.queryResult("select first " + (max * 2) + " CT.f_id, TR.trc_date"
          + " from gs_cust_trade CT" + " left outer join gs_cust_trade_goods TGO"
          + " on TGO.ctg_cust_trade_id=CT.f_id" + " left outer join gs_trace TR"
          + " on TR.f_id=CT.ctd_trace_id" + " where CT.ctd_trade_state in ([)"
          + " and TGO.ctg_goods_id in ([)" + " order by TR.trc_date desc, TR.trc_time desc",
          TradeState.getSettledStateOrdinals(), goodsIds);

      try {
        while (qr.next()) {
          progRoot2.activity();

          Long id = (Long) qr.getObject(0);
          qr.getDate(1); // date
          // Rows after max is reached are still read; they only drive the progress activity.
          if (ids.size() < max)
            ids.add(id);
        }
      } finally {
        qr.close();
      }

      progRoot2.done();

      if (logger.isTraceEnabled())
        logger.trace(" result " + ids.size());
      return ids;
    }

    /**
     * 指定日より前の完了済み取引をすべて削除する。 まず返品取引を、次に通常取引を処理する。
     */
    public void deleteBefore(EDate date) {
      // Return trades are deleted before normal trades. Only COMPLETED trades are removed; trades
      // in other states dated before the cutoff stay.
      if (logger.isTraceEnabled())
        logger.trace("deleteAllBefore " + date);

      Transaction savept = session.setSavePoint();
      try {

        // 完了済みの返品取引を削除
        Set<Long> returnIds = session.querySet( //
            "select CTD.f_id from gs_cust_trade CTD" //
                + " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id" //
                + " where trc_date < ? and ctd_return_trade_id is not null", date);

        if (logger.isTraceEnabled())
          logger.trace("return trade count " + returnIds.size());
        int returnCounter = 0;
        // Each return trade is removed with its children; an exception here leaves the loop and
        // rolls back the whole run.
        for (Long tradeId : returnIds) {
          CustomerTrade trade = session.getRecord(tradeId);
          if (trade.getState() != TradeState.COMPLETED)
            continue;
          trade.deleteWithChildren(null);
          returnCounter++;
          if (logger.isTraceEnabled())
            logger.trace("return-trade " + returnCounter + "/" + returnIds.size());
        }

        // 完了済みの通常取引を削除
        Set<Long> normalIds = session.querySet( //
            "select CTD.f_id from gs_cust_trade CTD" //
                + " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id" //
                + " where trc_date < ? and ctd_return_trade_id is null", date);

        if (logger.isTraceEnabled())
          logger.trace("normal trade count " + normalIds.size());
        int normalCounter = 0;
        for (Long tradeId : normalIds) {
          CustomerTrade trade = session.getRecord(tradeId);
          if (trade.getState() != TradeState.COMPLETED)
            continue;

          // A DbException on a normal trade is printed to standard error and the loop goes on, so
          // the remaining trades are still deleted and the save point still commits.
          try {
            trade.deleteWithChildren(null);
          } catch (DbException ex) {
            System.err.println(ex.getMessage());
          }

          normalCounter++;
          if (logger.isTraceEnabled())
            logger.trace("normal-trade " + normalCounter + "/" + normalIds.size());
        }

        // Reached only if no other exception escaped; both passes are committed together.
        savept.commit();
      } finally {
        savept.rollback();
      }
    }

  } // TradeStore

  /**
   * 掛売の回収情報を入れ換えるためのクラス Temporary data type for
   * RecoveryInfo(Recovery method, dueDate, and remarks).
   */
  public class Recovery implements Cloneable {

    /** 回収方法ID Recovery method ID */
    private Long methodId;

    /** 回収予定日 Recovery date(ymd) */
    private EDate date;

    /** 回収備考 Remarks */
    private String remarks;

    /**
     * Is it empty.
     *
     * @return true if no recovery method
     */
    public boolean isEmpty() {
      // Only the method id counts; a date or remarks without a method still report empty.
      if (methodId == null)
        return true;
      return false;
    }

    @Override
    public Object clone() {
      try {
        // Makes a shallow copy through Object.clone. Because Cloneable is implemented, the catch
        // turns the unexpected case into InternalError.
        return super.clone();
      } catch (Exception ignore) {
        throw new InternalError();
      }
    }

    /**
     * Construction.
     *
     * @param method 回収方法
     * @param date 回収予定日
     * @param remarks 備考
     */
    public Recovery(RecoveryMethod method, EDate date, String remarks) {
      // Takes the method's f_id, so a null method throws NullPointerException.
      this(method.f_id, date, remarks);
    }

    /**
     * Construction.
     *
     * @param methodId Recovery method id
     * @param date Recovery date
     * @param remarks Remarks
     */
    public Recovery(Long methodId, EDate date, String remarks) {
      this.methodId = methodId;
      this.date = date;
      this.remarks = remarks;
    }

    public RecoveryMethod getRecoveryMethod() {
      // Uses the enclosing trade's session, since Recovery is an inner class bound to one trade.
      RecoveryMethod.RecoveryMethodStore store = getSession().getRelated(RecoveryMethod.class);
      return store.findById(methodId);
    }

    public Long getMethodId() {
      return methodId;
    }

    public EDate getDate() {
      return date;
    }

    public String getRemarks() {
      return remarks;
    }

    public void setMethodId(Long methodId) {
      this.methodId = methodId;
    }

    public void setDate(EDate date) {
      this.date = date;
    }

    public void setRemarks(String value) {
      // Blank input is stored as null, so toString leaves out the remarks part.
      remarks = StringUtil.blankToNull(value);
    }

    public void clear() {
      methodId = null;
      date = null;
      remarks = null;
    }

    @Override
    public String toString() {
      // Parts with nothing set are left out, and each kept part ends with full-width spaces; the
      // method is looked up from the store twice.
      StringBuilder buf = new StringBuilder();
      // NOT_I18N: toString
      if (getRecoveryMethod() != null)
        buf.append("回収方法：" + getRecoveryMethod().rmd_name + "　　");
      if (getDate() != null)
        buf.append( // NOT_I18N: toString
            "回収日：" + getDate().toString() + "　　");
      if (getRemarks() != null)
        buf.append( // NOT_I18N: toString
            "備考：" + getRemarks() + "　　");
      return buf.toString();
    }

  }

  /** 配送情報（配送日、時間帯、備考）のクラス */
  public class Delivery implements Cloneable {

    /**
     * Held separately from the trade; changes reach it only through setDelivery.
     */
    private EDate date; // 配送日
    private Long timeId; // 配達時間帯ID
    private String remarks; // 配達備考

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (Exception ignore) {
        throw new InternalError();
      }
    }

    /**
     * Creates an empty delivery, all three fields null.
     */
    public Delivery() {
    }

    public Delivery(EDate date, Long timeId, String remarks) {
      this.date = date;
      this.timeId = timeId;
      this.remarks = remarks;
    }

    public EDate getDate() {
      return date;
    }

    public Long getTimeId() {
      return timeId;
    }

    /**
     * Null when no time slot is set; otherwise loaded through the enclosing trade's session.
     */
    public TimeSlot getTimeSlot() {
      if (timeId == null)
        return null;
      TimeSlot.TimeSlotStore store = getSession().getRelated(TimeSlot.class);
      return store.findById(timeId);
    }

    public String getRemarks() {
      return remarks;
    }

    public void setDate(EDate date) {
      this.date = date;
    }

    public void setTimeId(Long timeId) {
      this.timeId = timeId;
    }

    public void setRemarks(String remarks) {
      // Blank input is stored as null, so toString leaves out the remarks part.
      this.remarks = StringUtil.blankToNull(remarks);
    }

    public void clear() {
      date = null;
      timeId = null;
      remarks = null;
    }

    @Override
    public String toString() {
      // Parts with nothing set are left out; the time slot is looked up from the store twice.
      StringBuilder buf = new StringBuilder();
      // NOT_I18N: toString
      if (getDate() != null)
        buf.append("配送日：" + getDate().toString() + "　　");
      if (getTimeSlot() != null)
        buf.append("時間帯：" + getTimeSlot().tsl_name + "　　");
      if (getRemarks() != null)
        buf.append("備考：" + getRemarks() + "　　");
      return buf.toString();
    }
  }

  /**
   * 取引種別。
   */
  public static enum TradeType {

    /** 現金通常取引 */
    CASH("現計"),
    /** 掛け通常取引 */
    CREDIT("掛売"),
    /** 返品取引だがリンク先が見つからない。 */
    RETURN("返品"),
    /** 現金返品取引 */
    CASH_RETURN("現返"),
    /** 掛け返品取引 */
    CREDIT_RETURN("掛返");

    /**
     * Short label shown for the trade type.
     */
    public final String desc;

    TradeType(String desc) {
      this.desc = desc;
    }
  }

  /** 取引の状態を示すために使用 */
  public static enum TradeState {

    /**
     * 無効な取引。
     */
    INVALID("無効"),

    /**
     * 見積中の取引。
     */
    ESTIMATING("見積中"),

    /** 取引の承認状態 */
    APPROVAL("承認済"),

    /**
     * 取引が続行しているが、まだ売掛残額や商品状態が残っている状態。
     */
    FIXED("進行中"),

    /**
     * 取引が完了した状態。
     */
    COMPLETED("完了"),

    /**
     * 取引が削除された状態。
     */
    DELETED("削除済");

    /**
     * The ordinals are stored in ctd_trade_state and compared in SQL, so the constant order is
     * part of the stored data.
     */
    public final String desc;

    TradeState(String desc) {
      this.desc = desc;
    }

    /**
     * 進行中・完了の状態の序数を取得。
     *
     * @return 序数の配列
     */
    public static Object[] getSettledStateOrdinals() {
      // Returns boxed ordinals in an Object array, filled into the ([) placeholder by
      // selectByDateTime and selectByGoodsIds.
      return new Object[] { FIXED.ordinal(), COMPLETED.ordinal() };
    }
  }

}
