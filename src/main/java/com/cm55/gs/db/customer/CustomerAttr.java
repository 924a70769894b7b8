/*
 * Holds per-customer attributes, one row per customer since the customer ID column is unique. The
 * invoice type is stored as an integer that maps to the InvoiceType enum by ordinal. The Store
 * looks the row up by customer ID and can hand back a fresh record when none exists.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 顧客属性。
 */
@Table2(tableName = "gs_customer_attr",
    storeClass = CustomerAttr.Store.class, 
    abbr = "cat")
public class CustomerAttr extends Record {
  private final static Log log = LogFactory.getLog(CustomerAttr.class);
  
  @Column(unique=true,  comment = "顧客ＩＤ")
  public Long cat_customer_id;

  @Column(comment = "納品書タイプ ... 0:未指定,1:納品書,2:納品請求書")
  public int cat_invoice_type;
  
  /**
   * Indexes InvoiceType.values() with the stored number, so reordering the enum changes what saved
   * rows mean. A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
   */
  public InvoiceType getInvoiceType() {
    return InvoiceType.values()[cat_invoice_type];
  }

  public void setInvoiceType(InvoiceType invoiceType) {  
    cat_invoice_type = invoiceType.ordinal();
  }

  
  public static class Store extends com.cm55.gs.orm.Store<CustomerAttr> {
    public Store(Session session, TableMapping table) {
      super(session, table);
    }
    
    /**
     * Returns the existing row if found. Otherwise it returns null when withCreate is false, or a
     * new record with only the customer ID set, which this method does not write.
     */
    public CustomerAttr getOrCreateFor(Long customerId, boolean withCreate) {
      if (log.isTraceEnabled()) log.trace("getOrCreateFor "+customerId+","+withCreate);
      CustomerAttr rec = findOne("cat_customer_id="+customerId);
      if (rec != null) {
        if (log.isTraceEnabled()) log.trace(" found "+rec.describe());
        return rec;
      }
      if (!withCreate) {
        if (log.isTraceEnabled()) log.trace(" not found");
        return null;
      }
      if (log.isTraceEnabled()) log.trace(" creating ");
      rec = create();
      rec.cat_customer_id = customerId;
      return rec;
    }

  }
  
}
