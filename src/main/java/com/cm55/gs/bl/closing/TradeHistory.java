/*
 * Collects, for one customer trade, a history of returns, reconciled payment allocations and
 * deliveries, ordered by date and time. The constructor loads the trade through TradeModel, runs
 * three loaders that append HistoryItem subclasses to one list, and sorts the result. Each item
 * takes its date and time from a Trace record and builds its own display text in toString.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class TradeHistory {
  
  private static final Logger log = LoggerFactory.getLogger(TradeHistory.class);  

  protected Session session;
  
    public TradeModel trade;
    public CustomerTrade tradeRecord;
    
    public HistoryItem[] items;
    
    /**
     * The loaders need tradeRecord, so it must be set before they run.
     */
    public TradeHistory(Session session, Long trade_id) {
      this.session = session;
        this.trade = new TradeModel(session, trade_id);
        this.tradeRecord = trade.getCustTrade();
        
        ArrayList<HistoryItem> slotList = new ArrayList<HistoryItem>();
        loadReturns(slotList);
        loadAllocs(slotList);
        loadDeliveries(slotList);
        
        items = slotList.toArray(new HistoryItem[0]); 
        // Orders by date, then time; items that tie keep load order, returns before allocations
        // before deliveries, because object sorting is stable.
        Arrays.sort(items, new Comparator<HistoryItem>() {
          public int compare(HistoryItem a, HistoryItem b) {
            int r = a.date.compareTo(b.date);
            if (r != 0) return r;
            return a.time.compareTo(b.time);
          }
        });
    }
        
    protected void loadReturns(ArrayList<HistoryItem> slotList) {
                
      CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
        // Valid trades that point back to this trade through ctd_return_trade_id.
        CustomerTrade[] returnRecs = tradeStore.getWhere(null,
            "ctd_return_trade_id=" + tradeRecord.f_id + " and ctd_valid=1"
        );
        for (CustomerTrade returnRec: returnRecs) {
            slotList.add(new ReturnItem(returnRec));
        }
    }    
    
    protected void loadAllocs(ArrayList<HistoryItem> slotList) {

      PayAllocation.PayAllocationStore allocStore = (PayAllocation.PayAllocationStore)session.getRelated(PayAllocation.class);
        // Only allocations whose receiving is in the reconciled state are listed.
        QueryResult qr = session.queryResult(
            "select A.f_id from gs_cust_pay_alloc A left outer join gs_cust_receiving R on R.f_id=cpa_cust_receiving_id where A.cpa_cust_trade_id=" + 
                tradeRecord.f_id + " and R.crc_state="+CustomerReceiving.ReceivingState.RECONCILED.ordinal()
        );
        try {
          while(qr.next()) {
            Long id = (Long)qr.getObject(0);
            PayAllocation alloc = allocStore.getRecord(id);
            slotList.add(new RemitItem(alloc));
          }
        } finally {qr.close();}
    }

    protected void loadDeliveries(ArrayList<HistoryItem> slotList) {

      DeliveryCustomer.DeliveryCustomerStore customerStore = (DeliveryCustomer.DeliveryCustomerStore)session.getRelated(DeliveryCustomer.class);
        // Each delivery-customer row comes with the trace of its parent delivery, which supplies
        // the item's date.
        QueryResult qr = session.queryResult(
            "select T.f_id,D.dvy_trace_id from gs_delivery_customer T left outer join gs_delivery D on D.f_id=T.dvt_delivery_id where T.dvt_cust_trade_id=" + tradeRecord.f_id
        );
        try {
          while(qr.next()) {
            Long recId = (Long)qr.getObject(0);
            Long traceId = (Long)qr.getObject(1);
            
            slotList.add(new DeliveryItem(customerStore.getRecord(recId), traceId));
          }
        } finally {qr.close();}
    }
    
    
    public class HistoryItem implements HistoryModel.HistorySlot {
      
      protected EDate date;
      
      protected ETime time;
      
      
      /**
       * traceId must resolve to a Trace, since its date and time are read at once.
       */
      private HistoryItem(Long traceId) {
        Trace trace = (Trace)session.getById(traceId);
        this.date = trace.trc_date;
        this.time = trace.trc_time;
      }
      
      public final EDate getDate() {return date;}
      
      public final ETime getTime() {return time;}
      
      /**
       * Returns an empty prefix so subclasses' text stands alone.
       */
      @Override
      public String toString() {return "";}
    }
    
    private class ReturnItem extends HistoryItem {
      private CustomerTrade trade;
      private CustomerReceiving[] receivings;
      private ReturnItem(CustomerTrade trade) {
        super(trade.ctd_trace_id);
        
        this.trade = trade;
        CustomerReceiving.CustomerReceivingStore recStore = 
            (CustomerReceiving.CustomerReceivingStore)trade.getSession().getRelated(CustomerReceiving.class);
        // Refunds are found as receivings sharing the return trade's trace.
        this.receivings = recStore.getWhere(null, "crc_trace_id=" + trade.ctd_trace_id);        
      }
      @Override
      public String toString() {
        StringBuilder buf = new StringBuilder();
        // Sales price and refund amount are shown with their sign flipped.
        buf.append("返品：" + trade.ctd_sales_price.negate().toString() + "円分");
        GsMoney amount = GsMoney.ZERO;
        // Each pass adds to the amount, so it ends as the sum of the receivings' crc_amount, or stays
        // zero with no receivings and prints 返金無し.
        for (CustomerReceiving rec: receivings) {
          amount = amount.add(rec.crc_amount);
        }
        if (amount.isZero()) buf.append("（返金無し）");
        else buf.append("（返金額：" + amount.negate().toString() + "円）");
        return super.toString() + buf.toString();
      }      
         
    }
    
    private class RemitItem extends HistoryItem {
      private PayAllocation alloc;
      private CustomerReceiving receiving;
      
      private RemitItem(PayAllocation alloc) {
        super(alloc.cpa_trace_id);
        
        this.alloc = alloc;
        this.receiving = alloc.getReceiving();
        // A remit date replaces the trace date, with time 23:59:59, so the item sorts after
        // same-day items that carry trace times.
        if (receiving.crc_remit_date != null) {
          this.date = receiving.crc_remit_date;
          this.time = new ETime(23, 59, 59);
        }
      }
      
      @Override
      public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("入金：" +alloc.cpa_amount.toString() + "円");
        if (receiving.crc_on_sales) buf.append("（販売時）");
        return super.toString() + buf;
      }
    }
    
    private class DeliveryItem extends HistoryItem {
      private DeliveryCustomer delivery;
      private DeliveryRecord[] lines;
      private GsQuantity quantity = GsQuantity.ZERO;
      
      private DeliveryItem(DeliveryCustomer delivery, Long trace_id) {
        super(trace_id);        
        this.delivery = delivery;
        lines = delivery.queryGoods();
        // Totals dvg_quantity over all goods lines; lines.length gives the item count.
        for (DeliveryRecord rec: lines) {
          quantity = quantity.add(rec.dvg_quantity);
        }
      }
      
      @Override
      public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("配送　");
        buf.append("品目数：" + lines.length);
        buf.append("、個数：" + quantity);
        return super.toString() + buf.toString();        
      }
    }

}
