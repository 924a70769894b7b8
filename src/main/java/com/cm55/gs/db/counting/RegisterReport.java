/*
 * Builds a cash-register summary for one terminal and one counting day. The summary covers counts
 * and totals of sales and return trades, tax, cost and gross profit, money in and out per payment
 * method, and credit raised or cleared per recovery method. The constructor runs calculate, which
 * fills the public fields with one trade query and then five helper passes; all but calcActivity
 * and calcCreditReceive read the countingDay set at its start. merge sums reports, for example
 * across terminals. buildRows and getSlotCount turn the fields into display rows and slots, cached
 * in transient arrays that merge and calculate reset; getRow and getSlot read those caches, so the
 * count method must run first. checkAllDays rebuilds merged daily reports and asserts that cash
 * and credit figures agree with sales totals.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.register.RegisterActivityModel;
import com.cm55.gs.db.register.CreditRegisterModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public mutable fields hold the computed figures, so other code can read them directly or merge
 * them.
 */
@Persistent
public class RegisterReport implements Serializable {
  private static final long serialVersionUID = 3439044087081807594L;
  private static final Logger logger = LoggerFactory.getLogger(RegisterReport.class);

  public RegisterReport() {
  }

  /**
   * レポートを作成する。
   * 
   * @param date  対象日付
   */
  public RegisterReport(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    // A null progress root is replaced by a throwaway one, so callers that do not track progress
    // may pass null.
    if (progRoot == null) progRoot = new ProgressInfo();
    calculate(progRoot, session, date, terminal);
    progRoot.done();
  }
  
  /**
   * Returns one report per terminal id for the counting day, leaving out terminals whose report
   * has neither sales nor returns.
   */
  public static Map<Long, RegisterReport>createReports(ProgressInfo progRoot, Session session, EDate date) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // The CountingDay setting turns a date into the SQL range over trace date and time;
    // buildSqlCondition appends its bind values to paramList, which the query then receives as an
    // array.
    CountingDay countingDay = DbUtil.getInstance(session, CountingDay.class, true);
    
    List<Object>paramList = new ArrayList<>();
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", paramList));
    Terminal.TerminalStore ts = (Terminal.TerminalStore)session.getStore(Terminal.class);
    // The grouped query returns each terminal id once, for terminals with at least one trace
    // record in the day's range; the store loads these as Terminal records.
    Terminal[]termArray = ts.getRecordsByQuery(null, "select trc_terminal_id from gs_trace" + where + "group by trc_terminal_id", paramList.toArray());
    
