/*
 * Builds, for one customer and one close number, a date-ordered list of account slots covering
 * credit sales, returns of those sales, and receivings allocated in that close. The constructor
 * runs the loaders in a fixed order. loadClosedTrades creates slotList and collects the sale ids
 * that loadReturnings then queries by, and loadReceivings appends to the same list. The list is
 * finally copied to an array and sorted by date, then time. The slot classes are inner classes, so
 * they read the enclosing sheet's customerId and session directly.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客の履歴（掛け・入金・返品）を締め番号について集計する。
 */
public class AccountSheet {

  private static final Logger log = LoggerFactory.getLogger(AccountSheet.class);
  
  /**
   * Used by the three loaders during construction, and later by SelfReceiving.getMemo to look up
   * customer names.
   */
  protected transient Session session;
  
  /** 対象顧客ID */
  private Long customerId;
  
  /** 締め番号 */
  private int closeNumber;

  // 構築中
  private ArrayList<AccountSlot> slotList;
  
  /** スロット */
  private AccountSlot []slots;
  
  /** 取引ID */
  private Set<Long> tradeIds;

  /**
   * @param customerId 対象顧客ID
   * @param closeNumber 締め番号
   */
  public AccountSheet(Session session, Long customerId, int closeNumber) {
    // The slot classes call customerId.equals, so a null id would fail there rather than here.
    assert customerId != null;
    
    if (log.isTraceEnabled()) log.trace("AccountSheetHistory " + customerId + "," + closeNumber);
    this.session = session;
    this.customerId = customerId;
    this.closeNumber = closeNumber;
    
    // 集計
    tradeIds = loadClosedTrades();
    if (log.isTraceEnabled()) log.trace("tradeIds " + tradeIds.size());
      
    // Must run after loadClosedTrades, which creates slotList and fills tradeIds.
    loadReturnings();
    
    loadReceivings();
    
    // Arrays.sort relies on AccountSlot.compareTo, so every slot added above must have a non-null
    // date and time.
    slots = slotList.toArray(new AccountSlot[0]);
    Arrays.sort(slots);
  }
  
  /**
   * スロットの一覧を得る
   */
  public AccountSlot[]getSlots() {
    // Callers get the sheet's own sorted array, so changing its elements changes this sheet.
    return slots;
  }

  private Set<Long> loadClosedTrades() {
    if (log.isTraceEnabled()) log.trace("getCustTrades");

    // slotList is created here and not in the constructor, so this loader has to be the first one
    // called.
    slotList = new ArrayList<>();
    CustomerTrade.TradeStore tradeStore = session.getRelated(CustomerTrade.class);
    CustomerTrade []closedTrades = tradeStore.findByCloseNumber(customerId, closeNumber);
    Set<Long> tradeIds = new HashSet<Long>(closedTrades.length);
    
    for (CustomerTrade trade: closedTrades) {
      
      // 現金、現金返品は除外
      CustomerTrade.TradeType kind = trade.getTradeType();
      // The switch has no default, so every trade type other than the two cash kinds goes on to
      // the checks below.
      switch (kind) {
        case CASH:
        case CASH_RETURN:
          continue;
      }
      
      // 「請求書不要の場合、請求書にはこの取引を一切掲載しない」とした
      if (trade.ctd_recovery_method_id != null && trade.getRecoveryMethod().rmd_no_debt_note) continue;
      
      if (log.isTraceEnabled()) log.trace("  trade " + kind.desc);
      // Each remaining trade becomes a SalesSlot, and its id is kept so that returns pointing at
      // it can be found.
      slotList.add(new SalesSlot(trade));
      
      // 返品を得るため、取引IDを蓄積する
      tradeIds.add(trade.f_id);
    }
    return tradeIds;
  }
  
  /**
   * 返品
   */
  private void loadReturnings() {
    if (log.isTraceEnabled()) log.trace("getReturnings");

    // With no collected sales there is nothing to match and the in-clause would be empty, so no
    // query is made.
    if (tradeIds.size() == 0) return;
    CustomerTrade.TradeStore tradeStore = session.getRelated(CustomerTrade.class);
    // The whole id array is passed as the single argument for the [ placeholder. Only valid trades
    // whose ctd_return_trade_id names one of the collected sales are loaded.
    CustomerTrade []recs = tradeStore.queryRecords(null, 
      "ctd_return_trade_id in ([)  and ctd_valid=1", new Object[] {tradeIds.toArray()});

    for (CustomerTrade rec: recs) {
      slotList.add(new ReturnSlot(rec));
    }
  }

