/*
 * Builds, for one customer, a lazily loaded and sorted list of receiving and allocation ID pairs.
 * The pairs come from three queries: suspended receivings, the customer's reconciled receivings
 * with their allocations, and allocations from other customers' receivings to this customer's
 * trades. Setting the customer, the sort mode or the credit-only flag clears the cached array, and
 * size or getSlot reloads it on the next call. Each ReceivingSlot holds only IDs and fetches its
 * records from the session when asked.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class CustomerReceivingList {
	
  private static final Logger logger = LoggerFactory.getLogger(CustomerReceivingList.class);	

  protected Session session;
  
  protected Customer customer;
  
  /**
   * Null means not loaded yet; load fills it on first access.
   */
  protected ReceivingSlot[] slots;
  
  protected boolean remitSort = true;
  
  /**
   * When true, the reconciled and cross-customer queries add crc_on_sales=0; the suspended query
   * ignores it.
   */
  protected boolean creditOnly = true;
  
  public CustomerReceivingList(Session session) {
    this.session = session;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
    this.slots = null;
  }
  
  public Customer getCustomer() {return customer;}
    
  public void setRemitSort(boolean value) {
    this.remitSort = value;
    this.slots = null;
  }
  
  public boolean isRemitSort() {
    return this.remitSort;
  }
  
  public void setCreditOnly(boolean value) {
    this.creditOnly = value;
    this.slots = null;
  }
  
  public boolean isCreditOnly() {
    return this.creditOnly;
  }
  private void load() {
    
    // Reuses the cached array until a setter clears it.
    if (slots != null) return;
    if (customer == null) {
      // With no customer the list is empty and no query runs.
      this.slots = new ReceivingSlot[0];
      return;
    }    
    
    String creditOnlyStr = "";
    if (creditOnly) creditOnlyStr = " and crc_on_sales=0";
       
    // The set drops pairs returned by more than one query, through the ID-based equals.
    Set<ReceivingSlot> slotSet = new HashSet<ReceivingSlot>();

    if (logger.isTraceEnabled()) {
      logger.trace("phase1 " + System.currentTimeMillis());
    }

    // 入金が中途保留状態のもの
    Set<Long> recOnlySet = session.querySet(
        "select f_id from gs_cust_receiving CRC where crc_customer_id=" + customer.f_id + " and crc_state=" +
            CustomerReceiving.ReceivingState.SUSPENDED.ordinal()
    );
    // Suspended receivings carry no allocation ID.
    for (long id: recOnlySet) {
      slotSet.add(new ReceivingSlot(id, null));
    }
    
    // 自社の入金が登録されているはず。
    if (logger.isTraceEnabled()) {
      logger.trace("phase2 " + System.currentTimeMillis());
    }
    QueryResult qr;
    qr = session.queryResult(
        "select CRC.f_id, CPA.f_id from gs_cust_receiving CRC left outer join gs_cust_pay_alloc CPA on cpa_cust_receiving_id=CRC.f_id where CRC.crc_customer_id=" + customer.f_id + " and CRC.crc_state=" +CustomerReceiving.ReceivingState.RECONCILED.ordinal() + creditOnlyStr
    );
    try {
      while(qr.next()) {
        // The outer join gives a null allocation ID for a reconciled receiving without
        // allocations, so it still appears once.
        slotSet.add(new ReceivingSlot((Long)qr.getObject(0), (Long)qr.getObject(1)));        
      }
    } finally {qr.close();}
    
    // 他拠点で自社の商品への入金。ここでrecIdが自社のものは除外する
    if (logger.isTraceEnabled()) {
      logger.trace("phase3 " + System.currentTimeMillis());
    }
    Set<Long> allocedRecSet = new HashSet<Long>();
    // Starts from this customer's trades and keeps allocations whose receiving belongs to another
    // customer.
    String sql =
        "select cpa_cust_receiving_id, CPA.f_id from gs_cust_trade CTD left outer join gs_cust_pay_alloc CPA on CTD.f_id=cpa_cust_trade_id left outer join gs_cust_receiving CRC on CRC.f_id=cpa_cust_receiving_id where ctd_customer_id="+customer.f_id+" and CRC.crc_customer_id<>"+customer.f_id + creditOnlyStr;
   
    qr = session.queryResult(sql);
    try {
      while(qr.next()) {
        Long recId = (Long)qr.getObject(0);
        Long allocId = (Long)qr.getObject(1);
        slotSet.add(new ReceivingSlot(recId, allocId));
        allocedRecSet.add(recId);
      }
    } finally {qr.close();}
    
   
    if (logger.isTraceEnabled()) {
      logger.trace("end " + System.currentTimeMillis());
    }

    
    slots = slotSet.toArray(new ReceivingSlot[0]);
    sort();
  }
  
  private void sort() {
    
    Comparator<ReceivingSlot> comparator;
    
    // When false, slots are ordered by their receiving's trace.
    if (remitSort == false) {
      if (logger.isTraceEnabled()) logger.trace("sort by trace");
      comparator = new Comparator<ReceivingSlot>() {
        public int compare(ReceivingSlot a, ReceivingSlot b) {
          return a.getReceiving().getTrace().compareTo(b.getReceiving().getTrace());
        }
      };
      
    } else {
      if (logger.isTraceEnabled()) logger.trace("sort by remit");

      comparator = new Comparator<ReceivingSlot>() {
        public int compare(ReceivingSlot a, ReceivingSlot b) {
          // Receivings with a remit date come first, by date and then f_id. Ones without a date
          // compare equal, and Arrays.sort on objects is stable, so they keep their array order.
          EDate aDate = a.getReceiving().crc_remit_date;
          EDate bDate = b.getReceiving().crc_remit_date;
          if (aDate != null && bDate != null) {
            int r1 = aDate.compareTo(bDate);
            if (r1 != 0) return r1;
            
            // Slots sharing one receiving but holding different allocations compare equal here.
            return a.getReceiving().f_id.compareTo(b.getReceiving().f_id); 
          }
          if  (aDate != null) return -1;
          if (bDate != null) return 1;
          return  0;
        }
      };
    }
    
    Arrays.sort(slots, comparator);
  }
  
  public int size() {
    load();
    return slots.length;
  }
  
  public ReceivingSlot getSlot(int row) {
    load();
    return slots[row];
  }
  
  /**
   * Identity is the receiving and allocation ID pair; the records are looked up each time a getter
   * is called.
   */
  public class ReceivingSlot {
    
    Long receivingId;
    Long payAllocId;
  
    
    private ReceivingSlot(Long receivingId, Long payAllocId) {
      assert receivingId != null;
      this.receivingId = receivingId;
      this.payAllocId = payAllocId;
    }
    
    
    public CustomerReceiving getReceiving() {
      return (CustomerReceiving)session.getById(receivingId);
    }
    
    public PayAllocation getPayAlloc() {
      if (payAllocId == null) return null;
      return (PayAllocation)session.getById(payAllocId);
    }
    
    /**
     * Sums both hashes, so equal ID pairs always hash alike, in line with equals.
     */
    @Override
    public int hashCode() {
      int value = receivingId.hashCode();
      if (payAllocId != null) value += payAllocId.hashCode();
      return value;
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ReceivingSlot)) return false;
      
      ReceivingSlot that = (ReceivingSlot)o;
      if (!ObjectUtil.equals(this.receivingId, that.receivingId)) return false;
      if (!ObjectUtil.equals(this.payAllocId, that.payAllocId)) return false;
      return true;
    }
  }
}