    Map<Long, RegisterReport>map = new HashMap<>();
    // One progress step per terminal, advanced before each report is built.
    ProgressInfo pi = progRoot.addChild("端末毎集計", termArray.length);
    for (Terminal terminal:termArray) {
      pi.inc();
      // Each report gets a null progress root, so it creates and completes its own ProgressInfo
      // rather than joining the parent tree.
      RegisterReport rep = new RegisterReport(null, session, date, terminal);
      // A terminal with traces but no valid trades, for example one with only cash movements, is
      // dropped from the map.
      if (rep.numberCustomers == 0 && rep.numberReturns == 0) continue;
      map.put(terminal.f_id, rep);
    }
    return map;
  }

  /**
   * Set at the start of calculate and used by calcSales, calcCreditMove and calcTotalItems to
   * build their date conditions; transient, so it is not serialized with the report.
   */
  private transient CountingDay countingDay;

  // --------------------------------------------------------------------------
  
  public int numberCustomers; // 取引数
  /**
   * Tax-inclusive sum of ctd_sales_price over non-return trades.
   */
  public GsMoney salesTotal = GsMoney.ZERO; // 売上合計
  /**
   * Sum of the part of each sale not paid at the time of sale, i.e. sales price minus on-sale
   * receiving.
   */
  public GsMoney creditTotal = GsMoney.ZERO; // 掛売分
  /**
   * Tax contained in salesTotal, derived from the tax-inclusive total rather than summed per
   * trade.
   */
  public GsPrice salesTotalTax = GsPrice.ZERO; // 売上の消費税分
  public GsPrice listTotal = GsPrice.ZERO; // 定価総計
  public GsPrice costTotal = GsPrice.ZERO; // 原価（税抜）
  @Deprecated
  public GsPrice costTotalTax = GsPrice.ZERO; // 原価の消費税分
  /**
   * Always set to zero by calculate; it still takes part in the gross profit formula and in merge.
   */
  public GsMoney overheadTotal = GsMoney.ZERO; // （経費合計）
  /**
   * Sales excluding tax, minus cost and overhead, truncated to an integer amount.
   */
  public GsPrice grossProfit = GsPrice.ZERO; // 粗利（税別）
  
  public int numberReturns; // 返品取引数
  /**
   * Sum of ctd_sales_price over return trades; buildRows adds it to salesTotal for the net figure.
   */
  public GsMoney returnTotal = GsMoney.ZERO; // 返品総額

  /**
   * Keyed by payment method id; filled by calcSales from receivings linked to trades with a
   * positive amount.
   */
  public PaymentMethod.AmountMap salesReceive = new PaymentMethod.AmountMap(); // 入金
  /**
   * Holds the negated non-positive receiving amounts, so values here are stored as positive
   * numbers.
   */
  public PaymentMethod.AmountMap salesDisbursed = new PaymentMethod.AmountMap();  // 出金
  public PaymentMethod.AmountMap creditReceive = new PaymentMethod.AmountMap();  // 売掛収入
  public PaymentMethod.AmountMap actReceive = new PaymentMethod.AmountMap(); // その他入金
  public PaymentMethod.AmountMap actDisbursed = new PaymentMethod.AmountMap(); // その他出金
  /**
   * Keyed by recovery method id; each value is the unpaid part of trades that carry that recovery
   * method.
   */
  public RecoveryMethod.AmountMap creditRise = new RecoveryMethod.AmountMap(); // 掛け上昇・発生
  /**
   * Holds the negated, non-positive unpaid sums of return trades, grouped by the original trade's
   * recovery method.
   */
  public RecoveryMethod.AmountMap creditExt = new RecoveryMethod.AmountMap();  // 掛け減少・消滅（返品が主だが）
  
  /**
   * Null means item totals were never computed, as in a report made by the no-argument
   * constructor; buildRows then omits the row and merge keeps the other side's value.
   */
  public GsQuantity salesTotalItems = null; // 販売中合計点数
  public GsQuantity returnTotalItems = null; // 返品中合計点数

  // --------------------------------------------------------------------------
  
  @Override
  public String toString() {
    // Lists only the headline counts and totals, one per line, for trace logging.
    return "numberCustomers:" + numberCustomers + "\nsalesTotal:" + salesTotal + "\ncreditTotal:" + creditTotal
        + "\nnumberReturns:" + numberReturns + "\nreturnTotal:" + returnTotal;
  }
  
  /**
   * One label/value pair for display; costFlag marks the cost, gross profit and margin rows.
   */
  public static class ReportRow {
    public final String name;
    public final String value;
    public final boolean costFlag;
    private ReportRow(String name, String value, boolean costFlag) {
      this.name = name;
      this.value = value;
      this.costFlag = costFlag;
    }
  }  
  
  // 取引数定価合計などの一覧（ターミナル集計の場合に表示される部分）
  public int buildRows() {
    // Rows are built once and reused until clearCache; the permission checks below are evaluated
    // only at that first build.
    if (rowCache == null) {
      GsPrice avPrice = GsPrice.ZERO;
      // Average per customer, e.g. salesTotal 10000 over 4 customers scales by 1/4 to 2500; with
      // no customers it stays zero to avoid dividing by zero.
      if (numberCustomers > 0) avPrice = salesTotal.scaleToPrice(1, numberCustomers);
      int paygap = 0;
      // Margin percent is gross profit over sales excluding tax, e.g. profit 4000 on sales 11000
      // with tax 1000 gives 4000*100/10000 = 40; skipped when sales are zero.
      if (salesTotal.isNonZero()) paygap = grossProfit.multiply(100).divide(salesTotal.toPrice().subtract(salesTotalTax)).toInteger();
      
      ArrayList<ReportRow> rows= new ArrayList<>();
      
      rows.add(new ReportRow("販売取引数", "" + numberCustomers, false));
      rows.add(new ReportRow("売上(税込)", salesTotal.toString(), false));
      rows.add(new ReportRow("うち掛売分", creditTotal.toString(), false));
      rows.add(new ReportRow("売上税額分", salesTotalTax.roundToMoney().toString(), false));
      rows.add(new ReportRow("客単価平均(税込)", avPrice.roundToMoney().toString(), false));
      rows.add(new ReportRow("定価合計(税込)", listTotal.roundToMoney().toString(), false));
      // Discount is list total minus actual sales, e.g. list 12000 and sales 11000 show 1000.
      rows.add(new ReportRow("値引・割引(税込)", listTotal.subtract(salesTotal.toPrice()).roundToMoney().toString(), false));
        
      // Without the COST permission the row is still added, with a masked value, so the row count
      // and order stay the same either way.
      if (AccessControl.hasPermission(AccessControl.COST)) {
        rows.add(new ReportRow("原価(税別)", costTotal.roundToMoney().toString(), true));
      } else {
        rows.add(new ReportRow("原価(税別)", "◆◆◆", true));
      }
      if (AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) {      
        rows.add(new ReportRow("粗利(税別)", grossProfit.roundToMoney().toString(), true));
        rows.add(new ReportRow("粗利率", "" + paygap + "%", true));
      } else {
        rows.add(new ReportRow("粗利(税別)", "◆◆◆", true));
        rows.add(new ReportRow("粗利率", "◆◆◆", true));
      }
      rows.add(new ReportRow("返品取引数", "" + numberReturns, false));
      rows.add(new ReportRow("返品総額(税込)", returnTotal.toString(), false));
      // returnTotal is added, not subtracted; return trade amounts are expected to be
      // non-positive, as calcCreditMove asserts for its return sums.
      rows.add(new ReportRow("純総売上(売上－返品総額)", 
          salesTotal
            .add(returnTotal)
            .toString(), false));
      if (salesTotalItems != null) rows.add(new ReportRow("販売総点数", salesTotalItems.toString(), false));
      if (returnTotalItems != null) rows.add(new ReportRow("返品総点数", returnTotalItems.toString(), false));
      
      // The array length returned here is the range of valid indexes for getRow.
      rowCache = rows.toArray(new ReportRow[0]);
    }
    return rowCache.length;
  }
  private transient ReportRow []rowCache;
  /**
   * Reads the cache filled by buildRows; calling this before buildRows dereferences a null array.
   */
  public ReportRow getRow(int index) {
    return rowCache[index];
  }
  
  /**
   * One table line of money movement: sales in and out, their net, credit receipts, other receipts
   * and other payments, and a grand total.
   */
  public static class MethodSlot {    
    public String name;
    
    /**
     * Amounts start at zero; getSlotCount may later set the credit-receipt and other-movement
     * fields to null for the credit line, which the text getters show as dashes.
     */
    private GsMoney salesReceiveAmount = GsMoney.ZERO,  // 売上の入金
      salesDisbursedAmount = GsMoney.ZERO,  // 売上の出金
      netSalesAmount = GsMoney.ZERO, // 売上の純売上
      creditReceiveAmount = GsMoney.ZERO, // 売掛の収入のみ
      actReceiveAmount = GsMoney.ZERO, // その他の入金
      actDisbursedAmount = GsMoney.ZERO; // その他の出金
    // 合計を表示しない
    private boolean hideTotal = false;
    
    /**
     * True when every amount is zero or null, so callers can skip blank lines.
     */
    public boolean isEmpty() {
      if (isZeroOrNull(salesReceiveAmount) && isZeroOrNull(salesDisbursedAmount) && isZeroOrNull(netSalesAmount)
          && isZeroOrNull(creditReceiveAmount) && isZeroOrNull(actReceiveAmount) && isZeroOrNull(actDisbursedAmount)) return true;
      return false;
    }
    
    private boolean isZeroOrNull(GsMoney money) {
      if (money != null && !money.isZero()) return false;
      return true;
    }
    
    /**
     * Adds field by field; every amount of both slots must be non-null at this point, which is why
     * getSlotCount nulls the credit slot's fields only after merging it.
     */
    private void add(MethodSlot that) {
      salesReceiveAmount = salesReceiveAmount.add(that.salesReceiveAmount);
      salesDisbursedAmount = salesDisbursedAmount.add(that.salesDisbursedAmount);
      netSalesAmount = netSalesAmount.add(that.netSalesAmount);
      creditReceiveAmount = creditReceiveAmount.add(that.creditReceiveAmount);
      actReceiveAmount = actReceiveAmount.add(that.actReceiveAmount);
      actDisbursedAmount = actDisbursedAmount.add(that.actDisbursedAmount);
    }
    
    public String getSalesReceiveText() {
      return salesReceiveAmount.toString();
    }
    
    public String getSalesDisbursedText() {
      return salesDisbursedAmount.toString();
    }
    
    public String getNetSalesText() {
      return netSalesAmount.toString();
    }
    
    public String getCreditReceiveText() {
      if (creditReceiveAmount == null) return "----";
      return creditReceiveAmount.toString();
    }
    
    public String getActReceiveText() {
      if (actReceiveAmount == null) return "----";
      return actReceiveAmount.toString();
    }
    
    public String getActDisbursedText() {
      if (actDisbursedAmount == null) return "----";
      return actDisbursedAmount.toString();
    }

    /**
     * Total is sales in minus sales out plus credit receipts plus other receipts minus other
     * payments, e.g. 1000 - 200 + 300 + 50 - 20 = 1130; null fields are skipped.
     */
    public String getTotalText() {
      // Set for the grand-total line, whose total would mix cash and credit figures.
      if (hideTotal) return "----";
      GsMoney money = GsMoney.ZERO;
      money = money.add(salesReceiveAmount);
      money = money.subtract(salesDisbursedAmount);
      // 掛けは売上にも入れていい
      if (creditReceiveAmount != null) money = money.add(creditReceiveAmount);
      if (actReceiveAmount != null) money = money.add(actReceiveAmount);
      if (actDisbursedAmount != null) money = money.subtract(actDisbursedAmount);
      return money.toString();
    }
    
    /**
     * Column order: name, sales in, sales out, net, credit receipts, other in, other out, total.
     */
    public String[]toStringArray() {
      return new String[] {
        name, 
        getSalesReceiveText(), getSalesDisbursedText(), getNetSalesText(),
        getCreditReceiveText(), getActReceiveText(), getActDisbursedText(),
        getTotalText()
      };
    }
  }

  /**
   * Built once by getSlotCount and reset by clearCache; getSlot reads it by index.
   */
  private transient MethodSlot slotCache[];
  /** スロットの総数を取得 */
  public int getSlotCount(Session session) {
    if (slotCache != null) return slotCache.length;
    PaymentMethod []methods = collectMethods(session);
    ArrayList<MethodSlot>slotList = new ArrayList<>();

    // 支払方法毎
    MethodSlot sumSlot = new MethodSlot();
    sumSlot.name = "[現金類合計]";
    for (PaymentMethod method:methods) {
      MethodSlot slot = new MethodSlot();
      slotList.add(slot);
      
      slot.name = method.cpm_name;
      GsMoney amount;
      
      // 売上の入金
      amount = salesReceive.get(method.f_id);
      // The subtotal accumulates each column across methods while the per-method slot takes the
      // single amount.
      sumSlot.salesReceiveAmount = sumSlot.salesReceiveAmount.add(amount);
      slot.salesReceiveAmount = amount;
      
      // 売上の出金
      amount = salesDisbursed.get(method.f_id);
      sumSlot.salesDisbursedAmount = sumSlot.salesDisbursedAmount.add(amount);
      slot.salesDisbursedAmount = amount;
      
      // 純売上（入金－出金）
      amount = slot.salesReceiveAmount.subtract(slot.salesDisbursedAmount);
      sumSlot.netSalesAmount = sumSlot.netSalesAmount.add(amount);
      slot.netSalesAmount = amount;
      
      // 売掛の収入
      amount = creditReceive.get(method.f_id);
      sumSlot.creditReceiveAmount = sumSlot.creditReceiveAmount.add(amount);
      slot.creditReceiveAmount = amount;
      
      // 入金（売上以外の）
      amount = actReceive.get(method.f_id);
      sumSlot.actReceiveAmount = sumSlot.actReceiveAmount.add(amount);
      slot.actReceiveAmount = amount;
      
      // 出金（売上以外の）
      amount = actDisbursed.get(method.f_id);
      sumSlot.actDisbursedAmount = sumSlot.actDisbursedAmount.add(amount);
      slot.actDisbursedAmount = amount;
    }
    // The cash subtotal follows all per-method slots.
    slotList.add(sumSlot);
    
    // 売掛
    MethodSlot creditSlot = new MethodSlot();
    creditSlot.name = "売掛";
    // The credit line reuses the sales in/out columns: credit raised goes in as receipts and
    // credit cleared by returns goes out.
    creditSlot.salesReceiveAmount = creditRise.getTotal();
    creditSlot.salesDisbursedAmount = creditExt.getTotal();
    creditSlot.netSalesAmount = creditSlot.salesReceiveAmount.subtract(creditSlot.salesDisbursedAmount);
    slotList.add(creditSlot);
    
    // 総合計
    MethodSlot grandSlot = new MethodSlot();
    grandSlot.hideTotal = true;
    grandSlot.name = "[総合計]";
    // Grand total is the cash subtotal plus the credit slot, field by field.
    grandSlot.add(sumSlot);
    grandSlot.add(creditSlot);
    slotList.add(grandSlot);

    // Nulled after the grand total has added them, so the add sees zeros; the credit line then
    // prints dashes in these three columns.
    creditSlot.creditReceiveAmount = null;
    creditSlot.actReceiveAmount = null;
    creditSlot.actDisbursedAmount = null;
    
    slotCache = slotList.toArray(new MethodSlot[0]);
    
    return slotCache.length;
  }
  
  /**
   * Reads the cache filled by getSlotCount; calling this first dereferences a null array.
   */
  public MethodSlot getSlot(int slotIndex) {
    return slotCache[slotIndex];
  }
  
  // 使用されている支払方法を取得する
  private PaymentMethod []collectMethods(Session session) {
    
    // 全部のAmountMapより支払方法IDを収集する
    Set<Long> idSet = new HashSet<>();
    // Method ids from all five payment-method maps; creditRise and creditExt are keyed by recovery
    // method and are not included.
    idSet.addAll(salesReceive.keySet());
    idSet.addAll(salesDisbursed.keySet());
    idSet.addAll(actReceive.keySet());
    idSet.addAll(actDisbursed.keySet());
    idSet.addAll(creditReceive.keySet());
    
    PaymentMethod.PaymentMethodStore methodStore = (PaymentMethod.PaymentMethodStore)session.getStore(PaymentMethod.class);
    // Filtering the full list keeps the store's own order, so slot order does not depend on
    // hash-set order.
    PaymentMethod[] methodArray = methodStore.listAll();
    ArrayList<PaymentMethod> methodList = new ArrayList<>();
    for (PaymentMethod method : methodArray) {
      if (!idSet.contains(method.f_id)) continue;
      methodList.add(method);
    }
    return methodList.toArray(new PaymentMethod[0]);
  }
  
  /*
   * Report二つを合成する。
   */
  public void merge(RegisterReport that) {
    // Merging null is a no-op, so callers may pass a missing report.
    if (that == null) return;
    this.numberCustomers += that.numberCustomers;
    this.salesTotal = this.salesTotal.add(that.salesTotal);
    this.creditTotal = this.creditTotal.add(that.creditTotal);
    this.salesTotalTax = this.salesTotalTax.add(that.salesTotalTax);
    this.listTotal = this.listTotal.add(that.listTotal);
    this.costTotal = this.costTotal.add(that.costTotal);
    this.costTotalTax = this.costTotalTax.add(that.costTotalTax);
    this.overheadTotal = this.overheadTotal.add(that.overheadTotal);
    this.grossProfit = this.grossProfit.add(that.grossProfit);
    this.numberReturns += that.numberReturns;
    this.returnTotal = this.returnTotal.add(that.returnTotal);
    this.salesReceive.addAll(that.salesReceive);
    this.salesDisbursed.addAll(that.salesDisbursed);
    this.creditReceive.addAll(that.creditReceive);
    this.actReceive.addAll(that.actReceive);
    this.actDisbursed.addAll(that.actDisbursed);
    // creditRise and creditExt are null-checked on the other report but added into this report's
    // maps without a check.
    if (that.creditRise != null) this.creditRise.addAll(that.creditRise);
    if (that.creditExt != null) this.creditExt.addAll(that.creditExt);
    
    // A null item total means it was not computed; the first non-null value is taken as is, later
    // ones are added.
    if (that.salesTotalItems != null) {
      if (this.salesTotalItems == null) this.salesTotalItems = that.salesTotalItems;
      else this.salesTotalItems = this.salesTotalItems.add(that.salesTotalItems);
    }
    if (that.returnTotalItems != null) {
      if (this.returnTotalItems == null) this.returnTotalItems = that.returnTotalItems;
      else this.returnTotalItems = this.returnTotalItems.add(that.returnTotalItems);
    }
    // Cached rows and slots reflect the old totals, so they are dropped and rebuilt on the next
    // count call.
    clearCache();
  }

  /**
   * Clears the row and payment slots only; recoveryMethodSlots keeps its cached value.
   */
  protected void clearCache() {
    rowCache = null;
    slotCache = null;    
  }

  /**
   * Fills every figure for one terminal and counting day; all sums start from the field
   * initializers, so it is meant to run once on a fresh report, as the constructor does.
   */
  private void calculate(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    
    // Must be set before the helper calls below, since they build their date conditions from it.
    countingDay = DbUtil.getInstance(session, CountingDay.class, true);

    if (progRoot == null) progRoot = new ProgressInfo();
    
    // 税率
    final int taxRate = GsConsumptionTax.rateOf(session, date);
    
    if (logger.isTraceEnabled()) logger.trace("createReport " + date + "," + terminal.f_id + "," + taxRate);
    
    // Parent progress for the steps below, each added as a weighted child.
    ProgressInfo progArray = progRoot.addChild(null, 8);
    
    // ------------------------------------------------------------------------
    // 取引取得（売上合計などの計算のために）
    // ------------------------------------------------------------------------
    
    ProgressInfo tradeProg = progArray.addChild("対象取引取得", 1);
    
    // SQL構築    
    Session.Where where = new Session.Where();
    // buildSqlCondition adds its bind values here; the terminal id is written into the SQL text
    // instead.
    List<Object> params = new ArrayList<>();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    where.andWhere("ctd_valid=1");
    where.andWhere("CTD.f_id is not null");
    
    CustomerTrade.TradeStore ctStore = (CustomerTrade.TradeStore)session.getStore(CustomerTrade.class);
    // The left join and the "CTD.f_id is not null" condition keep only traces that have a trade;
    // ctd_valid=1 drops invalid trades.
    String sql = "select CTD.f_id from gs_trace TRC left outer join gs_cust_trade CTD on ctd_trace_id=TRC.f_id" +
        where;
    CustomerTrade[]custTrades = ctStore.getRecordsByQuery(tradeProg, sql, params.toArray());
    tradeProg.done();
    ProgressInfo sumProg = progArray.addChild("取引集計", custTrades.length);
    for (CustomerTrade custTrade:custTrades) {
      sumProg.inc();;
      // A trade without a return trade id counts as a sale; one that refers to another trade
      // counts as a return.
      if (custTrade.ctd_return_trade_id == null) {
        numberCustomers++;
        listTotal = listTotal.add(custTrade.ctd_list_price);
        salesTotal = salesTotal.add(custTrade.ctd_sales_price);
        // Credit part of a sale, e.g. price 5000 with 3000 received at sale adds 2000.
        creditTotal = creditTotal.add(custTrade.ctd_sales_price.subtract(custTrade.ctd_on_sales_receiving));
        // Trades with no cost price add nothing to costTotal.
        if (custTrade.ctd_cost_price != null) costTotal = costTotal.add(custTrade.ctd_cost_price);
      } else {
        if (logger.isTraceEnabled()) logger.trace("returnTrade " + custTrade.ctd_sales_price + ", " + custTrade.ctd_on_sales_receiving);
        numberReturns++;
        returnTotal = returnTotal.add(custTrade.ctd_sales_price);
      }
    }
    sumProg.done();
    
    // 消費税は総額から計算
    salesTotalTax = salesTotal.scaleToPrice(taxRate, 100 + taxRate);
    costTotalTax = costTotal.scaleRatio(taxRate, 100 + taxRate);
    overheadTotal = GsMoney.ZERO;  // （これはどうやって出すの？）
    // Gross profit, e.g. 11000 - 1000 tax - 6000 cost - 0 overhead = 4000, truncated to an
    // integer.
    grossProfit = new GsPrice(salesTotal.toPrice().subtract(salesTotalTax).subtract(costTotal).subtract(overheadTotal.toPrice()).toInteger());
    if (logger.isTraceEnabled()) {
      logger.trace("salesTotal:" + salesTotal);
      logger.trace("salesTotalTax:" + salesTotalTax);
      logger.trace("costTotal:" + costTotal);
      logger.trace("costTotalTax:" + costTotalTax);
      logger.trace("grossProfit:" + grossProfit);
    }
    // ------------------------------------------------------------------------
    // 入出金 AmountMap集計
    // ------------------------------------------------------------------------
    calcActivity(progArray.addChild("入出金集計", 1),session, date, terminal);
    
    // ------------------------------------------------------------------------
    // 入金（売掛） AmountMap集計
    // ------------------------------------------------------------------------
    calcCreditReceive(progArray.addChild("売掛入金集計", 1), session, date, terminal);
    
    // ------------------------------------------------------------------------
    // 入出金 AmountMap集計（販売等取引に紐づくもののみ）
    // ------------------------------------------------------------------------
    calcSales(progArray.addChild("販売時入出金集計", 1), session, date, terminal);
    
    // ------------------------------------------------------------------------
    // 掛売り発生・消滅 AmountMap集計
    // ------------------------------------------------------------------------
    calcCreditMove(progArray.addChild("売掛発生・消滅集計",1), session, date, terminal);
    
    // ------------------------------------------------------------------------
    // 販売・返品の総点数集計
    
    calcTotalItems(progArray.addChild("総点数集計",1), session, date, terminal);
    // ------------------------------------------------------------------------
    
    clearCache();
    
    progRoot.done();
    
  }
  
  // 販売等取引に紐づく入出金を支払方法毎に集計する
  private void calcSales(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    if (logger.isTraceEnabled()) logger.trace("calcSales");
    if (progRoot == null) progRoot = new ProgressInfo();
    // Two weighted steps: fetching records and totalling them.
    ProgressInfo progArray = progRoot.addChild(null, 2);
    
    CustomerReceiving.CustomerReceivingStore crStore = (CustomerReceiving.CustomerReceivingStore)session.getStore(CustomerReceiving.class);
    List<Object> params = new ArrayList<>();

    // SQL構築    
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    where.andWhere("crc_receivable=0");
    where.andWhere("CRC.f_id is not null");
    
    // The left join plus "CRC.f_id is not null" keeps only traces that have a receiving.
    String sql = 
        "select CRC.f_id from gs_trace TRC left outer join gs_cust_receiving CRC on TRC.f_id=crc_trace_id"  
         + where;
    if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
    CustomerReceiving[] crs = crStore.getRecordsByQuery(progArray.addChild("レコード取得", 1), sql, params.toArray());
    
    // Both maps are replaced, so figures from an earlier run or from merge are discarded.
    salesReceive = new PaymentMethod.AmountMap();
    salesDisbursed= new PaymentMethod.AmountMap();
    ProgressInfo totalProg = progArray.addChild("集計", crs.length);
    for (CustomerReceiving cr:crs) {
      totalProg.inc();
      PaymentMethod method = cr.getMethod();
      if (logger.isTraceEnabled()) logger.trace("  amount:" + cr.crc_amount + ", " + method.cpm_name);
      // Positive amounts are receipts; zero and negative amounts go to payments negated, e.g. -500
      // is stored as 500.
      if (cr.crc_amount.isPositive()) {
        salesReceive.add(method.f_id, cr.crc_amount);
      } else {
        salesDisbursed.add(method.f_id, cr.crc_amount.negate());
      }
    }
    totalProg.done();
    progRoot.done();
  }
  
  /**
   * Takes the per-payment-method credit receipt map from CreditRegisterModel for this day and
   * terminal, replacing creditReceive.
   */
  private void calcCreditReceive(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    CreditRegisterModel crm = new CreditRegisterModel(session);
    crm.setDate(date);
    crm.setTerminal(terminal);
    
    creditReceive = crm.getReceiveMap();
    progRoot.done();
  }
  
  /**
   * Takes the receipt and payment maps for other money movements from RegisterActivityModel,
   * replacing actReceive and actDisbursed.
   */
  private void calcActivity(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    RegisterActivityModel crm = new RegisterActivityModel(session);
    crm.setDate(date);
    crm.setTerminal(terminal);
    
    actReceive = crm.getReceiveMap();
    actDisbursed = crm.getDisbursedMap();
    
    assert actReceive != null;
    progRoot.done();
  }
  
  // 売掛による動き
  private void calcCreditMove(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    if (logger.isTraceEnabled()) logger.trace("calcCreditMove");
    
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progArray = progRoot.addChild(null, 2);
    
    // 売上による売掛発生
    
    ProgressInfo riseProg = progArray.addChild("売掛取引", 1);
    
    List<Object> params = new ArrayList<>();    
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));    
    where.andWhere("ctd_recovery_method_id is not null");    
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    
    // Per recovery method, sums the unpaid part of each trade, e.g. sales 5000 with 3000 received
    // contributes 2000.
    String sql = "select ctd_recovery_method_id, sum(ctd_sales_price - ctd_on_sales_receiving)" +
        " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id= ctd_trace_id"+ where+
        " group by ctd_recovery_method_id";
    
    if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
    
    {
      // The result is closed in finally so the query resource is released even if a row fails to
      // convert.
      QueryResult qs = session.queryResult(sql, params.toArray());
      try {
        while (qs.next()) {
          riseProg.activity();
          Long methodId = (Long)qs.getObject(0);
          Number sum = (Number)qs.getObject(1);
          creditRise.add(methodId, new GsMoney(sum));
          if (logger.isTraceEnabled()) logger.trace("creditRise " + methodId + "," + sum);
        }
      } finally {
        qs.close();
      }
    }
    riseProg.done();
    
    // 売掛による売掛返品
    
    ProgressInfo extProg = progArray.addChild("売掛返品", 1);
    
    params = new ArrayList<>();    
    where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));    
    where.andWhere("CTD.ctd_recovery_method_id is not null");    
    where.andWhere("RTD.ctd_return_trade_id is not null");
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    
    // Return trades are joined back to the trade they return, so the amount is grouped by the
    // original trade's recovery method.
    sql = "select CTD.ctd_recovery_method_id, sum(RTD.ctd_sales_price - RTD.ctd_on_sales_receiving) " +
        
        "  from gs_trace TRC left outer join gs_cust_trade RTD on TRC.f_id=RTD.ctd_trace_id" +
        " left outer join gs_cust_trade CTD on CTD.f_id = RTD.ctd_return_trade_id" + 
        
        where+ " group by CTD.ctd_recovery_method_id";
    
    if (logger.isTraceEnabled()) logger.trace("sql:" + sql);

    // 実行
    {
      QueryResult qs = session.queryResult(sql, params.toArray());
      try {
        while (qs.next()) {
          extProg.activity();
          Long methodId = (Long)qs.getObject(0);
          Number sum = (Number)qs.getObject(1);
          // Return sums are expected to be non-positive; the check runs only when assertions are
          // enabled.
          assert sum.longValue() <= 0;
          // Stored negated as a positive amount cleared, e.g. a sum of -800 adds 800.
          creditExt.add(methodId, new GsMoney(-sum.longValue()));
          if (logger.isTraceEnabled()) logger.trace("creditExt " + methodId + "," + sum);
        }
      } finally {
        qs.close();
      }
    }
    
    extProg.done();
    
    progRoot.done();
    
  }

  /**
   * Sets salesTotalItems and returnTotalItems from quantity sums over valid sale trades and valid
   * return trades for this terminal and day.
   */
  private void calcTotalItems(ProgressInfo progRoot, Session session, EDate date, Terminal terminal) {
    if (logger.isTraceEnabled()) logger.trace("calcTotalItems");
    
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progArray = progRoot.addChild(null, 3); 
    
    // 販売点数
    
    ProgressInfo sProg = progArray.addChild("販売点数", 1);
    
    List<Object> params = new ArrayList<>();    
    Session.Where where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));    
    where.andWhere("ctd_valid=1");
    where.andWhere("ctd_return_trade_id is null");
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    where.andWhere("CTD.f_id is not null");
    
    String sql = "select sum(ctg_quantity)" + 
        " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id" +
        " left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id" + where;
    
    if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
    // SUM yields null when no rows match, which is stored as zero items.
    Number n = (Number)session.queryObject(sql, params.toArray());
    if (n == null) salesTotalItems = GsQuantity.ZERO;
    else salesTotalItems = new GsQuantity(n);
    
    sProg.done();
    
    // 返品点数
    
    returnTotalItems = GsQuantity.ZERO;
    
    // The return quantity is read from the return-goods table, not the trade-goods table used for
    // sales.
    ProgressInfo rProg = progArray.addChild("返品点数2", 1);

    
    params = new ArrayList<>();    
    where = new Session.Where();
    where.andWhere(countingDay.buildSqlCondition(date, "trc_date", "trc_time", params));    
    where.andWhere("ctd_valid=1");
    where.andWhere("ctd_return_trade_id is not null");
    where.andWhere("trc_terminal_id=" + terminal.f_id);
    where.andWhere("CTD.f_id is not null");
    
    sql = "select sum(crg_quantity)" + 
        " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id" +
        " left outer join gs_cust_return_goods CRG on crg_cust_trade_id=CTD.f_id" + where;
    
    if (logger.isTraceEnabled()) logger.trace("sql:" + sql);
    n = (Number)session.queryObject(sql, params.toArray());
    // Same null-to-zero rule as for sales, applied by adding onto the zero set above.
    if (n != null) returnTotalItems = returnTotalItems.add(new GsQuantity(n));
    
    rProg.done();
    
    progRoot.done();
  }
  
  /**
   * Credit raised and cleared for one recovery method, or their totals.
   */
  private static class RecoverySlot {
    private String name;
    private GsMoney creditRiseAmount = GsMoney.ZERO;
    private GsMoney creditExtAmount = GsMoney.ZERO;
    
  }
  
  /**
   * Adds creditRise and creditExt over the recovery methods in use into one total slot and caches
   * the result; the total is the last element, which check reads at count minus 1.
   */
  public int getRecoverySlotCount(Session session) {
    if (recoveryMethodSlots == null) {
      RecoveryMethod[]methodArray = collectRecoveryMethods(session);
      ArrayList<RecoverySlot>slotList = new ArrayList<>();
      
      RecoverySlot totalSlot = new RecoverySlot();
      for (RecoveryMethod method:methodArray) {
        RecoverySlot slot = new RecoverySlot();
        slot.creditRiseAmount = creditRise.get(method.f_id);
        slot.creditExtAmount = creditExt.get(method.f_id);
        totalSlot.creditRiseAmount = totalSlot.creditRiseAmount.add(slot.creditRiseAmount);
        totalSlot.creditExtAmount = totalSlot.creditExtAmount.add(slot.creditExtAmount);        
      }
      slotList.add(totalSlot);
      recoveryMethodSlots =  slotList.toArray(new RecoverySlot[0]);
    }
    return recoveryMethodSlots.length;
  }
  private RecoverySlot recoveryMethodSlots [];
  
  public RecoverySlot getRecoverySlot(int index) {
    return recoveryMethodSlots[index];
  }
  
  // 使用されている回収方法を取得する
  private RecoveryMethod []collectRecoveryMethods(Session session) {
    
    // 全部のAmountMapより回収方法IDを収集する
    Set<Long> idSet = new HashSet<>();
    // Ids come from both credit maps, so a method with only returns is still included.
    for (Long id:creditRise.keySet()) idSet.add(id);
    for (Long id:creditExt.keySet()) idSet.add(id);
    
    
    RecoveryMethod.RecoveryMethodStore recoveryStore = (RecoveryMethod.RecoveryMethodStore)session.getStore(RecoveryMethod.class);
    // Filtering the sorted list keeps the store's order in the result.
    RecoveryMethod []methodArray = recoveryStore.findAllSorted();
    ArrayList<RecoveryMethod> methodList = new ArrayList<>();
    
    for (RecoveryMethod method:methodArray) {
      if (!idSet.contains(method.f_id)) continue;
      methodList.add(method);
    }
    
    return methodList.toArray(new RecoveryMethod[0]);
  }
  
  /**
   * 整合性チェック。
   * <ul>
   * <li>返品を除いた現金売上が現金売上合計と一致するか
   * <li>返品を除いた売掛売上が売掛回収合計と一致するか
   * </ul>
   */  
  private void check(Session session) {
    if (logger.isTraceEnabled()) logger.trace("check:" + toString()); 
    // The cash subtotal is third from the end of the slot list, before the credit and grand-total
    // slots.
    MethodSlot paySum = getSlot(getSlotCount(session) - 3);
    RecoverySlot recSum = getRecoverySlot(getRecoverySlotCount(session) - 1);
    
    // Cash net plus credit net, e.g. receipts 8000 - payments 500 + credit raised 3000 - credit
    // cleared 0 = 10500.
    GsMoney total = paySum.salesReceiveAmount.subtract(paySum.salesDisbursedAmount).add(recSum.creditRiseAmount).subtract(recSum.creditExtAmount);
    if (logger.isTraceEnabled()) {
      logger.trace("check salesTotal:" + salesTotal + ", returnTotal:" + returnTotal + ", " + total);
      logger.trace("  " + paySum.salesReceiveAmount + "," + paySum.salesDisbursedAmount + "," + paySum.creditReceiveAmount + "," + 
          recSum.creditRiseAmount+ "," +recSum.creditExtAmount);
    }
    assert salesTotal.add(returnTotal).equals(total);
    
    if (logger.isTraceEnabled())logger.trace(creditTotal + "," + recSum.creditRiseAmount);
    assert creditTotal.equals(recSum.creditRiseAmount);
  }

  /**
   * For every counting day with trades, merges the reports of all terminals and runs check on the
   * merged result.
   */
  public static void checkAllDays(Session session) {
    CountingDay countingDay  = DbUtil.getInstance(session, CountingDay.class, true);
    
    Set<EDate> dates = new HashSet<>();
    Set<Long> termIds = new HashSet<>();
    QueryResult qr = session.queryResult("select trc_date, trc_terminal_id from gs_cust_trade CTD " +
        " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id group by trc_date, trc_terminal_id");
    try {
      while (qr.next()) {
        EDate date = (EDate)qr.getObject(0);
        Long termId = (Long)qr.getObject(1);
        
        // One stored date may map to several counting days, depending on the CountingDay setting;
        // each is checked.
        for (EDate day:countingDay.toCountingDates(date)) {
          dates.add(day);
        }
        termIds.add(termId);
      }
    } finally {
      qr.close();
    }
    
    EDate []array = dates.toArray(new EDate[0]);
    Arrays.sort(array);
    // Days are checked in ascending date order after sorting.
    for (EDate date:array) {
      // The empty report starts with zero figures and null item totals, so merge builds the day
      // total from the terminals alone.
      RegisterReport report = new RegisterReport();

      // Every terminal seen on any date is included; a terminal with no activity that day adds a
      // report of zeros.
      for (Long termId:termIds) {
        Terminal terminal = (Terminal)session.getById(termId);
        if (logger.isTraceEnabled()) logger.trace("date:" + date + ", terminal:" + terminal.trm_name);
        RegisterReport dailyReport = new RegisterReport(null, session, date, terminal);
        report.merge(dailyReport);
      }
      
      if (logger.isTraceEnabled())logger.trace("DAY CHECK");
      // check builds fresh row and slot caches from the merged figures before comparing them.
      report.check(session);
    }
  }
}