  /**
   * getPrice negates the trade's on-sales receiving, so a stored 1000 appears as -1000 in the
   * sheet's price column.
   */
  private class ReturnSlot extends AccountSlot {

    private GsMoney salesPrice;
    
    private GsMoney onSalesReceiving;
    
    private ReturnSlot(CustomerTrade trade) {
      Trace trace = trade.getTrace();
      date = trace.trc_date;
      time = trace.trc_time;
      salesPrice = trade.ctd_sales_price;
      onSalesReceiving = trade.ctd_on_sales_receiving;
    }

    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append("返品");
      if (!salesPrice.hasSameSignificant(onSalesReceiving)) {
        buf.append("（返品商品額：" + salesPrice.negate().toString() + "、返金金額：" + onSalesReceiving.negate().toString());
      }
      return buf.toString();
    }
    
    @Override
    public GsMoney getPrice() {
      return onSalesReceiving.negate();
    }
    
  }
  
  /**
   * 同一トランザクションにある入金を集計する。
   * 自分の顧客による擬似入金、および別顧客による充当が存在しうる。
   */
  private void loadReceivings() {
    if (log.isTraceEnabled()) log.trace("getReceivings ...");
    
    // The query keeps receivings allocated in this close to this customer's trades whose recovery
    // method has the no-debt-note flag off, matching the exclusion in loadClosedTrades. On-sales
    // receivings are left out; SalesSlot reports that amount from the trade itself. Grouping by
    // R.f_id returns a receiving once even when it is allocated to several trades.
    CustomerReceiving.CustomerReceivingStore recStore = session.getRelated(CustomerReceiving.class);

    // 同一取引にある入金を取得
    CustomerReceiving []recs = recStore.getRecordsBySql((ProgressInfo)null,
      "select R.f_id from gs_cust_receiving R "
      + "left outer join gs_cust_pay_alloc A on A.cpa_cust_receiving_id=R.f_id "
      + "left outer join gs_cust_trade T on T.f_id=A.cpa_cust_trade_id "
      + "left outer join gs_recovery_method RMD on RMD.f_id=ctd_recovery_method_id "
      + "where A.cpa_close_number=" + closeNumber + " "
      + "and T.ctd_customer_id=" + customerId + " "
      + "and T.ctd_recovery_method_id is not null "
      + "and R.crc_customer_id is not null "
      + "and R.crc_on_sales = 0 "
      + "and rmd_no_debt_note=0 " // 請求不要のため対象外
      + "group by R.f_id");
    
    // A receiving paid by this customer becomes SelfReceiving. One paid by another customer but
    // allocated here becomes ThirdPartyReceiving.
    for (CustomerReceiving rec: recs) {
      if (rec.crc_customer_id.equals(customerId)) {
        slotList.add(new SelfReceiving(rec));
      } else {
        slotList.add(new ThirdPartyReceiving(rec));
      }
    }
  }

  /**
   * receivedTotal sums only the allocations whose trade belongs to the sheet's customer. For
   * example, a 5000 receiving split 3000 to this customer and 2000 to another reports 3000.
   */
  private abstract class ReceivingSlot extends AccountSlot {
    CustomerReceiving receiving;
    PayAllocation []payAllocations;
    GsMoney receivedTotal = GsMoney.ZERO;

    private ReceivingSlot(CustomerReceiving receiving) {
      this.receiving = receiving;

      // A remit date puts the slot at 23:59:59 of that day, so it sorts after every trade dated
      // the same day. Without one, the trace timestamp is used.
      if (receiving.crc_remit_date != null) {
        date = receiving.crc_remit_date;
        time = new ETime(23, 59, 59);
      } else {
        Trace trace = receiving.getTrace();
        date = trace.trc_date;
        time = trace.trc_time;
      }
      
      // Kept in the field because SelfReceiving walks the same allocations again.
      payAllocations = receiving.getPayAllocs();
      for (PayAllocation payAlloc: payAllocations) {
        CustomerTrade trade = payAlloc.getTrade();
        
        // 自顧客に充当されているなら、それを集計
        if (customerId.equals(trade.ctd_customer_id)) {
          receivedTotal = receivedTotal.add(payAlloc.cpa_amount);
        }
      }

    }
    
    @Override
    public GsMoney getReceivedAmount() {
      return receivedTotal;
    }
    
    @Override
    public String getMemo() {
      return "入金 " + receiving.netAmount().toString();
    }
  }

  private class SelfReceiving extends ReceivingSlot {
    /**
     * A set, so a customer with several allocated trades is named only once.
     */
    private Set<Long>customerIds = new HashSet<>();
    
    private SelfReceiving(CustomerReceiving receiving) {
      super(receiving);
      
      // 他のそのトレードの顧客を列挙する
      for (PayAllocation payAlloc: payAllocations) {
        CustomerTrade trade = payAlloc.getTrade();
        if (customerId.equals(trade.ctd_customer_id)) continue;
        
        // 自顧客ではないのでメモしておく。
        customerIds.add(trade.ctd_customer_id);
      }
    }
    
    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append(super.getMemo());
      // No extra text is added when the net amount equals what went to this customer, or is below
      // it. Otherwise the remainder is named: net 5000 with 3000 received appends 2000 and the
      // other customers' names, in HashSet order.
      if (receiving.netAmount().hasSameSignificant(receivedTotal)) return buf.toString();
      if (receiving.netAmount().compareTo(receivedTotal) < 0) return buf.toString(); 
      buf.append("うち" + receiving.netAmount().subtract(receivedTotal).toString() + "分は、");
      for (Long id: customerIds) {
        // One session lookup per other customer, each time the memo is built.
        Customer customer = session.getById(id);
        buf.append(customer.getName() + "様 ");
      }
      buf.append("の売掛に充当");
      return buf.toString();
    }
    
  }

  private class ThirdPartyReceiving extends ReceivingSlot {
    private ThirdPartyReceiving(CustomerReceiving receiving) {
      super(receiving);
    }

    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append(super.getMemo());
      buf.append("(" + receiving.getCustomer() + "様より");
      if (receiving.netAmount().hasSameSignificant(receivedTotal)) {
        buf.append(")");
      } else {
        buf.append("入金のうち充当分 " + receivedTotal.toString() + ")");  
      }
      return buf.toString();
    }
  }
  
  /**
   * Slots order by date, then time. Each subclass constructor must set both fields, or compareTo
   * throws on the null. Price and received amount default to zero.
   */
  public abstract class AccountSlot implements Comparable<AccountSlot> {
    EDate date;
    ETime time;
    
    public int compareTo(AccountSlot that) {
      int r = date.compareTo(that.date);
      if (r != 0) return r;
      return time.compareTo(that.time);
    }
    
    public EDate getDate() {
      return date;
    }

    public String getMemo() {
      return "";
    }
    
    public GsMoney getPrice() {
      return GsMoney.ZERO;
    }
    
    public GsMoney getReceivedAmount() {
      return GsMoney.ZERO;
    }
  }

  /**
   * The price column is the sales price and the received column is the on-sales receiving, that
   * is, the amount paid at the time of sale.
   */
  private final class SalesSlot extends AccountSlot {
    private GsMoney salesPrice;

    private GsMoney onSalesReceiving;
    
    private SalesSlot(CustomerTrade trade) {
      Trace trace = trade.getTrace();
      date = trace.trc_date;
      time = trace.trc_time;
      salesPrice = trade.ctd_sales_price;
      onSalesReceiving = trade.ctd_on_sales_receiving;
    }

    @Override
    public String getMemo() {
      // The amount paid at sale is shown in the memo only when it is non-zero.
      if (onSalesReceiving.isZero()) return "掛売";
      return "掛売（内金:" + onSalesReceiving.toString() + "）";
    }

    @Override
    public GsMoney getPrice() {
      return salesPrice;
    }
    
    @Override
    public GsMoney getReceivedAmount() {
      return onSalesReceiving;
    }

  }
}
